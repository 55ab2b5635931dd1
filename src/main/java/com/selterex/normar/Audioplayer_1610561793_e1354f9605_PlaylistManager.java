package com.selterex.normar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610561793_e1354f9605_PlaylistManager extends IntentService {
	// keeps track of status of playlist loading and expanding
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it is shared with callers and outlives each service instance. It is set
	 * by setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that loads a playlist given its filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action strings must match the ones compared in onHandleIntent and onStartCommand.
		Intent loadIntent = new Intent("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.LOAD", null, context, Audioplayer_1610561793_e1354f9605_PlaylistManager.class);
		loadIntent.putExtra("com.example.normar.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist. The 24 hour default in onHandleIntent
		// applies only when this extra is missing.
		loadIntent.putExtra("com.example.normar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	public Audioplayer_1610561793_e1354f9605_PlaylistManager() {
		super("Audioplayer_1610561793_e1354f9605_PlaylistManager");
	}

	/**
	 * Loads a playlist from file. Does not notify listeners of the playlist.
	 *
	 * @param maxAgeMillisecs if this is greater than zero, any persistent playlist older than this maximum age (in ms) will be ignored
	 * @return the loaded playlist, or {@code null} if not loaded for some reason
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			PlaylistStatus newStatus;

			try {
				long loadTimestamp = System.currentTimeMillis();

				// try and load playlist from file
				playlistStore.load(this, filename);

				// if playlist was not explicitly cancelled
				if (!playlistStore.isActive() && playlistStore.loadState != Playlist.PlaylistStore.LoadState.Failed) {
					// if playlist is within the specified time window, build the playlist
					long age = loadTimestamp - playlistStore.timestamp;
					// A max age of zero or less accepts any age. A negative age means a stored
					// timestamp later than now, which is rejected. Example: with a max age of
					// 86400000 ms (24 hours), a store 90000000 ms old is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);

						// let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.loadState == Playlist.PlaylistStore.LoadState.Failed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// This return skips the trailing setStatus, which therefore runs only after an
				// exception. If the store is still active, the status stays LOADING and null is
				// returned.
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// set the status
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the current status of the last playlist load/expand/save.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// The stored string must be the name of a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return "com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.";
	}

	/**
	 * Sets the playlist last known to be current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					// if saved successfully
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					// pass through to handle error case
					e.printStackTrace();
				}
			}
		}

		// if we get here then an error occurred saving playlist to file
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status goes to shared preferences as well as the field, so the static readStatus checks
	 * can see it from outside this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.normar.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus straight after this sees the new
				// value. Its result is ignored.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so every caller must call setStatus before broadcasting.
		intent.putExtra("com.example.normar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.normar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.normar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the last known current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Checks if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Service lifecycle
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Service lifecycle
	 */

	@Override
	public void onDestroy() {
		// A store created for saving is left alone so that a save is not marked as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.loadState == Playlist.PlaylistStore.LoadState.Pending || this.playlistStore.loadState == Playlist.PlaylistStore.LoadState.Running)) {
			this.playlistStore.loadState = Playlist.PlaylistStore.LoadState.Cancelled_by_user;
		}

		if (this.playlistExpander != null && (this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.Pending || this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.Running)) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService lifecycle
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.LOAD".equals(action)) {
				// get the filename and max age from the intent
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.normar.PlaylistManager.extra.FILENAME");
				// defaults to 24 hours
				long maxAgeMillisecs = intent.getLongExtra("com.example.normar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename is reported as ERROR_LOADING. The error broadcast
				// carries the empty filename but not a null one.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The load counts as cancelled if the flag is set or if the store or expander
					// is still active when control returns.
					if (!cancelled && (playlistStore == null || !playlistStore.isActive())
							&& (playlistExpander == null || !playlistExpander.isActive())) {
						// if it was loaded, inform any listeners
						if (playlist != null) {
							// inform any listeners
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// inform any listeners that the playlist was not loaded
							broadcastPlaylistNotLoaded(filename);
						}
					} else { // load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // filename not supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.EXPAND".equals(action)) {
				// get the resource ids and filename from the intent
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This is a local snapshot because the static field is reassigned by the broadcast
				// methods.
				Playlist source = currentPlaylist;
				if (source == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// A missing resource id extra gives 0, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra("com.example.normar.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.example.normar.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.example.normar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.example.normar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.normar.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so save can be true; savePlaylist then rejects
				// the null and reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra("com.example.normar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) { // load cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {

					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(source.id, source.source);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes =  resources.getStringArray(trackTypesResId);

							// copy title, description, category and track types from source
							playlistExpander.title = source.title;
							playlistExpander.description = source.extra;
							playlistExpander.category = source.subtitle;
							playlistExpander.trackTypes = source.flags;

							// expand the playlist and build the expanded playlist
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// An expander still active after expand() means it was cancelled while running.
				if (playlistExpander != null && playlistExpander.isActive()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// if expanded successfully
					setStatus(PlaylistStatus.EXPANDED);

					// let the audio service know that the source playlist was expanded
					AudioService.onPlaylistExpanded(source);

					// and broadcast that the playlist was expanded
					broadcastPlaylistExpanded(playlist);

					// Saving runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (save) {
						// save the playlist here while it is in memory
						savePlaylist(playlist, filename);
					}
				} else {
					// could not expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.SAVE".equals(action)) {
				// get the filename from the intent
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist. If it is null, the result is
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.example.normar.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Broadcasts notification when playlist loaded
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast, so receivers calling
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			intent.putExtra("com.example.normar.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.example.normar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts notification when playlist fails to load
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.normar.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.example.normar.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts notification when playlist expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.example.normar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.normar.Audioplayer_1610561793_e1354f9605.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled here because onStartCommand runs on the main thread at once,
				// while onHandleIntent runs queued jobs one at a time on the worker thread; a
				// CANCEL there would wait behind the job it should stop. The flag is volatile so
				// the worker sees it, and it stays true for the rest of this service instance.
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.loadState = Playlist.PlaylistStore.LoadState.Cancelled_by_user;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stop the service immediately
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
