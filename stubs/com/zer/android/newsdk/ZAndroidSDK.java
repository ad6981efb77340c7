// Plain stand-in for the ad SDK, which is not here: it starts nothing.
package com.zer.android.newsdk;

import android.content.Context;

public class ZAndroidSDK {
    public static void init(Context context) {
    }
}
