/*
 * Runs route playback as a started service driven by intents. The static helpers send one action
 * code, onStartCommand applies it against the state stored in preferences, and the timer from
 * BaseGpsService calls onTimeUpdate with the stored rows. playing gates whether ticks advance.
 * position remembers progress, so a pause resumes at the next row, while finishRoute resets it and
 * stops the service.
 */
package com.zenletia.fakegps.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.models.LocationPosition;

import java.util.List;

/**
 * Plays the stored route: one LocationPosition row per timer tick becomes the mock position.
 * Each state change is kept in PREF_LAST_SERVICE_STATUS and broadcast as ACTION_CHANGE_GPS_MOCK.
 */
public class MockGpsService extends BaseGpsService {

    private final static String TAG = "MockGpsService";
    public static final String ARG_ACTION = "ARG_ACTION_GPS_SERVICE";

    /**
     * State codes, as MapFragment reads them; 0 means "follow the stored state".
     */
    public static final int ACTION_PLAY = 22;
    public static final int ACTION_PAUSE = 33;
    public static final int ACTION_STOP = 44;
    public static final int ACTION_REMOVE_FAKE_LOCATION = 77;
    public static final int ACTION_UPDATE_NOTIFICATION = 55;

    /**
     * Guards against starting a second timer when play arrives while one already runs.
     */
    private boolean timerRunning = false;
    /**
     * volatile so writes made in onStartCommand are seen by onTimeUpdate on any thread.
     */
    private volatile boolean playing = false;
    /**
     * Index of the row last pushed; -1 before the first tick.
     */
    private int position = -1;

    public static void launch(Context context) {
        send(context, 0);
    }

    public static void play(Context context) {
        send(context, ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, ACTION_PAUSE);
    }

    public static void stop(Context context) {
        send(context, ACTION_STOP);
    }

    public static void removeFakeLocation(Context context) {
        send(context, ACTION_REMOVE_FAKE_LOCATION);
    }

    public static void updateNotification(Context context) {
        send(context, ACTION_UPDATE_NOTIFICATION);
    }

    private static void send(Context context, int action) {
        Intent intent = new Intent(context, MockGpsService.class);
        intent.putExtra(ARG_ACTION, action);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is treated like a plain launch.
        int action = intent == null ? 0 : intent.getIntExtra(ARG_ACTION, 0);
        Log.d(TAG, "onStartCommand(): " + action);
        int lastState = PreferencesUtils.getLastState(this);
        switch (action) {
            case 0:
                // Launch or sticky restart: go on playing, stay paused, or record the stop
                // without a broadcast, so a restored route stays on the map.
                if (lastState == ACTION_PLAY && !playing) {
                    startPlaying();
                } else if (lastState != ACTION_PLAY && lastState != ACTION_PAUSE) {
                    // Any other stored state, including 0 on first run, is stored as stopped.
                    PreferencesUtils.putInt(this, PreferencesUtils.PREF_LAST_SERVICE_STATUS, ACTION_STOP);
                }
                break;
            case ACTION_PLAY:
                startPlaying();
                break;
            case ACTION_PAUSE:
                // The timer keeps running; ticks just return early, and position is kept for
                // resuming.
                playing = false;
                changeState(ACTION_PAUSE);
                break;
            case ACTION_STOP:
                finishRoute();
                break;
            case ACTION_REMOVE_FAKE_LOCATION:
                removeFakeProviders();
                break;
            case ACTION_UPDATE_NOTIFICATION:
                // Only a playing or paused route has a notification to refresh.
                if (lastState == ACTION_PLAY || lastState == ACTION_PAUSE) {
                    showStateNotification(lastState);
                }
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed. The fields then
        // start fresh, so resumed playback begins at the first row.
        return START_STICKY;
    }

    private void startPlaying() {
        // The timer is started once and keeps ticking across pauses.
        if (!timerRunning) {
            timerRunning = true;
            startTimer();
        }
        playing = true;
        changeState(ACTION_PLAY);
    }

    private void changeState(int state) {
        PreferencesUtils.putInt(this, PreferencesUtils.PREF_LAST_SERVICE_STATUS, state);
        // Receivers listen for this package-prefixed action; the extra carries the new state code.
        Intent broadcastIntent = new Intent(getPackageName() + ".ACTION_CHANGE_GPS_MOCK");
        broadcastIntent.putExtra(ARG_ACTION, state);
        sendBroadcast(broadcastIntent);
        if (state == ACTION_STOP) {
            hideNotification();
        } else {
            showStateNotification(state);
        }
    }

    private void showStateNotification(int state) {
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentTitle(getString(state == ACTION_PLAY ? R.string.fake_gps_route_is_running : R.string.fake_gps_route_is_paused));
        showNotification(builder);
    }

    /**
     * Ends the route, at its last row or on stop: the map is told to reset and the route must be
     * generated again.
     */
    private synchronized void finishRoute() {
        playing = false;
        timerRunning = false;
        // Resetting to -1 makes the next play start at the first row.
        position = -1;
        stopTimer();
        PreferencesUtils.putBoolean(this, PreferencesUtils.PREF_SERVICE_GPS_FINISH, true);
        changeState(ACTION_STOP);
        // The service ends here; the next action starts a fresh instance.
        stopSelf();
    }

    @Override
    protected synchronized void onTimeUpdate(List<LocationPosition> positions) {
        // This method and finishRoute both lock the service, so a stop cannot interleave with a
        // tick. Paused ticks return without moving position.
        if (!playing) {
            return;
        }
        // Example with three rows: ticks push rows 0, 1 and 2, and the fourth tick finds position
        // + 1 = 3 and ends the route. An empty list ends it on the first tick.
        if (position + 1 >= positions.size()) {
            finishRoute();
            return;
        }
        position++;
        LocationPosition next = positions.get(position);
        PreferencesUtils.setMockPosition(this, next.getLatitude(), next.getLongitude());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopTimer is also called here, covering destruction without finishRoute.
        stopTimer();
    }
}
