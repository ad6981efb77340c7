package com.melnovio.meter.pro.speedcounter.util;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Plain stand-in for the app's wrapper around its ad network, which is not here: no ad loads, so
 * the banner reports an error and the full-screen ad shows nothing.
 */
public class Ads {

    public interface OnAdsListener {
        void onError();

        void onAdLoaded();

        void onAdOpened();
    }

    /**
     * Full-screen ad.
     */
    public static void showFullScreenAd(Activity activity) {
    }

    /**
     * Banner ad in the given layout.
     */
    public static void showBanner(Activity activity, RelativeLayout layout, OnAdsListener listener) {
        listener.onError();
    }
}
