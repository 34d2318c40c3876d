/*
 * Runs the app under Robolectric the way the system would. start() turns started Intents into
 * activity controllers on its own back stack, and startService() does the same for services.
 * settle() keeps idling the main looper and handing on new Intents, self-stopped services and
 * finishing activities until a round changes nothing. step() maps one text command to a user
 * action and always ends with settle(). screen() renders windows, preferences, map, ads, toasts,
 * notifications, last locations and Intents meant for other apps as text. One DirectionsServer is
 * shared by every instance in the JVM.
 */
package com.zenletia.fakegps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.zenletia.fakegps.instrumentation.GeolocationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.DirectionsServer;

/**
 * Plays Android's part under Robolectric: starts the activities and services that the app asks
 * for, keeps the back stack, and shows what a user would see. The Directions stand-in server runs
 * beside it on 127.0.0.1.
 */
@SuppressWarnings("deprecation")
public class Host {
    /**
     * Created by the first Host in the JVM and reused afterwards; only the network step replaces
     * it.
     */
    private static DirectionsServer directionsServer;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack with the top activity at the head, so peek and pop act on the top and iteration
     * runs from top to bottom.
     */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One controller per service class, so a second start of the same class reaches the existing
     * instance.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps' screens (settings, chooser), the last one first. */
    public final Deque<Intent> external = new ArrayDeque<>();
    /**
     * The toast already reported, so screen() prints each toast only once.
     */
    private Toast lastToast;
    /**
     * The value of InterstitialAd.shownCount at the last screen() call, used to notice ads shown
     * since then.
     */
    private int interstitials;

    public Host() throws Exception {
        // Locked on the class because the server field is static and shared between instances.
        synchronized (Host.class) {
            if (directionsServer == null) {
                directionsServer = new DirectionsServer(0);
                // Set before launch() can start any activity, so the app already sees the property
                // when it first runs.
                System.setProperty(GeolocationHelper.PROPERTY_DIRECTIONS_URL, directionsServer.getUrl());
            }
        }
    }

