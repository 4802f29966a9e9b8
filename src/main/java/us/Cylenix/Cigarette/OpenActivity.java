/*
 * Runs the splash screen. It sets StartApp consent, loads a Unity interstitial, starts Flurry and
 * may show a rating dialog, then opens MenuActivity when the user taps the screen and RECORD_AUDIO
 * is granted. At start a background task fetches a package name and banner from a server; when
 * that package is not installed, it shows a full-screen house ad linking to the package's store
 * page. Five seconds later, if no house ad has been shown, one interstitial is shown instead
 * through ads. The unityReady, showedFromInternet and showedOffline flags join these asynchronous
 * paths.
 */
package us.Cylenix.Cigarette;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenActivity extends Activity {

    private Context context = this;

    public final static String admobApp = "YOUR_ADMOB_APP_ID";
    public final static String admobAds = "YOUR_ADMOB_AD_UNIT_ID";
    /**
     * Time in epoch milliseconds; ads shows nothing until System.currentTimeMillis() passes it.
     */
    public final static long startAds = 1694894400000L;
    public final static String appnext = "YOUR_APPNEXT_PLACEMENT_ID";
    public final static String privacyPolicy = "http://server.example/app/privacy_policy.html";
    public final static String flurry = "YOUR_FLURRY_API_KEY";
    public final static String unity = "YOUR_UNITY_GAME_ID";


    private boolean paused = false;

    private SharedPreferences prefs;

    /**
     * Returns false as soon as one listed permission is not granted. Below API 23, or with a null
     * context or array, the loop is skipped and the answer is true, since those versions grant
     * permissions at install time.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows at most one interstitial per call, and none before startAds. The Unity branch needs
     * unityReady, which the load callback in onCreate sets.
     */
    private void ads() {

        if (System.currentTimeMillis() > startAds) {
            if (unityReady) {
                UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
                // A shown interstitial is used up; later calls fall back to StartApp.
                unityReady = false;
            } else {
                StartAppAd.showAd(activity);
            }
        }
    }

    @Override public void onBackPressed() {
        // Gives StartApp its back-press hook before the activity finishes.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Runs on a tap on the screen. With RECORD_AUDIO already granted it opens MenuActivity at
     * once; otherwise the answer arrives in onRequestPermissionsResult under request code 1.
     */
    private void openApp() {

        String[] PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO
        };

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Checks RECORD_AUDIO itself, so a cancelled request's empty arrays count as denied.
                if (hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {

                    Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                    startActivity(intent);
                } else {

                    // A denial toasts and asks again through openApp while the system still shows
                    // the request, so MenuActivity opens only after a grant.
                    Toast.makeText(this, "Application needs all permissions to be granted", Toast.LENGTH_LONG).show();
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        openApp();
                    }
                }
                return;
            }
        }
    }

    /**
     * Set once the fallback interstitial has been tried, so showOfflineAds calls ads at most once
     * per activity instance.
     */
    boolean showedOffline = false;

    Activity activity = this;

    /**
     * Written by the Unity load callback and cleared after a show; until the load finishes, ads
     * uses StartApp.
     */
    boolean unityReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.opening);

        StartAppSDK.setUserConsent (context,
                "pas",
                System.currentTimeMillis(),
                true);

        // Initialisation and loading are asynchronous. Failures are ignored, which leaves
        // unityReady false, so StartApp is used.
        UnityAds.initialize(getApplicationContext(), unity, false, new IUnityAdsInitializationListener() {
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
        flurryBuilder.build(this, flurry);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // second flips on each launch and starts true. Launch 1 reads true and stores false,
        // launch 2 reads false and enters the rating branch, and launch 3 reads true again.
        boolean second = prefs.getBoolean("second", true);

        if (!second) {
            boolean rated = prefs.getBoolean("rated", false);

            // rated is written true right after the dialog is first shown, whatever the user does,
            // so the dialog appears at most once, on the second launch.
            if (!rated) {
                RatingDialog ratingDialog = new RatingDialog.Builder(this)
                        .threshold(3)
                        .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                            @Override
                            public void onFormSubmitted(String feedback) {
                                ads();
                            }
                        }).build();

                ratingDialog.show();
            }

            // commit writes synchronously, so the flag is on disk before the next launch reads it.
            prefs.edit().putBoolean("rated", true).commit();
        }

        prefs.edit().putBoolean("second", !second).commit();


        RelativeLayout tapArea = findViewById(R.id.q);
        tapArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openApp();
            }
        });

        showMyAds();
    }

    /**
     * Looks up the ad views before starting the task, because showFullscreen uses these fields
     * when onPostExecute calls it. The delayed check then falls back to an interstitial if no
     * house ad has appeared within five seconds.
     */
    private void showMyAds() {

        closeAds = findViewById(R.id.a);
        houseAds = findViewById(R.id.w);

        new ShowFullscreenHouseAds().execute("");

        // The no-argument Handler binds to the calling thread's looper, here the main thread. The
        // toast and flag check therefore run on the same thread as onPostExecute.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (!isNetworkAvailable()) {
                    Toast.makeText(context, "Turn on the Internet to enjoy all features of the app", Toast.LENGTH_LONG).show();
                }

                if (!showedFromInternet) {
                    showOfflineAds();
                }
            }
        }, 5000);
    }

    private void showOfflineAds() {
        if (!showedOffline) {
            showedOffline = true;
            ads();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =

                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Set by showFullscreen; the delayed check in showMyAds reads it to skip the fallback
     * interstitial.
     */
    private boolean showedFromInternet = false;

    private ImageView closeAds;
    private ImageView houseAds;

    /**
     * Shows the close button and the banner; a null bitmap falls back to the image resource id.
     * Tapping the banner opens the package's store page, or shows an interstitial if starting that
     * intent throws. Either tap hides both views.
     */
    private void showFullscreen(Bitmap bitmap, final String packageName, int image) {

        showedFromInternet = true;

        closeAds.setVisibility(View.VISIBLE);
        houseAds.setVisibility(View.VISIBLE);

        if (bitmap != null) {
            houseAds.setImageBitmap(bitmap);
        } else {
            houseAds.setImageResource(image);
        }

        houseAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                    startActivity(marketIntent);

                } catch (Exception e) {
                    ads();
                }

                houseAds.setVisibility(View.INVISIBLE);
                closeAds.setVisibility(View.INVISIBLE);
            }
        });

        closeAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                houseAds.setVisibility(View.INVISIBLE);
                closeAds.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Background half of the house-ad flow. doInBackground returns true when no ad should be
     * shown, and onPostExecute acts on the UI thread only when it gets false.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {

        private String packageName;

        private Bitmap bitmap;

        /**
         * getPackageInfo throws when the package is absent, and that throw is read as not
         * installed.
         */
        private boolean isPackageInstalled(String packagename) {
            try {
                context.getPackageManager().getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... param) {

            String imageUrl = "http://server.example/fullscreenad.jpg";
            String packageUrl = "http://server.example/fullscreenad.html";

            boolean installed = false;

            String content;
            try {
                // A failed download leaves content null.
                content = downloadUrl(new URL(packageUrl));
            } catch (Exception e) {
                content = null;
            }

            // With content null, split throws and the catch returns true, so nothing is shown. For
            // example, content "com.x.y?ref=1" gives packageName "com.x.y".
            try {
                // The package name is the part before '?'
                packageName = content.split("\\?")[0];

                // An installed package returns true and skips the image download; otherwise the
                // banner is fetched unless the activity is finishing. A failed image fetch leaves
                // bitmap null, and the ad views are still shown.
                if (!installed && isPackageInstalled(packageName)) {
                    installed = true;
                } else {
                    if (!((Activity) context).isFinishing()) {
                        if (content != null && !((Activity) context).isFinishing()) {

                            bitmap = getBitmapFromURL(imageUrl);
                        }
                    }
                }
            } catch (Exception | Error e) {
                // Nothing usable was loaded, so the house ad is not shown
                return true;
            }

            return installed;
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            super.onPostExecute(installed);

            // Checks isFinishing again because the activity may have closed while the task ran.
            if (!installed) {
                if (!((Activity) context).isFinishing()) {
                    showFullscreen(bitmap, packageName, 0);
                }
            }
        }

        /**
         * Returns null when the connection fails or the stream does not decode as an image.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Joins lines with no separator, so a body of "a" and "b" on two lines becomes "ab".
         * Throws IOException if opening or reading fails.
         */
        private String downloadUrl(URL toDownload) throws IOException {

            BufferedReader in = new BufferedReader(new InputStreamReader(toDownload.openStream()));

            String inputLine;
            String res = "";

            while ((inputLine = in.readLine()) != null)
                res += inputLine;
            in.close();

            return res;
        }
    }
}
