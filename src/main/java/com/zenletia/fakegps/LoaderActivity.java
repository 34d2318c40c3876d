/*
 * Opens a screen holding only a progress spinner, from any context including a service, and
 * finishes it after a fixed 1500 ms.
 */
package com.zenletia.fakegps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A short loading screen, shown while the joystick service resets the providers and pushes the
 * last fake position again; it closes itself.
 */
public class LoaderActivity extends AppCompatActivity {
    private static final long DURATION_MILLIS = 1500;

    public static void launch(Context context) {
        Intent intent = new Intent(context, LoaderActivity.class);
        // Started from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        // The delayed finish is posted on the main looper, so no caller needs to close the
        // activity.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, DURATION_MILLIS);
    }
}
