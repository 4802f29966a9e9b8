// Stand-in for the Unity Ads SDK, which no registry serves: it logs what it would do, and its
// initialise and load succeed through the main looper, posted rather than at once.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {

    public enum UnityAdsInitializationError {}

    public enum UnityAdsLoadError {}

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        Log.i("UnityAds", "initialize " + gameId);
        main.post(new Runnable() {
            public void run() {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        Log.i("UnityAds", "load " + placementId);
        main.post(new Runnable() {
            public void run() {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * Only logs and never calls the listener, whereas Unity Ads reports show start and completion
     * to its show listener.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, Object listener) {
        Log.i("UnityAds", "show " + placementId);
    }
}
