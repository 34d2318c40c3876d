/*
 * Pushes a chosen coordinate into the system location providers as test locations, and runs two
 * timers that keep doing so. mockLocation registers GPS and network test providers, builds one
 * Location whose accuracy and altitude are redrawn from preferences every few seconds, and sends
 * it to both providers; removeFakeProviders undoes the registration. startTimer starts a 250 ms
 * tick that hands the stored LocationPosition rows to the onTimeUpdate hook for subclasses, and a
 * second timer that re-mocks the position held in preferences at the configured interval;
 * stopTimer cancels both. The notification helpers build, show and cancel one ongoing notification
 * under a fixed id.
 */
package com.zenletia.fakegps.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.uk.rushorm.core.RushSearch;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.LocationUtils;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.models.LocationPosition;
import com.zenletia.fakegps.ui.MainActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseGpsService extends Service {

    private final static String TAG = "BaseGpsService";

    private TimerTask timerTask;
    private Timer timer;
    private final int NOTIFICATION_ID = 4343;
    /**
     * Tick of the onTimeUpdate timer, in milliseconds.
     */
    protected final int period = 250;
    protected int rangeDistance = 1;

    private Timer timerSetMock;
    private TimerTask timerTaskSetMock;

    /**
     * Time of the last accuracy and altitude redraw; getLocationFromProvider compares it with
     * timeToChangeAccuracy.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * Time of the last Pokemon-mode re-mock, so the auto-update interval is measured from it.
     */
    private long lastTimeForPokemon = System.currentTimeMillis();
    /**
     * Both start at 1, so the first calls reuse them until the interval passes; if either holds 0,
     * the next call redraws at once.
     */
    private float currentAccuracy = 1f;
    private float currentAltitude = 1f;
    private long timeToChangeAccuracy = 3000; // 3 sec



    /**
     * Returns early without the mock-location setting or a LocationManager. Otherwise it registers
     * both test providers on every call and sends one Location instance to GPS and then to
     * network. The coordinate is then saved as the last mock position, which ACTION_SET_LAST_FAKE
     * and the Pokemon-mode check read back.
     */
    protected void mockLocation(double latitude, double longitude) {
        if (!LocationUtils.isMockLocationEnabled(this)) {
            Log.e(TAG, "Settings mock application is not active");
            return;
        }

        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            Log.e(TAG, "LocationManager is null");
            return;
        }
        addTestProvider(lm, LocationManager.GPS_PROVIDER);
        addTestProvider(lm, LocationManager.NETWORK_PROVIDER);

        // The provider name only seeds the Location; both providers receive this same instance.
        final Location loc = getLocationFromProvider(LocationManager.GPS_PROVIDER, latitude, longitude);

        Log.d(TAG, "Mock: " + latitude+", "+ longitude +" Alt: "+ loc.getAltitude() +" spped:"+loc.getSpeed());
        setTestProviderLocation(lm, LocationManager.GPS_PROVIDER, loc);
        setTestProviderLocation(lm, LocationManager.NETWORK_PROVIDER, loc);

        PreferencesUtils.setLastMockPosition(this, latitude, longitude);

    }

    /**
     * Registers a test provider only when the system already has a provider of that name. The
     * flags declare altitude, speed and bearing support with low power and fine accuracy, using
     * ProviderProperties constants from API 31 and Criteria constants before that. Any exception
     * is printed and ignored.
     */
    private void addTestProvider(LocationManager locationManager, String providerName) {
        try {
            if (locationManager.getProvider(providerName) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    locationManager.addTestProvider(providerName, false, false, false, false, true, true, true, ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE);
                } else {
                    locationManager.addTestProvider(providerName, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                }
                locationManager.setTestProviderEnabled(providerName, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh Location: copying an empty Location leaves zero speed and altitude, then
     * coordinates, wall-clock time and elapsed-realtime nanos are set. Accuracy and altitude come
     * from cached values that are redrawn from preferences at most every timeToChangeAccuracy ms.
     * For example, with calls 1000 ms and 3200 ms after a redraw, the first reuses the cached pair
     * and the second draws a new one.
     */
    private Location getLocationFromProvider(String provider, double latitude, double longitude) {
        Location providerLocation = new Location(provider);
        Location ourLocation = new Location(providerLocation);

        ourLocation.setLatitude(latitude);
        ourLocation.setLongitude(longitude);
        ourLocation.setAltitude(providerLocation.getAltitude());

        ourLocation.setTime(System.currentTimeMillis());

        // setTestProviderLocation needs a complete Location, so time, elapsed-realtime nanos and
        // accuracy are all set before it is sent.
        ourLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        if (currentAccuracy == 0 || currentAltitude == 0) {
            lastTime = System.currentTimeMillis();
            currentAccuracy = PreferencesUtils.getRandomAccuracy(this);
            currentAltitude = PreferencesUtils.getRandomAltitude(this);
            Log.d(TAG, "change accuracy after " + timeToChangeAccuracy / 1000 + " seconds to " + currentAccuracy);
        } else if (System.currentTimeMillis() - lastTime >= timeToChangeAccuracy) {
            lastTime = System.currentTimeMillis();
            currentAccuracy = PreferencesUtils.getRandomAccuracy(this);
            currentAltitude = PreferencesUtils.getRandomAltitude(this);
            Log.d(TAG, "change accuracy after " + timeToChangeAccuracy / 1000 + " seconds to " + currentAccuracy);
        }

        ourLocation.setAccuracy(currentAccuracy);
        ourLocation.setAltitude(currentAltitude);
        ourLocation.setTime(System.currentTimeMillis());
        // Vertical accuracy of 50 m (API 26 and up) and a speed of 5 m/s are fixed for every
        // mocked fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ourLocation.setVerticalAccuracyMeters(50);
        }
        ourLocation.setSpeed(5);
        return ourLocation;
    }

    /**
     * Stamps the target provider on the shared Location before sending, so after both calls it
     * carries the network name. A failure is printed and swallowed, so the other provider still
     * gets its update.
     */
    private void setTestProviderLocation(LocationManager locationManager, String provider, Location location) {
        try {
            location.setProvider(provider);
            locationManager.setTestProviderLocation(provider, location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started service only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Remove fake location
     */
    protected void removeFakeProviders() {
        // Clears and removes both test providers; mockLocation adds them again on its next call.
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            Log.e(TAG, "LocationManager is null");
            return;
        }
        removeFakeLocationFromProvider(lm, LocationManager.GPS_PROVIDER);
        removeFakeLocationFromProvider(lm, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Clears the test location before removing the provider. Exceptions are printed and ignored.
     */
    private void removeFakeLocationFromProvider(LocationManager locationManager, String providerName) {
        try {
            if (locationManager.getProvider(providerName) != null) {
                Log.i(TAG, "Remove fake Provider: " + providerName);
                locationManager.clearTestProviderLocation(providerName);
                locationManager.removeTestProvider(providerName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ongoing notification, whose tap opens MainActivity through an immutable
     * PendingIntent. The empty channel id is replaced in showNotification on API 26 and up.
     */
    protected NotificationCompat.Builder getNotificationBuilder() {
        Intent stubIntent = new Intent(this, MainActivity.class);
        PendingIntent mapsPendingIntent = PendingIntent.getActivity(
                this,
                0,
                stubIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, "")
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setVibrate(new long[] { 0, 100 })
                .setContentIntent(mapsPendingIntent)
                .setOngoing(true);
    }

    /**
     * On API 26 and up, channel "1" is created before each post, because there a notification
     * needs a channel; creating an existing channel again has no effect. Posting under the fixed
     * NOTIFICATION_ID replaces any earlier notification, and hideNotification cancels that same
     * id.
     */
    protected void showNotification(NotificationCompat.Builder builder) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "1";
                String channelName = "default";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            Log.e(TAG, "System cant notification manager");
        }
    }

    protected void hideNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        } else {
            Log.e(TAG, "System cant notification manager");
        }
    }

    /**
     * Loads all LocationPosition rows once, so rows saved later are seen only on the next start.
     * Pair each call with stopTimer, because a second call overwrites the timer fields.
     */
    protected void startTimer() {
        List<LocationPosition> positions = new RushSearch().find(LocationPosition.class);
        //initialize the TimerTask's job
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                onTimeUpdate(positions);
            }
        };
        // Runs onTimeUpdate at once and then every 250 ms on the timer's own background thread.
        timer.schedule(timerTask, 0, period);


        // Set Last Position
        timerSetMock = new Timer();
        timerTaskSetMock = new TimerTask() {
            @Override
            public void run() {
                double selectedLatitude = PreferencesUtils.getDouble(BaseGpsService.this, PreferencesUtils.PREF_MOCK_LATITUDE);
                double selectedLongitude  = PreferencesUtils.getDouble(BaseGpsService.this, PreferencesUtils.PREF_MOCK_LONGITUDE);
                LatLng lastMockPosition = PreferencesUtils.getLastMockPosition(BaseGpsService.this);
                // In Pokemon mode, the providers are reset and re-mocked only when the selected
                // point differs from the last mocked one, or when auto update is on and
                // PREF_POKEMON_GO_INTERVAL seconds have passed. With an interval of 30, an
                // unchanged point is re-mocked once the gap reaches 30000 ms. Because && binds
                // tighter than ||, the time test applies only to the auto-update case. Outside
                // Pokemon mode, every run re-mocks.
                if (PreferencesUtils.getBoolean(BaseGpsService.this, "PREF_POKEMON_GO")) {
                    if (lastMockPosition.latitude != selectedLatitude || lastMockPosition.longitude != selectedLongitude
                            || PreferencesUtils.getBoolean(BaseGpsService.this, "PREF_POKEMON_GO_AUTO_UPDATE")
                            && (System.currentTimeMillis() - lastTimeForPokemon >= PreferencesUtils.getIntegerValue(BaseGpsService.this, "PREF_POKEMON_GO_INTERVAL") * 1000)
                    ) {
                        Log.d(TAG, "setFakePokemon after: " + (System.currentTimeMillis() - lastTimeForPokemon));
                        removeFakeProviders();
                        mockLocation(selectedLatitude, selectedLongitude);
                        lastTimeForPokemon = System.currentTimeMillis();
                    }
                } else {
                    mockLocation(selectedLatitude, selectedLongitude);
                }
            }
        };
        // Re-mock period in ms from preferences, raised to at least 10, because Timer.schedule
        // rejects a period of zero or less.
        int interval = PreferencesUtils.getIntegerValue(this, PreferencesUtils.PREF_UPDATE_LOCATION_TIME);
        if (interval < 10) {
            interval = 10;
        }
        timerSetMock.schedule(timerTaskSetMock, 0, interval);
    }

    /**
     * Cancels and nulls both timers and both tasks, so repeated calls, or a call before
     * startTimer, do nothing further.
     */
    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timerSetMock != null) {
            timerSetMock.cancel();
            timerSetMock = null;
        }

        if (timerTaskSetMock != null) {
            timerTaskSetMock.cancel();
            timerTaskSetMock = null;
        }
    }

    /**
     * Hook run on each tick with the rows loaded at start; it is empty here, and subclasses use it
     * to move the position.
     */
    protected void onTimeUpdate(List<LocationPosition> positions) {}

}
