/*
 * Robolectric tests for the menu and options screens. The menu's one control opens
 * OptionsActivity, and each option checkbox toggles and stores its preference flag and shows an
 * interstitial. That interstitial is StartApp's until the Unity stub's posted load has been
 * delivered.
 */
package us.Cylenix.Cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.Cylenix.Cigarette.OpenActivityTest.logged;
import static us.Cylenix.Cigarette.OpenActivityTest.prefs;

import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void menuOpensOptions() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(R.id.options).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsRestoreAndStoreTheirFlags() {
        // Only "fast" is stored, so checkBox1 starts checked and the other boxes fall back to
        // unchecked.
        prefs().edit().putBoolean("fast", true).commit();
        OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
        assertTrue(((CheckBox) options.findViewById(R.id.checkBox1)).isChecked());
        assertFalse(((CheckBox) options.findViewById(R.id.checkBox2)).isChecked());
        // Opening the screen shows no interstitial; only the toggles do.
        assertEquals(0, logged("UnityAds", "show Interstitial_Android"));

        options.findViewById(R.id.checkBox1).performClick();
        options.findViewById(R.id.checkBox2).performClick();
        options.findViewById(R.id.checkBox3).performClick();
        // Three toggles bring one Unity and two StartApp interstitials, so only one toggle found a
        // Unity ad ready and the others fell back to StartApp.
        assertEquals(1, logged("UnityAds", "show Interstitial_Android"));
        assertEquals(2, logged("StartAppAd", "showAd interstitial"));
        assertFalse(prefs().getBoolean("fast", true));
        assertTrue(prefs().getBoolean("smoke", false));
        assertTrue(prefs().getBoolean("psycho", false));

        // aa finishes the screen; a fresh one then reads back the flags that the toggles stored.
        options.findViewById(R.id.aa).performClick();
        assertTrue(options.isFinishing());
        options = Robolectric.setupActivity(OptionsActivity.class);
        assertFalse(((CheckBox) options.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.checkBox2)).isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.checkBox3)).isChecked());
    }

    @Test
    public void optionsInterstitialIsStartAppUntilUnityHasLoaded() {
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).create();
        controller.get().findViewById(R.id.checkBox1).performClick();
        assertEquals(1, logged("StartAppAd", "showAd interstitial"));

        // Idling delivers the stub's posted initialise and load callbacks. After that a toggle
        // shows Unity's ad, and StartApp's count stays at 1.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.checkBox1).performClick();
        assertEquals(1, logged("StartAppAd", "showAd interstitial"));
        assertEquals(1, logged("UnityAds", "show Interstitial_Android"));

        controller.get().onBackPressed();
        assertEquals(1, logged("StartAppAd", "onBackPressed"));
        assertTrue(controller.get().isFinishing());
    }
}
