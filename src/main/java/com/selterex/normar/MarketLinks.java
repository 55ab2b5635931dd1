package com.selterex.normar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to this app's page in the store that the build is published to.
 */
final class MarketLinks {
    static final String GOOGLE_PLAY = "google_play";
    static final String AMAZON = "amazon";
    static final String ALTERNATE = "alternate";

    /**
     * The store that this build is published to.
     */
    static String store = GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    static boolean isAlternateStore() {
        return ALTERNATE.equals(store);
    }

    /**
     * Maps a Google Play "details?id=PKG" sublink to the Amazon app path "android?p=PKG"; any other
     * sublink gives "".
     */
    static String getAmazonAppPath(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /**
     * The alternate store's link for a sublink, from the app's string alternate_store_link (with
     * %1$s for the sublink); "" when the build has none.
     */
    static String getAlternateStoreLink(Context context, String sublink) {
        int id = context.getResources().getIdentifier("alternate_store_link", "string", context.getPackageName());
        return (id != 0) ? context.getString(id, sublink) : "";
    }

    /**
     * Opens uri, or fallbackUri when no app takes it, or shows a toast when neither opens.
     */
    static void openMarketLink(Context context, String uri, String fallbackUri) {
        if (!view(context, uri) && !view(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
