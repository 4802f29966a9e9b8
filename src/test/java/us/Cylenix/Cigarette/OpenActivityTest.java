package us.Cylenix.Cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

    static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    /** How often a stand-in logged this message. */
    static long logged(String tag, String msg) {
        // Compares the whole message with equals, so a "load" line never counts as a "show" line,
        // and a tag that nothing logged under gives 0.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the file named after the package, in private mode. The asserts on "second",
        // "rated" and the option flags rely on the activities using this same file.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void launchStartsTheSdksFullscreen() {
        OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.q).isShown());
        // The StartAppSDK stub logs the consent type and flag it receives, so this expects one
        // call with type "pas" and consent true.
        assertEquals(1, logged("StartAppSDK", "setUserConsent pas true"));
        assertEquals(1, logged("UnityAds", "initialize " + OpenActivity.unity));
        assertEquals(1, logged("UnityAds", "load Interstitial_Android"));
        assertTrue(FlurryAgent.isSessionActive());
        // The default of true makes the assert fail if the key was never written, so it proves
        // that the first launch stored "second" as false.
        assertFalse(prefs().getBoolean("second", true));
    }

    /** A low rating opens the dialog's feedback form, which is then filled and submitted. */
    static void submitLowRating(RatingDialog dialog) {
        dialog.getRatingBarView().setRating(1);
        ((EditText) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("too loud");
        dialog.getFormSumbitTextView().performClick();
    }

    @Test
    public void ratingShowsOnEvenLaunchesOnceAndItsFormShowsAnAd() {
        Robolectric.setupActivity(OpenActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        Robolectric.setupActivity(OpenActivity.class);
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(prefs().getBoolean("rated", false));

        // Unlike in interstitialIsStartAppUntilUnityHasLoaded, the full setup has run here, so the
        // interstitial expected is Unity's.
        submitLowRating(dialog);
        assertEquals(1, logged("UnityAds", "show Interstitial_Android"));

        // The reset clears the latest dialog, so a null after launches three and four shows that
        // neither opened one. Launch four is even, so the stored "rated" flag is what keeps the
        // dialog away.
        ShadowDialog.reset();
        Robolectric.setupActivity(OpenActivity.class);
        Robolectric.setupActivity(OpenActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Answers the activity's pending permission request as the system would. */
    static void answer(Activity activity, int result) {
        // Pops the permission request the activity started and hands back a result holding the
        // names and grant codes, which Android routes to onRequestPermissionsResult.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, AUDIO)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void tapOpensTheMenuOnceRecordAudioIsGranted() {
        OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);
        Application app = RuntimeEnvironment.getApplication();

        activity.findViewById(R.id.q).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setShouldShowRequestPermissionRationale(AUDIO[0], true);
        // The rationale is still allowed, so this denial toasts and asks again; that repeat
        // request is what the next answer takes.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Application needs all permissions to be granted", ShadowToast.getTextOfLatestToast());

        // Denied again with "don't ask again": the system would refuse at once, so no new request.
        packages.setShouldShowRequestPermissionRationale(AUDIO[0], false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.q).performClick();
        // Granting in the shadow as well leaves RECORD_AUDIO held, which the later tap needs in
        // order to go straight to the menu.
        shadowOf(app).grantPermissions(AUDIO);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // getNextStartedActivity pops a queue, so MenuActivity coming next proves that this tap
        // started no permission request first.
        activity.findViewById(R.id.q).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hasPermissionsFollowsItsRules() {
        Application app = RuntimeEnvironment.getApplication();
        // A null context, a null array or no permissions at all each count as granted; only a
        // listed permission that is not held, here CAMERA, gives false.
        assertTrue(OpenActivity.hasPermissions(null, AUDIO));
        assertTrue(OpenActivity.hasPermissions(app, (String[]) null));
        assertTrue(OpenActivity.hasPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(OpenActivity.hasPermissions(app, AUDIO));
        assertFalse(OpenActivity.hasPermissions(app, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA));
    }

    @Test
    public void interstitialIsStartAppUntilUnityHasLoaded() {
        // Stores "second" as false, as a first launch would, so this create behaves as the second
        // launch and shows the rating dialog at once.
        prefs().edit().putBoolean("second", false).commit();
        // Only create runs, so the Unity stub's posted callbacks have not been delivered yet and
        // StartApp's interstitial is expected instead.
        ActivityController<OpenActivity> controller = Robolectric.buildActivity(OpenActivity.class).create();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        submitLowRating(dialog);
        assertEquals(1, logged("StartAppAd", "showAd interstitial"));
        assertEquals(0, logged("UnityAds", "show Interstitial_Android"));

        controller.get().onBackPressed();
        assertEquals(1, logged("StartAppAd", "onBackPressed"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void offlineToastsAndFallsBackToOneInterstitial() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.setupActivity(OpenActivity.class);

        // No toast after 4 seconds but one by 14 shows that the offline notice is delayed rather
        // than shown at launch, and that it comes with a single Unity interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logged("UnityAds", "show Interstitial_Android"));
    }

    @Test
    public void houseAdFromTheServerOpensTheStoreOrCloses() throws Exception {
        // An array, so that the server lambda, which can only capture effectively final locals,
        // reads the page text the test changes later.
        String[] page = {"com.example.house?from=cigarette"};
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".jpg") ? jpg.toByteArray() : page[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // server.example is reached through this machine's server, as its proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // AsyncTask work then runs at once on the calling thread, so the house ad has been fetched
        // by the time setupActivity returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.w).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.a).getVisibility());
            assertNotNull(((ImageView) activity.findViewById(R.id.w)).getDrawable());
            activity.findViewById(R.id.w).performClick();
            assertEquals("market://details?id=com.example.house", shadowOf(activity).getNextStartedActivity().getDataString());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.w).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.a).getVisibility());

            activity = Robolectric.setupActivity(OpenActivity.class);
            // Tapping a hides both views, and the 10 seconds that follow still bring no Unity
            // interstitial, as the count stays 0.
            activity.findViewById(R.id.a).performClick();
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.w).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.a).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(0, logged("UnityAds", "show Interstitial_Android"));

            // Names this app's own package, so the house ad stays hidden and the wait ends in the
            // Unity interstitial, which brings the test's count to 1.
            page[0] = activity.getPackageName() + "?installed";
            activity = Robolectric.setupActivity(OpenActivity.class);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.w).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(1, logged("UnityAds", "show Interstitial_Android"));
        } finally {
            System.clearProperty("http.proxyHost");
            server.stop(0);
        }
    }
}
