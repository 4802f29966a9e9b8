/*
 * Shows three check boxes whose states persist in SharedPreferences under fast, smoke and psycho;
 * each is read when the screen opens and written on every change. Each change also tries an
 * interstitial through ads, which is gated by OpenActivity.startAds. ads uses a loaded Unity ad
 * once the load callback sets unityReady, and StartApp otherwise. Ad and analytics setup repeat
 * OpenActivity's, reusing its constants.
 */
package us.Cylenix.Cigarette;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class OptionsActivity extends Activity {

    private Context context = this;

    @Override public void onBackPressed() {
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    Activity activity = this;

    /**
     * Stays false until the asynchronous Unity load succeeds; initialisation or load failures
     * leave it false.
     */
    boolean unityReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.options);

        StartAppSDK.setUserConsent (context,
                "pas",
                System.currentTimeMillis(),
                true);

        UnityAds.initialize(getApplicationContext(), OpenActivity.unity, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {

                UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        unityReady = true;
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {

                    }
                });
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {

            }
        });

        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true);
        flurryBuilder.build(this, OpenActivity.flurry);


        // Same preferences file as OpenActivity, named after the package, so values written by
        // either screen are visible to both.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);


        // setChecked runs before the listener is attached, so restoring the saved state neither
        // shows an ad nor rewrites the preference.
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        checkBox1.setChecked(prefs.getBoolean("fast", false));
        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The ad is requested before the write. commit is synchronous, so the new value is
                // stored by the time the handler returns.
                ads();
                prefs.edit().putBoolean("fast", isChecked).commit();
            }
        });


        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        checkBox2.setChecked(prefs.getBoolean("smoke", false));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
                prefs.edit().putBoolean("smoke", isChecked).commit();
            }
        });


        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        checkBox3.setChecked(prefs.getBoolean("psycho", false));
        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ads();
                prefs.edit().putBoolean("psycho", isChecked).commit();
            }
        });

        // finish returns to the previous screen without showing an ad or calling the StartApp
        // back-press hook.
        ImageView back = findViewById(R.id.aa);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private SharedPreferences prefs;

    /**
     * Returns without showing anything until the current time passes OpenActivity.startAds.
     */
    private void ads() {
        if (System.currentTimeMillis() > OpenActivity.startAds) {
            if (unityReady) {
                UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
                // A shown interstitial is used up; later calls fall back to StartApp.
                unityReady = false;
            } else {
                StartAppAd.showAd(activity);
            }
        }
    }
}
