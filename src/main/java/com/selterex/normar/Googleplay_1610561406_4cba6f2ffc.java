/*
 * Opens the store page named by a string resource. MarketLinks picks Amazon, an alternate store or
 * Google Play, and openMarketLink gets a store-scheme link and a web link for it.
 */
package com.selterex.normar;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1610561406_4cba6f2ffc {
    public void runIntent(final Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Googleplay_1610561406_4cba6f2ffc_sublink);
        if(MarketLinks.isAmazonStore()) {
            String appId = MarketLinks.getAmazonAppPath(url);
            // An empty Amazon app path shows a toast instead of opening anything.
            if(appId.length() > 0) {
                MarketLinks.openMarketLink(context, ("amzn://apps/" + appId), ("http://www.amazon.com/gp/mas/dl/" + appId));
            } else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketLinks.isAlternateStore()) {
            String appId = MarketLinks.getAlternateStoreLink(context, url);
            // A null or empty alternate link opens nothing and shows no message.
            if (appId != null && !appId.equals(""))
                MarketLinks.openMarketLink(context, appId, appId);
        } else {
            String base;
            if(url.startsWith("details?") || url.startsWith("developer?"))
                base = "http://play.google.com/store/apps/";
            else if(url.startsWith("dev?"))
                base = "https://play.google.com/store/apps/";
            else
                base = "http://play.google.com/store/";
            MarketLinks.openMarketLink(context, ("market://" + url), (base + url));
        }
    }
}
