/*
 * Runs a floating joystick overlay that moves a mocked location, driven by integer actions carried
 * in start intents. The static helpers send those actions, and onStartCommand routes them to
 * handleByState; when the intent is null or has no action, it uses the saved last state instead.
 * Starting builds the overlay and notification, mocks the saved joystick point and starts the base
 * timers. On each tick while the pad is held, onTimeUpdate steps the joystick point by the chosen
 * velocity in the pad's direction and stores it as the mock position. Stopping marks the service
 * finished, hides the notification, broadcasts the change and calls stopSelf; onDestroy removes
 * the overlay and timers.
 */
package com.zenletia.fakegps.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenletia.fakegps.LoaderActivity;
import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.models.LocationPosition;
import com.zenletia.fakegps.ui.MainActivity;
import com.zenletia.fakegps.ui.joystick.AnalogPad;
import com.zenletia.fakegps.ui.joystick.JoystickController;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class JoystickService extends BaseGpsService implements View.OnClickListener, JoystickController.JoystickListener {

    private final static String TAG = "JoystickService";
    /**
     * Extra key read by onStartCommand; its int value is one of the ACTION constants below, and 0
     * means none.
     */
    public static final String ARG_ACTION = "ARG_ACTION_GPS_SERVICE";

    public static final int ACTION_START_JOYSTICK = 88;
    public static final int ACTION_STOP_JOYSTICK = 99;
    public static final int ACTION_REMOVE_FAKE_LOCATION = 77;
    public static final int ACTION_SET_LAST_FAKE = 100;
    private View mFloatingView;
    private WindowManager mWindowManager;

    private ImageView vFast, vMedium, vSlow;


    /**
     * Every helper delivers its action through startService, so each call lands in onStartCommand
     * even while the service is already running.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, JoystickService.class);
        intent.putExtra(ARG_ACTION, JoystickService.ACTION_START_JOYSTICK);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, JoystickService.class);
        intent.putExtra(ARG_ACTION, JoystickService.ACTION_STOP_JOYSTICK);
        context.startService(intent);
    }

    /**
     * The settings button in Pokemon mode sends this action and then setLastFakeLocation;
     * onStartCommand handles the two intents in that order.
     */
    public static void removeFakeLocation(Context context) {
        Log.d(TAG, "removeFakeLocation()");
        Intent intent = new Intent(context, JoystickService.class);
        intent.putExtra(ARG_ACTION, JoystickService.ACTION_REMOVE_FAKE_LOCATION);
        context.startService(intent);
    }

    public static void setLastFakeLocation(Context context) {
        Log.d(TAG, "setLastFakeLocation()");
        Intent intent = new Intent(context, JoystickService.class);
        intent.putExtra(ARG_ACTION, JoystickService.ACTION_SET_LAST_FAKE);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Inflates the joystick layout into an overlay window that takes no focus. It uses
     * TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before that; both need the
     * draw-over-other-apps permission.
     */
    private void createUI() {
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.joystick, null);

        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.TOP | Gravity.START;
        mFloatingView.findViewById(R.id.vClose).setOnClickListener(this);
        ImageView vSettings = mFloatingView.findViewById(R.id.vSettings);
        vSettings.setOnClickListener(this);
        // The settings icon shows which path onClick will take for it: the update-interval icon in
        // Pokemon mode, settings otherwise.
        if (PreferencesUtils.getBoolean(this, "PREF_POKEMON_GO")) {
            vSettings.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_interval));
        } else {
            vSettings.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_settings));
        }
        vSettings.setColorFilter(ContextCompat.getColor(this, R.color.bottom_velocity), PorterDuff.Mode.SRC_IN);

        // The pad reports direction and power back to this service through OnButtonPress and
        // OnButtonUnPress.
        AnalogPad vAnalogPad = new AnalogPad(this, this, mFloatingView.findViewById(R.id.analog_pad));

        //this code is for dragging the joystick overlay
        View container = mFloatingView.findViewById(R.id.root_container);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
            // The starting position keeps the control's width clear of the right edge and sits at
            // 4/9 of the screen height. For example, a 1080x2340 display with a 300 px control
            // gives x 780 and y 2340*4/9 = 1040.
            int x = mWindowManager.getDefaultDisplay().getWidth();
            int y = mWindowManager.getDefaultDisplay().getHeight();
            params.x = x - (int) this.getResources().getDimension(R.dimen.joystick_control_with);
            params.y = y * 4 / 9;
            mFloatingView.setLayoutParams(params);
            mWindowManager.addView(mFloatingView, params);
        } else {
            Log.e(TAG, "Windows Manager is null");
        }

        // Dragging moves the window by the finger's raw screen offset from where the touch began.
        // params is the object the window was added with, so changing it and calling
        // updateViewLayout repositions the overlay. Other touch actions return false.
        container.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }
        });

        vSlow = mFloatingView.findViewById(R.id.vSlow);
        vMedium = mFloatingView.findViewById(R.id.vMedium);
        vFast = mFloatingView.findViewById(R.id.vFast);

        vSlow.setOnClickListener(this);
        vMedium.setOnClickListener(this);
        vFast.setOnClickListener(this);
        // Restores the saved velocity by simulating a click, which also highlights that button and
        // saves the same value again; any other value leaves all three buttons unhighlighted.
        switch (PreferencesUtils.getString(this, PreferencesUtils.PREF_VELOCITY_SELECTED)) {
            case "PREF_SLOW_VELOCITY":
                vSlow.callOnClick();
                break;
            case "PREF_NORMAL_VELOCITY":
                vMedium.callOnClick();
                break;
            case "PREF_FAST_VELOCITY":
                vFast.callOnClick();
                break;

        }


        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentTitle(getString(R.string.fake_gps_joystick_is_running));

        // Tells listeners in the app that the joystick started; stopService sends the matching
        // stop broadcast.
        Intent broadcastIntent = new Intent(getPackageName() + ".ACTION_CHANGE_GPS_MOCK");
        broadcastIntent.putExtra(ARG_ACTION, JoystickService.ACTION_START_JOYSTICK);
        sendBroadcast(broadcastIntent);

        Intent stopIntent = new Intent(JoystickService.this, JoystickService.class);
        stopIntent.putExtra(ARG_ACTION, JoystickService.ACTION_STOP_JOYSTICK);

        // The Stop action re-enters onStartCommand with ACTION_STOP_JOYSTICK; the action value
        // also serves as the request code for this PendingIntent.
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), PendingIntent.getService(this, JoystickService.ACTION_STOP_JOYSTICK, stopIntent, PendingIntent.FLAG_IMMUTABLE));

        showNotification(builder);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // A null intent, as when the system restarts this sticky service, or a missing extra
        // leaves 0, and the last saved joystick state is replayed. START_STICKY asks the system to
        // recreate the service after it is killed.
        int action = 0;
        if (intent != null) {
            action = intent.getIntExtra(ARG_ACTION, 0);
        }

        if (action == 0) {
            handleByState(PreferencesUtils.getLastStateJoystick(this));
        } else {
            handleByState(action);
        }

        return START_STICKY;
    }

    private void handleByState(int action) {
        // Values that match no case do nothing.
        switch (action) {
            case ACTION_REMOVE_FAKE_LOCATION:
                Log.d(TAG, "ACTION: ACTION_REMOVE_FAKE_LOCATION");
                removeFakeProviders();
                break;
            case ACTION_SET_LAST_FAKE:
                Log.d(TAG, "ACTION: ACTION_SET_LAST_FAKE");
                LatLng lastMockLocation = PreferencesUtils.getLastMockPosition(this);
                mockLocation(lastMockLocation.latitude, lastMockLocation.longitude);
                break;
            case ACTION_START_JOYSTICK:
                Log.d(TAG, "ACTION: ACTION_START_JOYSTICK");
                // Each start delivery builds a new overlay. The saved joystick point is then
                // stored as the mock position and mocked right away, before the tick and re-mock
                // timers start.
                createUI();


                LatLng pointLatLng = PreferencesUtils.getPointJoystick(this);
                PreferencesUtils.setMockPosition(this, pointLatLng.latitude, pointLatLng.longitude);
                mockLocation(pointLatLng.latitude, pointLatLng.longitude);
                startTimer();
                break;
            case ACTION_STOP_JOYSTICK:
                Log.d(TAG, "ACTION: ACTION_STOP_JOYSTICK");
                // Saving the stopped state means a later restart with no action replays the stop
                // instead of reopening the overlay.
                PreferencesUtils.setLastStateJoystick(this, ACTION_STOP_JOYSTICK);
                stopService();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // mFloatingView is set only in createUI, so removal is attempted only after an overlay was
        // built; stopTimer then ends both base timers.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        stopTimer();
    }

    /**
     * Set Active Layout
     * @param view velocity button to style
     * @param isActive whether the button is shown as selected
     */
    private void setActiveView(ImageView view, boolean isActive) {
        if (isActive) {
            view.setBackgroundResource(R.drawable.circle_bottom_selected);
            view.setColorFilter(getResources().getColor(R.color.bottom_velocity_selected_background));
        }  else {
            view.setBackgroundResource(R.drawable.circle_bottom);
            view.setColorFilter(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onClick(View view) {
        // Each velocity button highlights itself, clears the other two and saves its key;
        // onTimeUpdate reads that key on every tick to pick the step size.
        switch (view.getId()) {
            case R.id.vClose:
                stopService();
                break;
            case R.id.vSlow:
                setActiveView(vSlow, true);
                setActiveView(vMedium, false);
                setActiveView(vFast, false);
                PreferencesUtils.putString(this, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_SLOW_VELOCITY");
                break;
            case R.id.vMedium:
                setActiveView(vSlow, false);
                setActiveView(vMedium, true);
                setActiveView(vFast, false);
                PreferencesUtils.putString(this, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_NORMAL_VELOCITY");
                break;
            case R.id.vFast:
                setActiveView(vSlow, false);
                setActiveView(vMedium, false);
                setActiveView(vFast, true);
                PreferencesUtils.putString(this, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_FAST_VELOCITY");
                break;
            case R.id.vSettings:
                // In Pokemon mode, this queues removal of the test providers, then a re-mock of
                // the last position, and then opens LoaderActivity; otherwise it opens
                // MainActivity.
                if (PreferencesUtils.getBoolean(this, "PREF_POKEMON_GO")) {
                    JoystickService.removeFakeLocation(this);
                    JoystickService.setLastFakeLocation(this);
                    LoaderActivity.launch(this);
                } else {
                    MainActivity.launch(this);
                }
                break;
        }
    }

    /**
     * Order: mark the service finished in preferences, hide the notification, broadcast the stop,
     * then call stopSelf, which leads to onDestroy removing the overlay and timers.
     */
    private void stopService() {
        PreferencesUtils.putBoolean(JoystickService.this, PreferencesUtils.PREF_SERVICE_GPS_FINISH, true);

        hideNotification();
        Intent broadcastIntent = new Intent(getPackageName() + ".ACTION_CHANGE_GPS_MOCK");
        broadcastIntent.putExtra(ARG_ACTION, JoystickService.ACTION_STOP_JOYSTICK);
        sendBroadcast(broadcastIntent);
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Set by the pad callbacks and read by onTimeUpdate on the timer thread; deg keeps the
     * direction, in degrees, of the last press with nonzero power.
     */
    boolean pressed = false;
    double deg;

    @Override
    public void OnButtonPress(int id, float deg, float power) {
        // Zero power counts as a release, so a pad back at rest stops movement even without an
        // unpress event.
        if (power != 0) {
            this.deg = deg;
            pressed = true;
        } else {
            pressed = false;
        }
    }

    @Override
    public void OnButtonUnPress(int id, float deg, float power) {
        pressed = false;
    }

    @Override
    protected void onTimeUpdate(List<LocationPosition> positions) {
        super.onTimeUpdate(positions);

        // While the pad is pressed, the velocity setting is divided by 100000 to give a step in
        // degrees, so a setting of 5 gives 0.00005; an unmatched selection keeps 0.00001. Cosine
        // of deg scales the longitude change and sine the latitude change, so 0° puts the whole
        // step on longitude and 90° on latitude. The new point is saved as both the joystick point
        // and the mock position, and no mock call is made here.
        if (pressed) {
            float velocity = 0.00001f;

            switch (PreferencesUtils.getString(this, PreferencesUtils.PREF_VELOCITY_SELECTED)) {
                case "PREF_SLOW_VELOCITY":
                    velocity = PreferencesUtils.getIntegerValue(this, "PREF_SLOW_VELOCITY") / 100000f;
                    break;
                case "PREF_NORMAL_VELOCITY":
                    velocity = PreferencesUtils.getIntegerValue(this, "PREF_NORMAL_VELOCITY") / 100000f;
                    break;
                case "PREF_FAST_VELOCITY":
                    velocity = PreferencesUtils.getIntegerValue(this, "PREF_FAST_VELOCITY") / 100000f;
                    break;
            }

            LatLng pointLatLng = PreferencesUtils.getPointJoystick(this);
            double lng = pointLatLng.longitude + (velocity * Math.cos(Math.toRadians(deg)));
            double lat = pointLatLng.latitude + (Math.sin(Math.toRadians(deg)) * velocity);

            PreferencesUtils.setPointJoystick(this, lat, lng);
            PreferencesUtils.setMockPosition(this, lat, lng);
        }
    }
}
