/*
 * Shows a car's recorded route on a Google map in one of three modes, built from JSON route data
 * in the launching intent's "data" extra. The modes are a static history path, a live view that
 * extends the path with points from "liveroute" broadcasts, and a simulator that replays the path
 * by animating a car marker. onCreate only wires the zoom and map-type controls; drawing starts in
 * onMapReady once the map exists. mMarkers, mRoutes and mLines hold the drawn path, while
 * mCurrentMarker is the moving car that animatedCar steps through a list of points, one animation
 * per point. Info windows read the Route stored as each marker's tag and fetch a street address
 * when tapped.
 */
package ir.selmeria.carcontrol;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import ir.selmeria.carcontrol.viewModels.Route;
import ir.selmeria.carcontrol.viewModels.RouteData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Kept as the Context for the Geocoder, which is created inside an anonymous listener where
     * this refers to the listener.
     */
    private Activity self;
    private GoogleMap mMap;
    /**
     * Path markers in arrival order; the last entry is the newest point, which live updates
     * compare against and connect from.
     */
    private List<Marker> mMarkers = new ArrayList<>();
    private List<Polyline> mLines = new ArrayList<>();
    private Marker mCurrentMarker;
    /**
     * Routes already drawn, keyed by route ID, so a live broadcast that repeats a point does not
     * add it twice.
     */
    private HashMap<Integer, Route> mRoutes = new HashMap<>();
    /**
     * Live mode only: counts 25 seconds since the last update and is restarted by each broadcast.
     */
    private CountDownTimer mCountdown;
    /**
     * Zoom chosen for the first camera move: 17 for live, 14 for history.
     */
    private int mZoom;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread; mMap is assigned there, and the button
        // listeners below use it directly.
        mapFragment.getMapAsync(this);
        self = this;
        findViewById(R.id.maps_zoomin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        findViewById(R.id.maps_zoomout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        RadioButton maps_hybrid = (RadioButton) findViewById(R.id.maps_hybrid);
        RadioButton maps_road = (RadioButton) findViewById(R.id.maps_road);
        maps_hybrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both radio buttons report changes, including the one being unchecked, so only
                // the newly checked one sets the map type.
                if(isChecked) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });
        maps_road.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // the receiver is only registered once the map is ready
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        // Runs broadcast('mapDispose') in the page loaded in MainActivity's static WebView so the
        // page learns the map screen has closed.
        MainActivity.mWebview.loadUrl("javascript:broadcast('mapDispose')");
        super.onDestroy();
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        final View no_connect_layout = findViewById(R.id.google_map_car_no_internet_layout);
        final View car_status_layout = findViewById(R.id.google_map_car_status_layout);
        final View timer_layout = findViewById(R.id.google_map_timer_layout);
        mMap = googleMap;
        // Caps zoom, so repeated zoom-in presses stop at level 18.
        mMap.setMaxZoomPreference(18);

        // Handles live updates; it reads mMarkers, mCurrentMarker and mCountdown, which
        // onMapReady's live branch fills, so it expects the screen to have been opened in live
        // mode with at least one route.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's "data" extra has the same RouteData JSON shape as the launching
                // intent's.
                RouteData routeData = new Gson().fromJson(intent.getStringExtra("data"), RouteData.class);
                Marker lastMarker = mMarkers.get(mMarkers.size() - 1);
                // Re-applies the icon derived from the newest marker's own route before new points
                // are appended after it.
                lastMarker.setIcon(mapIconToUrl((Route) lastMarker.getTag()));
                List<Marker> newMarkers = new ArrayList<>();
                for (Route route: routeData.routes){
                    // A point is added only if its ID is new and it lies at a different spot from
                    // the current newest marker; last is re-read after each addition, so a car
                    // reporting several IDs at one spot gets one marker. mRoutes records a route
                    // only when it gets a marker, so a skipped ID is checked again on the next
                    // broadcast.
                    if(!mRoutes.containsKey(route.ID)){
                        LatLng latLng = new LatLng(route.Lat, route.Long);
                        // The camera is pointed at each incoming point in turn; each call
                        // supersedes the one before, so it ends on the last new point.
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        Marker last = mMarkers.get(mMarkers.size() - 1);
                        LatLng lastPosition = last.getPosition();
                        if(latLng.latitude != lastPosition.latitude || latLng.longitude != lastPosition.longitude) {
                            Marker m = mMap.addMarker(new MarkerOptions().position(latLng).icon(mapIconToUrl(route)));
                            m.setTag(route);
                            mMarkers.add(m);
                            newMarkers.add(m);
                            mRoutes.put(route.ID, route);
                        }
                    }
                }
                if(newMarkers.size() > 0){
                    // With new points, all existing lines are replaced by a single polyline
                    // through every marker, oldest to newest.
                    for (Polyline polyline: mLines)
                        polyline.remove();
                    mLines.clear();
                    PolylineOptions linesPolylineOptions = new PolylineOptions();
                    // positions gets only the new markers, so the car animates over just the fresh
                    // stretch.
                    List<LatLng> positions = new ArrayList<>();
                    for (Marker m: mMarkers){
                        linesPolylineOptions.add(m.getPosition());
                    }
                    for (Marker m: newMarkers){
                        positions.add(m.getPosition());
                    }
                    mLines.add(mMap.addPolyline(linesPolylineOptions.color(Color.BLUE).width(3)));
                    Marker m = newMarkers.get(newMarkers.size() - 1);
                    Route route = (Route) m.getTag();
                    // The car icon asset is picked by heading and ignition, e.g. angle 90 with
                    // IsOn true gives a90caron.png; the tag is updated so its info window shows
                    // the newest route.
                    mCurrentMarker.setIcon(BitmapDescriptorFactory.fromAsset("pages/styles/images/map/a" + route.angle + (route.IsOn ? "caron" : "caroff") + ".png"));
                    mCurrentMarker.setTag(route);
                    // Duration 0 lets animatedCar choose 500 ms per leg while more than one point
                    // is left and 1000 ms for the last; the camera follows every frame, and
                    // positions is emptied as the legs finish.
                    animatedCar(positions, new Runnable2() {
                        @Override
                        public void run(LatLng position) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
                        }
                    }, 0);
                    mCurrentMarker.showInfoWindow();
                }
                // Any broadcast, even one with no new points, hides the status panel and restarts
                // the 25 second countdown.
                car_status_layout.setVisibility(View.GONE);
                mCountdown.cancel();
                mCountdown.start();
            }
        };
        // Only senders holding the app's C2D_MESSAGE permission can deliver "liveroute"; the
        // receiver is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, new IntentFilter("liveroute"), Manifest.permission.C2D_MESSAGE, null);
        // Read once here and captured by the info window adapter below for the car and driver
        // names.
        RouteData routeData = new Gson().fromJson(getIntent().getStringExtra("data"), RouteData.class);

        // One inflated view is refilled by getInfoContents for whichever marker opens, as the map
        // shows one info window at a time.
        final View infoWindowView = getLayoutInflater().inflate(R.layout.maps_info_window, null);

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Geocoding happens once per route: after the address is stored on the tag, later
                // clicks return early. The first result's admin area, optional locality and
                // feature name are joined by dashes, e.g. admin area A, no locality and feature F
                // give "A-F". Any failure, including an empty result list, lands in the catch and
                // is logged.
                try {
                    Route route = (Route) marker.getTag();
                    if (route.Address != null)
                        return;
                    Geocoder myLocation = new Geocoder(self, new Locale("fa", "IR"));
                    Address myAddress = myLocation.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1).get(0);
                    StringBuilder address = new StringBuilder();
                    address.append(myAddress.getAdminArea())
                            .append("-")
                            .append(myAddress.getLocality() == null ? "" : myAddress.getLocality() + "-")
                            .append(myAddress.getFeatureName());
                    route.Address = address.toString();
                    // Re-showing the window makes the adapter redraw it with the new address.
                    marker.showInfoWindow();
                }catch (Exception e){
                    Log.e("error", e.getMessage());
                }
            }
        });
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the map's default frame and asks getInfoContents for
                // the inside.
                return null;
            }
            @Override
            public View getInfoContents(Marker marker) {
                Route route = (Route) marker.getTag();
                // Untagged markers, such as the simulator's car, fall back to the map's default
                // window contents.
                if(route == null)
                    return null;
                TextView title = (TextView) infoWindowView.findViewById(R.id.maps_info_window_title);
                TextView speed = (TextView) infoWindowView.findViewById(R.id.maps_info_window_speed);
                TextView status = (TextView) infoWindowView.findViewById(R.id.maps_info_window_status);
                TextView address = (TextView) infoWindowView.findViewById(R.id.maps_info_window_address);
                TextView car = (TextView) infoWindowView.findViewById(R.id.maps_info_window_car);

                // Until the address is fetched, the address line shows a fixed prompt; tapping the
                // window fills it in.
                address.setText(route.Address != null ? route.Address : "نمایش");
                title.setText("تاریخ :" + route.GpsDate);
                // Car and driver come from the launching intent's data, not from the route, so
                // they are the same for every marker.
                car.setText(routeData.car.carName + " (" + routeData.car.driverName + ")");
                speed.setText("سرعت :" + route.Speed + " کیلومتر بر ساعت");
                status.setText(route.IsOn ? "خودرو روشن است" : "خودرو خاموش است");
                return infoWindowView;
            }
        });
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setIndoorEnabled(true);
        mMap.setBuildingsEnabled(true);
        // History and live modes draw every route as a marker joined to the previous one by its
        // own blue segment; this needs at least one route, since the camera step reads from
        // mMarkers.
        if(!routeData.simulator) {

            for (Route route : routeData.routes) {
                LatLng latLng = new LatLng(route.Lat, route.Long);
                mRoutes.put(route.ID, route);
                if (mMarkers.size() > 0 && !routeData.simulator) {
                    mLines.add(mMap.addPolyline(new PolylineOptions()
                            .add(mMarkers.get(mMarkers.size() - 1).getPosition(), latLng)
                            .width(3)
                            .color(Color.BLUE)));
                }
                Marker m = mMap.addMarker(new MarkerOptions().position(latLng).icon(mapIconToUrl(route)));
                m.setTag(route);
                mMarkers.add(m);
            }

            // Live mode centres on the newest point at zoom 17; history centres on the middle
            // marker at zoom 14, e.g. index 3 of 7 markers (7 / 2 in integer division).
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    mMarkers.get(routeData.isLive ? mMarkers.size() - 1 : mMarkers.size() / 2).getPosition(),
                    mZoom = routeData.isLive ? 17  :  14));
        }
        // In live mode the first marker gets the start icon and a separate car marker is placed on
        // the newest point; this is the marker animatedCar later moves.
        if(routeData.isLive) {
            Marker start = mMarkers.get(0);
            start.setIcon(BitmapDescriptorFactory.fromAsset("pages/styles/images/map/astart.png"));
            Marker lastMarker = mMarkers.get(mMarkers.size() - 1);
            Route route = (Route) lastMarker.getTag();
            mCurrentMarker = mMap.addMarker(new MarkerOptions().position(lastMarker.getPosition())
                    .icon(BitmapDescriptorFactory.fromAsset("pages/styles/images/map/a" + route.angle + (route.IsOn ? "caron" : "caroff") + ".png")));
            mCurrentMarker.setTag(route);
            mCurrentMarker.showInfoWindow();

            final TextView timer = (TextView) findViewById(R.id.google_map_timer);
            // Ticks once a second for 25 seconds; if it runs out before the next broadcast, the
            // timer is hidden and the car status panel shown.
            mCountdown = new CountDownTimer(25000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    no_connect_layout.setVisibility(View.GONE);
                    timer_layout.setVisibility(View.VISIBLE);
                    // Whole seconds left, truncated, e.g. 24600 ms shows 24.
                    timer.setText(String.valueOf((millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    timer_layout.setVisibility(View.GONE);
                    car_status_layout.setVisibility(View.VISIBLE);
                }
            };
            mCountdown.start();
        }else if(routeData.simulator){
            startSimulation(routeData);
        }
    }
    /**
     * Replays the routes by moving a car marker from point to point and drawing the trail behind
     * it frame by frame; it returns at once when there are no routes. The car starts on the first
     * point with the angle-0, ignition-on icon and the camera zooms to 17. The first leg runs from
     * the first point to itself, so visible motion begins after it.
     */
    void startSimulation(RouteData routeData){
        List<LatLng> positions = new ArrayList<>();
        List<Route> routes = routeData.routes;
        final List<LatLng> simulatorPositions = new ArrayList<>();
        for (Route r: routes)
            positions.add(new LatLng(r.Lat, r.Long));
        if (positions.isEmpty())
            return;
        mCurrentMarker = mMap.addMarker(new MarkerOptions().position(positions.get(0))
                .icon(BitmapDescriptorFactory.fromAsset("pages/styles/images/map/a" + "0caron" + ".png")));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 17));
        mCurrentMarker.showInfoWindow();
        // Seeded with the start so the first frame's segment has an origin.
        simulatorPositions.add(positions.get(0));
        if(positions.size() > 0) {
            mCurrentMarker.showInfoWindow();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sleep runs off the main thread, so the map shows the car at the
                        // start for three seconds before the replay begins on the UI thread.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animatedCar(positions, new Runnable2() {
                                @Override
                                public void run(LatLng latLng) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                    // Each frame adds a short segment from the previous frame's
                                    // position to the current one, so the trail is made of many
                                    // small lines that together follow the car.
                                    mLines.add(mMap.addPolyline(new PolylineOptions()
                                            .add(simulatorPositions.get(simulatorPositions.size() - 1), latLng)
                                            .width(3)
                                            .color(Color.BLUE)));
                                    simulatorPositions.add(latLng);
                                }
                            }, 2000);
                        }
                    });
                }
            }).start();
        }
    }
    /**
     * Maps the server's picture name (Picture, or Photo when Picture is null) to a bundled asset
     * under pages/styles/images/map. Heading names like "45.png" become "b45.png", and spelling
     * variants share one asset, e.g. "Pause.png" and "Puse.png" both give "puse.png".
     */
    BitmapDescriptor mapIconToUrl(Route r) {
        String result = "";
        String icon = r.Picture == null ? r.Photo : r.Picture;
        switch (icon) {
            case "0.png":
                result = "b0.png";
                break;
            case "45.png":
                result = "b45.png";
                break;
            case "90.png":
                result = "b90.png";
                break;
            case "135.png":
                result = "b135.png";
                break;
            case "180.png":
                result = "b180.png";
                break;
            case "225.png":
                result = "b225.png";
                break;
            case "270.png":
                result = "b270.png";
                break;
            case "315.png":
                result = "b315.png";
                break;
            case "End.png":
            case "aEnd-1.png":
                result = "aend.png";
                break;
            case "aStart-1.png":
            case "Start.png":
            case "Start-1.png":
                result = "astart.png";
                break;
            case "Off-mini.png":
            case "Off.png":
                result = "off.png";
                break;
            case "Pause.png":
            case "Puse.png":
                result = "puse.png";
                break;
        }
        return BitmapDescriptorFactory.fromAsset("pages/styles/images/map/" + result);
    }
    /**
     * Interpolates latitude and longitude separately along a straight line, e.g. fraction 0.5 from
     * (10, 50) to (12, 54) gives (11, 52); ValueAnimator uses it to produce the marker's position
     * on each frame.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            return new LatLng(
                    startValue.latitude + (endValue.latitude - startValue.latitude) * fraction,
                    startValue.longitude + (endValue.longitude - startValue.longitude) * fraction);
        }
    }
    /**
     * Callback that receives the car marker's position on every animation frame.
     */
    interface Runnable2{
        void run(LatLng data);
    }
    /**
     * Moves mCurrentMarker to points.get(0) with a decelerating animation, then removes that point
     * and calls itself for the next, so the list is consumed leg by leg and must be mutable and
     * non-empty. Each leg starts from wherever the marker currently is.
     */
    public void animatedCar(final List<LatLng> points, final Runnable2 running, final int duration) {
        ValueAnimator markerAnimator = ValueAnimator.ofObject(new LatLngEvaluator(), mCurrentMarker.getPosition(), points.get(0));
        // A nonzero duration applies to every leg; zero means 500 ms while more than one point
        // remains and 1000 ms for the final one, e.g. three points take 500, 500 and 1000 ms.
        markerAnimator.setDuration(duration == 0 ? (points.size() > 1 ? 500 : 1000) : duration);
        markerAnimator.setInterpolator(new DecelerateInterpolator());
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMarker.setPosition((LatLng) animation.getAnimatedValue());
                if(running != null)
                    running.run(mCurrentMarker.getPosition());
            }
        });
        markerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The head is removed only when its leg ends; the chain stops once the list is
                // empty.
                points.remove(0);
                if(points.size() > 0)
                    animatedCar(points, running, duration);

            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        markerAnimator.start();
    }
}
