/*
 * Launches OpenActivity under Robolectric, lets five seconds of main-looper time pass, then prints
 * to standard output the visible view tree of its window and of any dialog still showing.
 */
package us.Cylenix.Cigarette;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Starts the app: Robolectric, its host, launches OpenActivity; this prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Sends Log output, including the ad stubs' lines, to standard output alongside the view
        // tree.
        ShadowLog.stream = System.out;
        OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);
        // The house ad's 5 s wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Screen " + activity.getLocalClassName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Walks depth first, adding two spaces per level. A view that is not shown is skipped with its
     * whole subtree, and each line gives the class, the id's entry name if it has one, and a
     * TextView's text.
     */
    static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
