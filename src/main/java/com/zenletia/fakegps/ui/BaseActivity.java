/*
 * Adds to AppCompatActivity one helper that switches the window to fullscreen.
 */
package com.zenletia.fakegps.ui;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Hides the status bar; call it before setContentView.
     */
    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
