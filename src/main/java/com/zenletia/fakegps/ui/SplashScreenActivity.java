/*
 * Shows a full-screen splash for TIME_SPLASH seconds. A Timer then starts IntroActivity on the
 * first run, clearing PREF_SHOW_TUTORIAL, or MainActivity otherwise, then finishes the splash with
 * a fade. onDestroy cancels the timer.
 */
package com.zenletia.fakegps.ui;

import android.os.Bundle;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends BaseActivity {
    /**
     * In seconds. It is multiplied by 1000 when scheduled, so 1 gives a 1000 ms delay.
     */
    private static final int TIME_SPLASH = 1;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_splash_screen);

        startDelayActivity();
    }

    private void startDelayActivity() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread. The tutorial flag is
                // cleared after the intro starts, so later launches go straight to the main
                // screen.
                if (PreferencesUtils.getBoolean(SplashScreenActivity.this, PreferencesUtils.PREF_SHOW_TUTORIAL)) {
                    IntroActivity.launch(SplashScreenActivity.this, false);
                    PreferencesUtils.putBoolean(SplashScreenActivity.this, PreferencesUtils.PREF_SHOW_TUTORIAL, false);
                } else {
                    MainActivity.launch(SplashScreenActivity.this);
                }

                // Finishing the splash removes it from the back stack, so back never returns to
                // it.
                finish();

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };

        timer = new Timer();
        timer.schedule(timerTask, TIME_SPLASH * 1000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash, or its recreation, drops the pending start and ends the timer thread.
        timer.cancel();
        super.onDestroy();
    }
}
