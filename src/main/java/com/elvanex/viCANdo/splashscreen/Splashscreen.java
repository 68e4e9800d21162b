/*
 * Shows the landscape splash layout without a title bar, then after a 3000 ms delay opens
 * ViCANdoActivity and finishes itself.
 */
package com.elvanex.viCANdo.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.elvanex.viCANdo.R;
import com.elvanex.viCANdo.ViCANdoActivity;

public class Splashscreen extends Activity {
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_landscape);

        // The Handler is bound to the looper of the thread running onCreate, so the Runnable runs
        // on the UI thread. Calling finish() keeps Back from returning to the splash.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Splashscreen.this, ViCANdoActivity.class);
                startActivity(intent);
                Splashscreen.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
