// Stand-in for StartApp's ad SDK, which no registry serves: it logs the consent it is given.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        Log.i("StartAppSDK", "setUserConsent " + consentType + " " + enabled);
    }
}
