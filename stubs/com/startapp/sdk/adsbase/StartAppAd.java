// Stand-in for StartApp's ad SDK, which no registry serves: it logs what it would show.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    public static void showAd(Context context) {
        Log.i("StartAppAd", "showAd interstitial");
    }

    public static void onBackPressed(Context context) {
        Log.i("StartAppAd", "onBackPressed");
    }
}
