/*
 * Shows the preference screen from pref_settingss and keeps numeric preferences' summaries in step
 * with their value plus a unit. It also opens the system developer settings, or a help dialog when
 * none can be resolved. The PREF_POKEMON_GO switch and its auto-update switch decide which related
 * preferences are enabled. With the switch on, the update-location-time preference is disabled and
 * auto-update is enabled, and the interval preference is enabled only when auto-update is also on.
 * refreshPoGoEnabled applies this once in onCreate from stored values and again on every change of
 * the switch.
 */
package com.zenletia.fakegps.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;

public class SettingsActivity extends AppCompatPreferenceActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    ///////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////
    public static void launch(Context c) {
        Intent i = new Intent(c, SettingsActivity.class);
        c.startActivity(i);
    }

    /**
     * Binds a preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static void bindPreferenceSummaryToValue(Preference preference, final String format) {
        // A new listener is built for each preference, capturing that preference's format string.
        Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                // Set the summary to the value's simple string representation.
                preference.setSummary(String.format(format, stringValue));
                // Returning true accepts the value, so the framework goes on to persist it.
                return true;
            }
        };

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Running the listener once with the stored string, or "" when unset, fills the summary as
        // soon as the screen opens. For example, a stored "500" with "%s [millis]" shows "500
        // [millis]".
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    protected void showEnableDeveloperOptionsHelp() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
        builderDialog.setTitle(R.string.developer_options_is_required)
                .setMessage(R.string.developer_options_steps)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        addPreferencesFromResource(R.xml.pref_settingss);

        Preference developerOptionsPref = findPreference("PREF_DEVELOPER_OPTIONS");

        developerOptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent devOptionsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);

                // A null result means no installed activity handles the developer-settings action,
                // so the dialog explains how to enable it instead.
                ComponentName cn = devOptionsIntent.resolveActivity(getPackageManager());
                if (cn == null) {
                    showEnableDeveloperOptionsHelp();
                } else {
                    startActivityForResult(devOptionsIntent, 12);
                }


                return true;
            }
        });

        Preference prefLPSlow = findPreference("PREF_SLOW_VELOCITY");
        bindPreferenceSummaryToValue(prefLPSlow, "%s");

        Preference prefLPNormal = findPreference("PREF_NORMAL_VELOCITY");
        bindPreferenceSummaryToValue(prefLPNormal, "%s");

        Preference prefLPFast = findPreference("PREF_FAST_VELOCITY");
        bindPreferenceSummaryToValue(prefLPFast, "%s");

        Preference prefAccuracyMin = findPreference(PreferencesUtils.PREF_MIN_ACCURACY);
        bindPreferenceSummaryToValue(prefAccuracyMin, "%s [mts]");

        Preference prefAccuracyMax = findPreference(PreferencesUtils.PREF_MAX_ACCURACY);
        bindPreferenceSummaryToValue(prefAccuracyMax, "%s [mts]");

        Preference prefAltitudeMin = findPreference(PreferencesUtils.PREF_MIN_ALTITUDE);
        bindPreferenceSummaryToValue(prefAltitudeMin, "%s [m.s.n.m]");

        Preference prefAltitudeMax = findPreference(PreferencesUtils.PREF_MAX_ALTITUDE);
        bindPreferenceSummaryToValue(prefAltitudeMax, "%s [m.s.n.m]");

        Preference prefUpdateLocation = findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME);
        bindPreferenceSummaryToValue(prefUpdateLocation, "%s [millis]");

        Preference prefPoGoInterval = findPreference("PREF_POKEMON_GO_INTERVAL");
        bindPreferenceSummaryToValue(prefPoGoInterval, "%s [sec]");

        Preference prefPoGoEnabled = findPreference("PREF_POKEMON_GO");
        prefPoGoEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "prefChange: " + newValue);

                // The preference delivers its new state as a Boolean, which the cast unboxes.
                boolean checked = (boolean) newValue;

                // Enablement is refreshed before the info dialog, and the dialog only appears when
                // the switch is turned on.
                refreshPoGoEnabled(checked);

                if(checked) {
                    showDialogPoGo();
                }

                return true;
            }
        });

        Preference prefPoGoAutoUpdate = findPreference("PREF_POKEMON_GO_AUTO_UPDATE");
        prefPoGoAutoUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "prefChange: " + newValue);

                boolean checked = (boolean) newValue;
                // The new value is passed in directly because it is not stored yet while this
                // listener runs. The PoGo flag itself is read from preferences.
                refreshPoGoAutoSetLocation(checked);

                return true;
            }
        });

        // Applies the stored switch state so enablement is correct when the screen opens.
        refreshPoGoEnabled(PreferencesUtils.getBoolean(this, "PREF_POKEMON_GO"));
    }

    private void showDialogPoGo() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
        builderDialog.setTitle(R.string.pokemon_go)
                .setView(R.layout.dialog_pogo)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void refreshPoGoEnabled(boolean enabled) {

        if (enabled) {
            findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).setEnabled(false);

            // The interval is enabled here unconditionally, but the refresh at the end of this
            // method can disable it again.
            findPreference("PREF_POKEMON_GO_INTERVAL").setEnabled(true);
            findPreference("PREF_POKEMON_GO_AUTO_UPDATE").setEnabled(true);
        } else {
            findPreference(PreferencesUtils.PREF_UPDATE_LOCATION_TIME).setEnabled(true);
            findPreference("PREF_POKEMON_GO_INTERVAL").setEnabled(false);
            findPreference("PREF_POKEMON_GO_AUTO_UPDATE").setEnabled(false);

        }

        // Stored explicitly because the framework saves the new value only after the change
        // listener returns. Without this, refreshPoGoAutoSetLocation would read the old state.
        PreferencesUtils.putBoolean(this, "PREF_POKEMON_GO", enabled);

        // Re-evaluates the interval against the stored auto-update flag. For example, with PoGo on
        // and auto-update off, the interval is first enabled and then disabled here.
        refreshPoGoAutoSetLocation(PreferencesUtils.getBoolean(this, "PREF_POKEMON_GO_AUTO_UPDATE"));
    }

    private void refreshPoGoAutoSetLocation(boolean enabled) {
        // Both conditions must hold. Auto-update alone does not enable the interval while PoGo is
        // off.
        if (enabled && PreferencesUtils.getBoolean(this, "PREF_POKEMON_GO")) {
            findPreference("PREF_POKEMON_GO_INTERVAL").setEnabled(true);
        } else {
            findPreference("PREF_POKEMON_GO_INTERVAL").setEnabled(false);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