    public Host launch() {
        // LaunchTest shows the launcher Intent opening the splash; settle() then hands on whatever
        // that screen starts.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    public Activity top() {
        // Throws on an empty stack, which is why the callers below check stack.isEmpty() first.
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> type;
        // An Intent with no component, or naming a class that is not on this classpath, is treated
        // as another app's screen and is only recorded.
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            external.push(intent);
            return;
        }
        // With CLEAR_TOP, any matching activity in the stack is reused and everything above it is
        // destroyed. Without the flag, only an activity already on top is reused. In both cases
        // the reused activity gets onNewIntent instead of a second instance being created.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (ActivityController<? extends Activity> c : stack) {
            // Example: with the stack Main then Settings, a CLEAR_TOP Intent for Main pops
            // Settings and calls Main's onNewIntent, while the same Intent without the flag builds
            // a second Main.
            if (c.get().getClass() == type && (clearTop || c == stack.peek())) {
                while (stack.peek() != c) {
                    // Each activity above the target is taken through pause, stop and destroy, in
                    // that order.
                    stack.pop().pause().stop().destroy();
                }
                c.newIntent(intent);
                return;
            }
        }
        // The old top is paused before the new activity is set up and stopped only afterwards,
        // following the system's lifecycle order; setup() creates, starts and resumes the new one.
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) previous.pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (previous != null) previous.stop();
    }

    /** Ends the running services, as the system does when the app's process goes. */
    public void close() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Runs the main looper and hands over what the app asked for, until nothing is left. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            // Idling first runs the posted work, which may start activities or services or call
            // finish().
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            // getNextStartedActivity removes each Intent as it returns it, so every Intent is
            // handled once.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; changed = true) start(i);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) startService(i);
            // Iterates over a copy of the keys so that entries can be removed inside the loop.
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                // A service that called stopSelf is destroyed here, as the system would do.
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    services.remove(type).destroy();
                    changed = true;
                }
            }
            // Iterates over a copy because finishing activities are removed from the stack inside
            // the loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (!c.get().isFinishing()) continue;
                boolean wasTop = c == stack.peek();
                stack.remove(c);
                // Only the top activity was resumed, so only it needs a pause before stop and
                // destroy.
                if (wasTop) c.pause();
                c.stop().destroy();
                // The activity that is now uncovered was stopped when it was covered, so it goes
                // through restart and resume.
                if (wasTop && !stack.isEmpty()) stack.peek().restart().resume();
                changed = true;
            }
            // Returns after the first round that changes nothing; the 50-round cap stops an app
            // that keeps starting things from hanging the test.
            if (!changed) return;
        }
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(type);
            // create runs only the first time a class is seen; later starts deliver their Intent
            // to the same instance.
            if (c == null) services.put(type, c = Robolectric.buildService(type, intent).create());
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException | NullPointerException e) {
            external.push(intent);
        }
    }

    /** Lets real time pass: the app's timers run on their own threads, its handlers on the looper. */
    public void waitMillis(long millis) {
        // Uses the wall clock because the app's timers run on their own threads in real time; the
        // looper's clock is moved forward by the same amount.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Works in steps of at most 100 ms so that looper work and settle() run between them.
            // For example, waitMillis(250) sleeps 100, then 100, then about 50.
            long step = Math.min(100, end - System.currentTimeMillis());
            try {
                // Clamped at 0 because the clock can pass the end between the loop check and this
                // line.
                Thread.sleep(Math.max(step, 0));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Moves the looper's clock forward so that delayed handler posts due within this step
            // run.
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    public Dialog dialog() {
        // The latest dialog is returned even after it has been dismissed, so one that is not
        // showing counts as no dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        // The order of the roots sets the lookup order in view(): dialog first, then overlays,
        // then the activity.
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only views with the overlay window type are taken, which leaves out the activity's
            // own window; that window is added last.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) roots.add(v);
        }
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The shown view with this id name, in a dialog, an overlay or the activity, in that order. */
    public View view(String idName) {
        int id = id(idName);
        for (View root : windows()) {
            View v = root.findViewById(id);
            // isShown skips views that are gone or sit under a hidden parent, so an id used in
            // more than one window resolves to the copy the user sees.
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view " + idName + " on screen");
    }

    /** The id of a name, android's for "android:name". */
    public int id(String name) {
        boolean android = name.startsWith("android:");
        // For "android:message" this looks up "message" in the android package; any other name is
        // looked up in the app's package.
        return app.getResources().getIdentifier(name.substring(android ? 8 : 0), "id", android ? "android" : app.getPackageName());
    }

    public GoogleMap map() {
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                // Looks only one level down, into each fragment's child fragments, for the map
                // fragment.
                if (child instanceof SupportMapFragment) ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
            }
        }
        // Idling runs the getMapAsync callbacks; if no map fragment was found, the result stays
        // null.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public void touch(View v, int action, float x, float y) {
        // Down time and event time are the same, so each event is sent with no earlier history.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs one step a user takes; see the README for the words. */
    public void step(String line) {
        // Splits off only the first word, and the rest, spaces included, becomes the argument. For
        // example, "type etNote a b" gives "type" and "etNote a b".
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "wait": waitMillis(Long.parseLong(arg)); break;
            case "click": view(arg).performClick(); break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                ((EditText) view(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "submit": {
                androidx.appcompat.widget.SearchView s = (androidx.appcompat.widget.SearchView) view("searchView");
                // Passing true submits the query, as the keyboard's search key would.
                s.setQuery(arg, true);
                break;
            }
            // The coordinates are pixels inside the map view; a down followed by an up at the same
            // point makes a tap.
            case "tap": {
                String[] a = arg.split("\\s+");
                View mapView = ((FragmentActivity) top()).findViewById(R.id.map);
                touch(mapView, MotionEvent.ACTION_DOWN, Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                touch(mapView, MotionEvent.ACTION_UP, Float.parseFloat(a[0]), Float.parseFloat(a[1]));
                break;
            }
            case "press": {
                String[] a = arg.split("\\s+");
                View pad = view(a[0]);
                // The two numbers are fractions of the pad's width and height. For example, 0.5
                // and 0 touch the top middle, which AnalogPad reports as 90 degrees, with power 1
                // on a square pad.
                touch(pad, MotionEvent.ACTION_DOWN, Float.parseFloat(a[1]) * pad.getWidth(), Float.parseFloat(a[2]) * pad.getHeight());
                break;
            }
            // Sends only ACTION_UP, at the corner; AnalogPad reports power 0 on release wherever
            // the touch is.
            case "release": touch(view(arg), MotionEvent.ACTION_UP, 0, 0); break;
            case "launch": launch(); break;
            // Calls the listener directly instead of swiping, so the top activity itself must
            // implement OnRefreshListener.
            case "refresh": ((SwipeRefreshLayout.OnRefreshListener) top()).onRefresh(); break;
            case "pref": {
                String[] a = arg.split("\\s+", 2);
                Preference p = ((PreferenceActivity) top()).findPreference(a[0]);
                // A key alone clicks the preference. A key with a value is first offered to the
                // change listener and stored only if the listener accepts it, which is how the
                // framework applies an edit.
                if (a.length == 1) {
                    p.getOnPreferenceClickListener().onPreferenceClick(p);
                } else if (p instanceof EditTextPreference && p.getOnPreferenceChangeListener().onPreferenceChange(p, a[1])) {
                    ((EditTextPreference) p).setText(a[1]);
                } else if (p instanceof TwoStatePreference && p.getOnPreferenceChangeListener().onPreferenceChange(p, Boolean.valueOf(a[1]))) {
                    ((TwoStatePreference) p).setChecked(Boolean.parseBoolean(a[1]));
                }
                break;
            }
            case "drawer": ((DrawerLayout) top().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false); break;
            case "menu": {
                int id = id(arg);
                NavigationView nav = top().findViewById(R.id.nav_view);
                // Items in the drawer's NavigationView run through its menu; any other id falls
                // back to the activity's options menu.
                if (nav != null && nav.getMenu().findItem(id) != null) nav.getMenu().performIdentifierAction(id, 0);
                else shadowOf(top()).clickMenuItem(id);
                break;
            }
            case "button": {
                // Any word other than ok presses the negative button.
                int which = arg.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                ((AlertDialog) dialog()).getButton(which).performClick();
                break;
            }
            case "back":
                // A showing dialog is cancelled first, as the system back key does.
                if (dialog() != null) dialog().cancel();
                else top().onBackPressed();
                break;
            case "mock":
                // Anything other than on sets MODE_ERRORED for this app's uid.
                shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                        android.os.Process.myUid(), app.getPackageName(), arg.equals("on") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                break;
            case "network": {
                // Off stops the Directions server; on starts it again at the same address.
                int port = java.net.URI.create(directionsServer.getUrl()).getPort();
                directionsServer.stop();
                try {
                    // Any argument other than on leaves the server stopped.
                    if (arg.equals("on")) directionsServer = new DirectionsServer(port);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            }
            case "overlay": org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(arg.equals("on")); break;
            case "permissions": {
                // Answers the last permission request for all of its permissions at once. Granting
                // also records the grant in the application shadow, so later permission checks
                // agree with the result.
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    if (arg.equals("grant")) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    results[i] = arg.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "return": {
                ShadowActivity.IntentForResult asked = shadowOf(top()).getNextStartedActivityForResult();
                // Always answers the last activity started for a result with RESULT_CANCELED and
                // no data, as when the user backs out of it.
                shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    /** What the screen shows now: the activity on top, its texts, dialogs, overlays, the map. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (!stack.isEmpty()) out.append("== ").append(top().getClass().getSimpleName()).append(" \"").append(top().getTitle()).append("\"\n");
        for (View root : windows()) {
            // Every window except the activity's own is marked with a separator line.
            if (stack.isEmpty() || root != top().getWindow().getDecorView()) out.append("-- window\n");
            texts(root, out);
        }
        if (!stack.isEmpty() && top() instanceof PreferenceActivity) {
            PreferenceScreen prefs = ((PreferenceActivity) top()).getPreferenceScreen();
            for (int i = 0; i < prefs.getPreferenceCount(); i++) {
                Preference p = prefs.getPreference(i);
                // Reads only one level, the direct children of each top-level group. A child
                // without a summary is cast to TwoStatePreference and prints its checked state.
                for (int j = 0; p instanceof PreferenceGroup && j < ((PreferenceGroup) p).getPreferenceCount(); j++) {
                    Preference item = ((PreferenceGroup) p).getPreference(j);
                    out.append("  [setting] ").append(item.getTitle()).append(": ").append(item.getSummary() != null ? item.getSummary()
                            : String.valueOf(((TwoStatePreference) item).isChecked())).append(item.isEnabled() ? "" : " (disabled)").append('\n');
                }
            }
        }
        // map() is called before printing so that a map that is not ready yet prints no line.
        if (!stack.isEmpty() && top() instanceof FragmentActivity && top().findViewById(R.id.map) != null && map() != null) {
            GoogleMap m = map();
            out.append("  [map] camera ").append(m.getCameraTarget()).append(", ").append(m.getMarkers().size())
                    .append(" markers, ").append(m.getPolylines().size()).append(" lines\n");
        }
        // Prints one line per call, however many ads were shown since the last call.
        if (InterstitialAd.shownCount != interstitials) out.append("  [interstitial ad shown and closed]\n");
        interstitials = InterstitialAd.shownCount;
        Toast toast = ShadowToast.getLatestToast();
        // The same toast object as last time means there is nothing new to report.
        if (toast != null && toast != lastToast) out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        lastToast = toast;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("  [notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // The provider is checked first so that a last location is asked for only when the
            // LocationManager has that provider.
            Location l = lm.getProvider(provider) == null ? null : lm.getLastKnownLocation(provider);
            // Locale.US keeps the decimal point a dot whatever the default locale is.
            if (l != null) out.append(String.format(java.util.Locale.US, "  [%s] %.6f,%.6f accuracy %.1f altitude %.1f%n",
                    provider, l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getAltitude()));
        }
        for (Intent i : external) out.append("  [asked another app] ").append(i.getAction()).append('\n');
        // Cleared so that each Intent meant for another app is reported only once.
        external.clear();
        return out.toString();
    }

    private void texts(View v, StringBuilder out) {
        // A hidden view and all of its children are skipped.
        if (!v.isShown()) return;
        // Empty text views print nothing, and line breaks are flattened so each view stays on one
        // line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(v instanceof EditText ? "[field] " : "").append(((TextView) v).getText().toString().replace("\n", " ")).append('\n');
        } else if (v instanceof ProgressBar) {
            out.append("  [progress]\n");
        } else if (v instanceof ImageView && v.getId() != View.NO_ID) {
            // Prints the view's id name and then the drawable's resource name, which is 0 when the
            // drawable did not come from a resource. A background whose name ends in _selected
            // adds ", selected", as in RouteTest's "[vSlow: ic_speed_slow, selected]".
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            out.append("  [").append(app.getResources().getResourceEntryName(v.getId()));
            out.append(res > 0 ? ": " + app.getResources().getResourceEntryName(res) : "");
            int bg = v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
            out.append(bg > 0 && app.getResources().getResourceEntryName(bg).endsWith("_selected") ? ", selected" : "").append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
