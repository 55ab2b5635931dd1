/*
 * Checks small pieces of the app under Robolectric: the store-link action, which opens a market
 * URI, a web fallback or a toast depending on MarketLinks.store and on what can resolve the link;
 * the span count of ColumnGridLayoutManager; DetachingRecyclerView dropping its adapter;
 * CustomCheckboxPreference freeing its title lines; and the Glide setup read from the manifest.
 * MarketLinks.store is static, so tearDown sets it back to GOOGLE_PLAY after every test.
 */
package com.selterex.normar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkAndViewsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        MarketLinks.store = MarketLinks.GOOGLE_PLAY;
    }

    private String openedLink() {
        // getNextStartedActivity removes the intent it returns, so each check sees only the newest
        // start.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void storeLinkOpensStorePageOrFallbackOrToast() {
        // Robolectric does not check that activities resolve until checkActivities(true), so the
        // market URI is started as is.
        new Googleplay_1610561406_4cba6f2ffc().runIntent(activity);
        assertEquals("market://details?id=com.selterex.normar", openedLink());

        // no app takes market://, so the web page opens
        shadowOf(Host.app()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.selterex.normar";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        new Googleplay_1610561406_4cba6f2ffc().runIntent(activity);
        assertEquals(web, openedLink());

        MarketLinks.store = MarketLinks.AMAZON;
        new Googleplay_1610561406_4cba6f2ffc().runIntent(activity);
        // Nothing is registered for this store's links, so no activity starts and the test expects
        // the toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // With checking off again, the store's own URI is started.
        shadowOf(Host.app()).checkActivities(false);
        new Googleplay_1610561406_4cba6f2ffc().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.selterex.normar", openedLink());

        // this build has no alternate store link: nothing opens
        MarketLinks.store = MarketLinks.ALTERNATE;
        new Googleplay_1610561406_4cba6f2ffc().runIntent(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private int spanCount(int width) {
        RecyclerView recyclerView = new RecyclerView(activity);
        // Passed 2 on construction; spanCount returns the count the manager settles on for the
        // given pixel width.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        // attached and laid out again, as after a rotation, it keeps the same count
        activity.setContentView(new View(activity));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void columnGridSpansFromWidthAndDensity() {
        // At xxhdpi the density is 3, so 1080 px is 360 dp and 300 px is 100 dp.
        assertEquals(5, spanCount(1080));
        assertEquals(2, spanCount(300));
    }

    @Test
    public void detachingRecyclerViewDropsAdapter() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(activity)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(recyclerView);
        // Replacing the content detaches the view, and the test expects that to clear the adapter.
        activity.setContentView(new View(activity));
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Single-line mode limits the view to one line, so the later assertion shows that binding
        // removed the limit.
        title.setSingleLine(true);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(title);
        // The test holder wraps the layout, so a lookup of android.R.id.title finds the TextView
        // above.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideFindsConfigurationInManifest() {
        Glide glide = Glide.get(activity);
        // The private decodeFormat field is read by reflection; PREFER_ARGB_8888 is the value the
        // test expects from the configuration found through the manifest.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
