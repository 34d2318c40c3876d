/*
 * Shows the tutorial and sends both ways out of it, the done button and back, through close().
 * close() opens the main screen only when the launch extra did not mark the start as coming from
 * the menu, and it always finishes.
 */
package com.zenletia.fakegps.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenletia.fakegps.R;

/**
 * The tutorial. Opened from the splash it ends by opening the main screen; opened from the
 * drawer it just closes back to it.
 */
public class IntroActivity extends BaseActivity {
    private static final String ARG_FROM_MENU = "ARG_FROM_MENU";

    public static void launch(Context c, boolean fromMenu) {
        Intent i = new Intent(c, IntroActivity.class);
        i.putExtra(ARG_FROM_MENU, fromMenu);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.btnDone).setOnClickListener(v -> close());
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // A missing extra reads as false, so an Intent built without launch() takes the
        // first-start path and opens the main screen.
        if (!getIntent().getBooleanExtra(ARG_FROM_MENU, false)) {
            MainActivity.launch(this);
        }
        finish();
    }
}
