/*
 * Shows the menu layout full screen with no title bar, and wires its options view so that a tap
 * starts OptionsActivity through the application context.
 */
package us.Cylenix.Cigarette;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Menu screen, opened by OpenActivity once RECORD_AUDIO is granted. Its one control opens
 * OptionsActivity.
 */
public class MenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it; Android throws if it comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.menu);

        findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), OptionsActivity.class));
            }
        });
    }
}
