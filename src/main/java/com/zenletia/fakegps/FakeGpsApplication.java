/*
 * Sets up process-wide state when the app starts. It stores the settings' defaults, then
 * initializes the Rush ORM with LocationPosition as its only table class, so route rows can later
 * be saved and deleted.
 */
package com.zenletia.fakegps;

import android.app.Application;
import android.preference.PreferenceManager;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.android.RushAndroid;
import co.uk.rushorm.core.Rush;

import com.zenletia.fakegps.models.LocationPosition;

import java.util.ArrayList;
import java.util.List;

public class FakeGpsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The settings' defaults are stored before any screen or service reads them.
        PreferenceManager.setDefaultValues(this, R.xml.pref_settingss, false);

        AndroidInitializeConfig config = new AndroidInitializeConfig(getApplicationContext());
        List<Class<? extends Rush>> classes = new ArrayList<>();
        classes.add(LocationPosition.class);
        config.setClasses(classes);
        // This must run before any RushCore call, such as those in
        // LocationPosition.generatePointsTravel.
        RushAndroid.initialize(config);
    }
}
