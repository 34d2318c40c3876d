/*
 * Converts each touch on a pad view into an angle and a strength, both measured from the pad's
 * centre, and forwards them to a JoystickListener. Down and move report the current reading, while
 * up and cancel report a release.
 */
package com.zenletia.fakegps.ui.joystick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on the pad view into stick reports: the angle from the pad's centre (screen up is
 * north) and the distance from it, as a share of the pad's radius.
 */
public class AnalogPad {
    private final JoystickController.JoystickListener listener;

    @SuppressLint("ClickableViewAccessibility")
    public AnalogPad(Context context, JoystickController.JoystickListener listener, View pad) {
        this.listener = listener;
        pad.setOnTouchListener(this::onTouch);
    }

    private boolean onTouch(View pad, MotionEvent event) {
        float dx = event.getX() - pad.getWidth() / 2f;
        float dy = pad.getHeight() / 2f - event.getY();
        // atan2 gives -180 to 180, and adding 360 then taking the remainder maps that to 0 up to
        // 360. For example, straight down gives -90, which becomes 270.
        float deg = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float radius = Math.min(pad.getWidth(), pad.getHeight()) / 2f;
        // A pad that is not laid out yet has radius 0, so power is 0 instead of a division by
        // zero. Touches outside the circle are clamped to 1.
        float power = radius <= 0 ? 0 : (float) Math.min(1, Math.hypot(dx, dy) / radius);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                listener.OnButtonPress(pad.getId(), deg, power);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release keeps the angle of the lifting point but always reports power 0.
                listener.OnButtonUnPress(pad.getId(), deg, 0);
                return true;
        }
        // Any other action, such as a second finger's POINTER_DOWN, is not consumed.
        return false;
    }
}
