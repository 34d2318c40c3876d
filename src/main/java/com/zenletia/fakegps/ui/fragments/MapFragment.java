/*
 * Shows a Google map on which the user picks a route, either two points routed through a
 * directions request or a chain of tapped points, or a start point for the joystick. It then
 * drives the mock GPS service through play, pause and stop. State is shared through markerPoints,
 * the map's click listener and stored preferences: last service status, finish flag, velocity and
 * last typed location. The service reports its state back by broadcast, and GpsServiceReceiver
 * turns that into button and icon changes. onMapReady sets mMap, and the route, joystick and
 * camera actions return early until it exists.
 */
package com.zenletia.fakegps.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.uk.rushorm.core.RushSearch;

import com.zenletia.fakegps.R;
import com.zenletia.fakegps.instrumentation.ImageUtils;
import com.zenletia.fakegps.instrumentation.LocationUtils;
import com.zenletia.fakegps.instrumentation.PreferencesUtils;
import com.zenletia.fakegps.models.LocationPosition;
import com.zenletia.fakegps.services.JoystickService;
import com.zenletia.fakegps.services.MockGpsService;
import com.zenletia.fakegps.ui.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;

import java.util.LinkedList;
import java.util.List;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener {

    private static final String TAG = "MapFragment";

    /**
     * Request code passed to startActivityForResult for the overlay settings screen;
     * onActivityResult matches on it to resume the joystick start.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Bundle key under which newInstance stores the searched location and onCreate reads it back.
     */
    private static final String ARG_SEARCH_LOCATION = "ARG_SEARCH_LOCATION";

    private GoogleMap mMap;
    private FloatingActionButton fabAction;
    private View vStop, vGenerateRoute, vCustomRoute, vJoystick;
    private TextView tvMessage;
    private ImageView vSlow, vMedium, vFast;
    /**
     * Route points in map order. They are filled by taps, reloaded from stored LocationPosition
     * rows in onMapReady, or replaced by a decoded directions polyline. togglePlayPause refuses to
     * run while the list is empty.
     */
    private List<LatLng> markerPoints = new LinkedList<>();
    /**
     * Searched location from the arguments or gotoSearchedLocation; onMapReady only logs whether
     * it is set and does not move the camera to it.
     */
    private LatLng resultLatLng;
    /**
     * One receiver instance, so the register in onStart and the unregister in onStop act on the
     * same object.
     */
    private final GpsServiceReceiver gpsServiceReceiver = new GpsServiceReceiver();

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is started. A grant only refreshes the service notification.
     */
    private final ActivityResultLauncher<String> requestNotificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                Log.d(TAG, "NotificationPermission: " + isGranted);
                if (isGranted) {
                    MockGpsService.updateNotification(requireContext());
                }
            });

    /**
     * The callback ignores which permissions were granted; attemptEnableMyLocation checks
     * permissions itself and returns if they are missing.
     */
    private final ActivityResultLauncher<String[]> requestLocationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                Log.d(TAG, "requestLocationPermission: " + result);
                attemptEnableMyLocation();
            });

    private final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "android.permission.ACCESS_MOCK_LOCATION"};

    /**
     * Factory that keeps the searched location in the fragment arguments, so onCreate can restore
     * it when the system recreates the fragment.
     */
    public static MapFragment newInstance(LatLng resultLatLng) {
        MapFragment fragment = new MapFragment();
        Bundle arg = new Bundle();
        arg.putParcelable(ARG_SEARCH_LOCATION, resultLatLng);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resultLatLng = getArguments().getParcelable(ARG_SEARCH_LOCATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and context are inherited fields, set here before the super call and used by
        // every handler below.
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        context = rootView.getContext();
        super.onCreateView(inflater, container, savedInstanceState);

        vGenerateRoute = rootView.findViewById(R.id.vGenerateRoute);
        vCustomRoute = rootView.findViewById(R.id.vCustomRoute);
        vStop = rootView.findViewById(R.id.vStop);
        vJoystick = rootView.findViewById(R.id.vJoystick);
        fabAction = rootView.findViewById(R.id.fabAction);
        tvMessage = rootView.findViewById(R.id.tvMessage);
        vSlow = rootView.findViewById(R.id.vSlow);
        vMedium = rootView.findViewById(R.id.vMedium);
        vFast = rootView.findViewById(R.id.vFast);

        rootView.findViewById(R.id.ivSelectLocation).setOnClickListener(this);
        vSlow.setOnClickListener(this);
        vMedium.setOnClickListener(this);
        vFast.setOnClickListener(this);
        fabAction.setOnClickListener(this);
        vGenerateRoute.setOnClickListener(this);
        vCustomRoute.setOnClickListener(this);
        vJoystick.setOnClickListener(this);
        vStop.setOnClickListener(this);

        // The layout must contain a SupportMapFragment child with id map, or the cast yields null
        // and getMapAsync throws. The map arrives later through onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // On first creation mMap is still null here, so this call does nothing. The permission
        // callback runs it again after the user answers.
        attemptEnableMyLocation();
        // Asks for location permissions every time the view is created; already granted
        // permissions are returned without a prompt.
        requestLocationPermission.launch(LOCATION_PERMISSIONS);
        MockGpsService.launch(context);

        // Restores the saved speed by simulating a click, which updates the highlight and saves
        // the same value again. A stored value that matches no case leaves every speed button
        // unhighlighted.
        switch (PreferencesUtils.getString(context, PreferencesUtils.PREF_VELOCITY_SELECTED)) {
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

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDrawer(R.id.nav_home);
        }

        // Service broadcasts use an action built from the package name, so only this app's action
        // string is matched.
        if (getActivity() != null)
            getActivity().registerReceiver(gpsServiceReceiver, new IntentFilter(getActivity().getPackageName() + ".ACTION_CHANGE_GPS_MOCK"));

        // A finish flag stored while the receiver was unregistered is applied here. stop() writes
        // the flag back to false, so the reset happens once.
        if (PreferencesUtils.getBoolean(context, PreferencesUtils.PREF_SERVICE_GPS_FINISH)) {
            stop();
        }

        // A paused service restores the running layout with the play icon, so the user can resume
        // or stop.
        if (PreferencesUtils.getLastState(context) == MockGpsService.ACTION_PAUSE) {
            fabAction.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            toggleButtons(true);
        }

        // Turns the my-location layer back on after returning with a permission that was granted
        // while the fragment was stopped.
        if (LocationUtils.hasLocationPermissions(context) && mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering mirrors onStart, so broadcasts sent while stopped are missed; the finish
        // flag check in onStart covers that gap.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(gpsServiceReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady(), " + (resultLatLng == null ? "null" : "result"));
        mMap = googleMap;
        // Fixed fallback coordinates, used when there is no permission or the GPS provider has no
        // last fix.
        LatLng myLocation = new LatLng(40.783041, -73.965140);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && locationManager != null) {
            // Only the GPS provider is asked, and it returns null when it has no fix yet, so the
            // fallback stays in place.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null)
                myLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }

        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // Checked again because setMyLocationEnabled throws a SecurityException without either
        // location permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // Reloads the stored route: markers on the first and last point and a polyline through all
        // of them. markerPoints is refilled so play works after a restart without choosing a route
        // again.
        List<LocationPosition> list = new RushSearch().find(LocationPosition.class);
        if (list.size() > 0) {
            markerPoints.clear();
            for (LocationPosition location : list) {
                markerPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude())));
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(list.get(list.size() - 1).getLatitude(), list.get(list.size() - 1).getLongitude())));
            mMap.addPolyline(new PolylineOptions().addAll(markerPoints));
        }

        // The camera centres on the device or fallback location, not on the stored route.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
    }

    /**
     * The location is stored even when the map is not ready, but the camera and marker are applied
     * only with a live map.
     */
    public void gotoSearchedLocation(LatLng resultLatLng) {
        this.resultLatLng = resultLatLng;
        if (mMap == null) {
            Log.e(TAG, " cant go to search location because the map is null");
            return;
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(resultLatLng, 15));
        mMap.addMarker(new MarkerOptions()
                .position(resultLatLng)
                .title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_city)));
    }

    /**
     * Routed mode needs a ready map and mock location enabled in the system; otherwise it shows
     * help and returns. The chosen mode button gets a translucent black background, alpha 0x33,
     * and the others become fully transparent.
     */
    public void generateRoute() {
        Log.d(TAG, "generateRoute()");

        if (mMap == null) {
            Log.d(TAG, "mMap is null");
            return;
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp();
            return;
        }

        tvMessage.setText(R.string.select_initial_and_last_point);
        tvMessage.setVisibility(View.VISIBLE);

        vGenerateRoute.setBackgroundColor(Color.parseColor("#33000000"));
        vCustomRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vJoystick.setBackgroundColor(Color.parseColor("#00000000"));

        markerPoints.clear();
        mMap.clear();
        // Tap A gives one point and a marker. Tap B makes two points, removes the listener and
        // sends A and B to getDirections. The map and list are then cleared, and
        // onDirectionsResult draws the route. The LatLng objects are passed before the clear, so
        // clearing the list does not affect the request.
        mMap.setOnMapClickListener(latLng -> {
            mMap.addMarker(new MarkerOptions().position(latLng)
                    .title("Marker in Sydney"));

            markerPoints.add(latLng);

            // Checks, whether start and end points have been selected
            if (markerPoints.size() >= 2) {
                mMap.setOnMapClickListener(null);
                // Request directions between the two selected points
                getDirections(markerPoints.get(0), markerPoints.get(1));
                mMap.clear();
                markerPoints.clear();
            }
        });
    }

    /**
     * Custom mode keeps the tap listener active. Each tap appends a point and redraws every marker
     * plus one polyline: three taps give three markers and two segments. Taps stop only when
     * another mode or toggleButtons replaces the listener.
     */
    public void generateCustomRoute() {
        Log.d(TAG, "generateCustomRoute()");

        if (mMap == null) {
            Log.d(TAG, "mMap is null");
            return;
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp();
            return;
        }

        tvMessage.setText(R.string.select_custom_points);
        tvMessage.setVisibility(View.VISIBLE);

        vGenerateRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vCustomRoute.setBackgroundColor(Color.parseColor("#33000000"));
        vJoystick.setBackgroundColor(Color.parseColor("#00000000"));

        markerPoints.clear();
        mMap.clear();
        mMap.setOnMapClickListener(latLng -> {
            mMap.clear();
            markerPoints.add(latLng);
            for (LatLng iterableLatLng : markerPoints) {
                mMap.addMarker(new MarkerOptions().position(iterableLatLng));
                Log.d(TAG, "Mock: " + iterableLatLng);
            }
            mMap.addPolyline(new PolylineOptions().addAll(markerPoints));
        });
    }

    /**
     * Joystick mode takes exactly one tap. The listener removes itself, marks the point, saves it
     * as the joystick start and starts the joystick behind the overlay permission check.
     * markerPoints is left as it was.
     */
    public void selectInitialPointToJoystick() {
        if (mMap == null) {
            Log.d(TAG, "mMap is null");
            return;
        }

        if (!LocationUtils.isMockLocationEnabled(context)) {
            showMockLocationHelp();
            return;
        }

        tvMessage.setText(R.string.select_initial_point);
        tvMessage.setVisibility(View.VISIBLE);

        vGenerateRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vCustomRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vJoystick.setBackgroundColor(Color.parseColor("#33000000"));

        mMap.clear();

        mMap.setOnMapClickListener(latLng -> {
            Log.d(TAG, "Initial Point to joystick Selected");
            mMap.setOnMapClickListener(null);
            mMap.addMarker(new MarkerOptions().position(latLng));
            PreferencesUtils.setPointJoystick(context, latLng.latitude, latLng.longitude);
            startJoystickWithRequestOverlayPermission();
        });
    }

    /**
     * Only the first route is used. Its overview polyline is decoded into a new list that replaces
     * markerPoints. With no routes, markerPoints stays empty, since generateRoute cleared it, and
     * play shows the select-route toast.
     */
    @Override
    public void onDirectionsResult(DirectionsResult directionsResult) {
        super.onDirectionsResult(directionsResult);

        if (directionsResult.routes.length <= 0) {
            Toast.makeText(context, R.string.not_route_available, Toast.LENGTH_LONG).show();
            return;
        }

        markerPoints = PolyUtil.decode(directionsResult.routes[0].overviewPolyline.getEncodedPath());
        mMap.addPolyline(new PolylineOptions().addAll(markerPoints));
        // Start and end markers and the interstitial appear only when the decoded path has at
        // least one point.
        if (this.markerPoints.size() > 0) {
            mMap.addMarker(new MarkerOptions().position(this.markerPoints.get(0)));
            mMap.addMarker(new MarkerOptions().position(this.markerPoints.get(this.markerPoints.size() - 1)));
            showInterstitial();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vGenerateRoute:
                generateRoute();
                break;
            case R.id.vCustomRoute:
                generateCustomRoute();
                break;
            // Only asks both services to stop; the screen is reset later, when their stop
            // broadcasts reach the receiver and call stop().
            case R.id.vStop:
                MockGpsService.stop(context);
                JoystickService.stop(context);
                break;
            case R.id.vJoystick:
                selectInitialPointToJoystick();
                break;
            case R.id.fabAction:
                togglePlayPause();
                break;
            // Each speed case highlights exactly one of the three views and saves its key, which
            // onCreateView reads to restore the choice.
            case R.id.vSlow:
                setActiveView(vSlow, true);
                setActiveView(vMedium, false);
                setActiveView(vFast, false);
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_SLOW_VELOCITY");
                break;
            case R.id.vMedium:
                setActiveView(vSlow, false);
                setActiveView(vMedium, true);
                setActiveView(vFast, false);
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_NORMAL_VELOCITY");
                break;
            case R.id.vFast:
                setActiveView(vSlow, false);
                setActiveView(vMedium, false);
                setActiveView(vFast, true);
                PreferencesUtils.putString(context, PreferencesUtils.PREF_VELOCITY_SELECTED, "PREF_FAST_VELOCITY");
                break;
            case R.id.ivSelectLocation:
                // The positive button gets no listener at build time, because the dialog would
                // dismiss on every press. The replacement listener set after show() keeps it open
                // on bad input.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.set_location)
                        .setView(R.layout.dialog_set_location)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, null).create();
                dialog.show();
                // The custom view's EditText can be looked up only after show() has inflated it.
                EditText etGoToLocation = dialog.findViewById(R.id.etGoToLocation);
                etGoToLocation.append(PreferencesUtils.getString(context, PreferencesUtils.PREF_LAST_GOTO_LOCATION));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String strLocation = etGoToLocation.getText().toString();
                    // The text must contain a comma and be longer than three characters, so "1,2"
                    // is rejected and "1.5,2" is parsed. "12,3x" fails to parse, and "12,," splits
                    // to a single element so latlng[1] throws. Both land in the catch and show the
                    // same toast.
                    if (strLocation.isEmpty() || strLocation.length() <= 3 || !strLocation.contains(",")) {
                        Toast.makeText(context, R.string.please_enter_a_valid_location, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            String[] latlng = strLocation.split(",");
                            // Double.parseDouble trims surrounding spaces, so "40.1, -73.2" parses
                            // to 40.1 and -73.2.
                            double latitude = Double.parseDouble(latlng[0]);
                            double longitude = Double.parseDouble(latlng[1]);
                            if (mMap != null) {
                                // Only adds a marker and moves the camera; the route and the mock
                                // position are not changed.
                                mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getBitmapFromResource(context, R.drawable.marker_2))));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                            }
                            dialog.dismiss();
                            // The text is saved only after a successful parse, so the next dialog
                            // is prefilled with the last valid entry.
                            PreferencesUtils.putString(context, PreferencesUtils.PREF_LAST_GOTO_LOCATION, strLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.please_enter_a_valid_location, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }

    private void setActiveView(ImageView iv, boolean selected) {
        if (selected) {
            iv.setBackgroundResource(R.drawable.circle_bottom_selected);
            iv.setColorFilter(getResources().getColor(R.color.bottom_velocity_selected_background));
        } else {
            iv.setBackgroundResource(R.drawable.circle_bottom);
            iv.setColorFilter(getResources().getColor(R.color.black));
        }
    }

    /**
     * With points and status ACTION_STOP: travel points are generated, notification permission is
     * checked on API 33+, and play is sent. With status ACTION_PLAY: pause is sent. With any other
     * status, for example paused, play resumes the points already stored.
     */
    public void togglePlayPause() {
        Log.d(TAG, "togglePlayPause()");

        if (markerPoints.size() == 0) {
            Toast.makeText(context, R.string.please_select_or_generate_a_route, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Last STATE: " + PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS));

        // ACTION_PLAY: the service is playing, ACTION_STOP: the route still has to be generated
        if (PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS) == MockGpsService.ACTION_PLAY) {
            MockGpsService.pause(context);
        } else {
            // Travel points are rebuilt from markerPoints only when the stored status is
            // ACTION_STOP. Any other status that is not ACTION_PLAY calls play with the points
            // already stored.
            if (PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS) == MockGpsService.ACTION_STOP) {
                LocationPosition.generatePointsTravel(context, markerPoints);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    checkNotificationPermission();
            }
            MockGpsService.play(context);
        }

        // toggleButtons reads the stored status right away; the service's own broadcast later sets
        // the icon again.
        toggleButtons(true);
    }

    /**
     * Full reset to idle, used by the receiver's stop cases and by onStart when the finish flag is
     * set.
     */
    public void stop() {
        markerPoints.clear();
        // The button is shown again because a joystick start hides it.
        fabAction.setVisibility(View.VISIBLE);

        if (mMap != null) {
            mMap.clear();
        }
        fabAction.setImageResource(R.drawable.ic_play_arrow_black_24dp);

        toggleButtons(false);

        vGenerateRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vCustomRoute.setBackgroundColor(Color.parseColor("#00000000"));
        vJoystick.setBackgroundColor(Color.parseColor("#00000000"));
        PreferencesUtils.putBoolean(context, PreferencesUtils.PREF_SERVICE_GPS_FINISH, false);
    }

    /**
     * Switches between the running layout, with only stop and play/pause, and the idle layout,
     * with the three mode buttons.
     */
    private void toggleButtons(boolean running) {
        if (running) {
            vGenerateRoute.setVisibility(View.GONE);
            vCustomRoute.setVisibility(View.GONE);
            vJoystick.setVisibility(View.GONE);
            vStop.setVisibility(View.VISIBLE);
            // The icon comes from the stored service status, not from the caller. When the status
            // is not ACTION_PLAY, map taps are turned off so the route cannot be changed while the
            // service holds it.
            if (PreferencesUtils.getInt(context, PreferencesUtils.PREF_LAST_SERVICE_STATUS) == MockGpsService.ACTION_PLAY) {
                fabAction.setImageResource(R.drawable.ic_pause_black_24dp);
            } else {
                fabAction.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                if (mMap != null) {
                    mMap.setOnMapClickListener(null);
                }
            }
        } else {
            // The idle layout shows the mode buttons with no highlight, hides stop and shows the
            // play icon.
            vGenerateRoute.setVisibility(View.VISIBLE);
            vCustomRoute.setVisibility(View.VISIBLE);
            vJoystick.setVisibility(View.VISIBLE);
            vStop.setVisibility(View.GONE);
            fabAction.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            vGenerateRoute.setBackgroundColor(Color.parseColor("#00000000"));
            vCustomRoute.setBackgroundColor(Color.parseColor("#00000000"));
            vJoystick.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    public void startJoystickWithRequestOverlayPermission() {
        // On API 23 and later without overlay permission, the system settings screen opens and the
        // joystick starts from onActivityResult. Below API 23 it starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        } else {
            JoystickService.start(context);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");

        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            // The settings screen returns no grant result, so the permission is checked again. A
            // denial clears the map and restores the idle layout.
            if (LocationUtils.canDrawOverlays(context)) {
                JoystickService.start(context);
            } else {
                Toast.makeText(context, "Draw over other app permission not available. Closing the application", Toast.LENGTH_SHORT).show();
                mMap.clear();
                toggleButtons(false);
            }
        }
    }

    /**
     * Needs both location permission and a ready map. If the map layer already has a fix, the idle
     * layout is restored, the fix is saved as the mock position and the camera centres on it.
     */
    @SuppressLint("MissingPermission")
    private void attemptEnableMyLocation() {
        if (LocationUtils.hasLocationPermissions(context)) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                Location myLocation = mMap.getMyLocation();
                if (myLocation != null) {
                    toggleButtons(false);
                    PreferencesUtils.setMockPosition(context, myLocation.getLatitude(), myLocation.getLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),
                            myLocation.getLongitude()), 15));
                }
            }
        }
    }

    /**
     * Granted: nothing to do. Earlier denial with a rationale: a toast only, with no second
     * prompt. Otherwise the system dialog is launched and its callback refreshes the notification.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private void checkNotificationPermission() {
        Log.d(TAG, "checkNotificationPermission()");

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Already have permission");
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            Toast.makeText(requireContext(), R.string.please_enable_notification_permissions, Toast.LENGTH_SHORT).show();
        } else {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Inner non-static class, because it updates this fragment's views and calls its methods. It
     * receives broadcasts only between onStart and onStop.
     */
    class GpsServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra yields 0, which is handled as whatever case matches 0,
            // or ignored.
            int action = intent.getIntExtra(MockGpsService.ARG_ACTION, 0);
            Log.d(TAG, "onReceive(): " + action);
            // State codes broadcast by the mock GPS service
            switch (action) {
                case MockGpsService.ACTION_PLAY:
                    fabAction.setImageResource(R.drawable.ic_pause_black_24dp);
                    toggleButtons(true);
                    break;
                case MockGpsService.ACTION_PAUSE:
                    fabAction.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    toggleButtons(true);
                    break;
                // A route stop and a joystick stop both reset the screen through stop(). Play and
                // pause differ only in the icon.
                case MockGpsService.ACTION_STOP:
                    stop();
                    break;
                case JoystickService.ACTION_STOP_JOYSTICK:
                    stop();
                    break;
                // Joystick start hides the play/pause button, shows the running layout and sends
                // the task to the background so the overlay joystick is used over other apps.
                case JoystickService.ACTION_START_JOYSTICK:
                    fabAction.setVisibility(View.GONE);
                    toggleButtons(true);
                    getActivity().moveTaskToBack(true);
                    showInterstitial();
                    break;
            }
        }
    }

}
