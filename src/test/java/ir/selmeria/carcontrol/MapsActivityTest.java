/*
 * Opens MapsActivity the way the page does, through MainActivity's bridge, then checks what it
 * draws from the route JSON. That covers markers with asset icons, blue polylines between points,
 * camera target and zoom, the info window, live updates sent as a "liveroute" broadcast, a timed
 * simulation, address lookup on tap, and the dispose call made to the page on close. point and
 * route build the JSON, and open returns the map once it is ready. The tests then read its
 * markers, polylines, cameraTarget, cameraZoom, mapType and infoWindow fields directly.
 * ShadowFaGeocoder replaces Geocoder's lookup with one fixed address.
 */
package ir.selmeria.carcontrol;

import static ir.selmeria.carcontrol.MainActivityTest.app;
import static ir.selmeria.carcontrol.MainActivityTest.idle;
import static ir.selmeria.carcontrol.MainActivityTest.launch;
import static ir.selmeria.carcontrol.MainActivityTest.lastUrl;
import static ir.selmeria.carcontrol.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * The asset folder of the map icons; icon() strips it off to leave just the file name.
     */
    static final String PREFIX = "pages/styles/images/map/";
    /**
     * The car object placed at the head of each route. Its names come back on the info window's
     * car line as name, then driver in parentheses.
     */
    static final String CAR = "\"car\":{\"carName\":\"Pride\",\"driverName\":\"Reza\"}";

    /** Geocoder that knows one address, for the locale it is made with (see robolectric.properties). */
    @Implements(Geocoder.class)
    public static class ShadowFaGeocoder {
        /**
         * Kept from the constructor so each address is built with it. The admin area therefore
         * shows the locale, for example "Tehran fa_IR".
         */
        private Locale mLocale;

        @Implementation
        protected void __constructor__(android.content.Context context, Locale locale) {
            mLocale = locale;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(mLocale);
            address.setAdminArea("Tehran " + mLocale);
            address.setLocality("Tajrish");
            address.setFeatureName("12");
            return Collections.singletonList(address);
        }
    }

    /**
     * Builds one route point. The icon text is inserted raw, so a test can pass "Picture", "Photo"
     * or both. The id becomes the last digit of GpsDate, which keeps the date well formed only for
     * ids 1 to 9. The Address field is left out when address is null.
     */
    static String point(int id, double lat, double lng, String icon, int angle, boolean on, String address) {
        return "{\"ID\":" + id + ",\"Lat\":" + lat + ",\"Long\":" + lng + ",\"Speed\":40,\"angle\":" + angle
                + ",\"IsOn\":" + on + "," + icon + ",\"GpsDate\":\"1403/01/0" + id + "\""
                + (address == null ? "" : ",\"Address\":\"" + address + "\"") + "}";
    }

    /**
     * The two flags choose history, live or simulation mode. With no points, the routes array is
     * empty.
     */
    static String route(boolean live, boolean simulator, String... points) {
        return "{" + CAR + ",\"isLive\":" + live + ",\"simulator\":" + simulator + ",\"routes\":["
                + String.join(",", points) + "]}";
    }

    /**
     * Kept so tests can reach the open activity and destroy it. Each call to open replaces it.
     */
    ActivityController<MapsActivity> controller;

    /** Opens the map as the page does, and returns the map once it is ready. */
    GoogleMap open(String routeData) throws Exception {
        // The map is opened through the page bridge, and later tells that page when it closes, so
        // a MainActivity must be running first.
        MainActivity main = launch(null).get();
        app().startActivity("MapsActivity", routeData);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the intent MainActivity recorded, so the map gets the same "data" extra the
        // page sent.
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        idle();
        // Holder for the map delivered to the callback. It stays null if idle never runs the
        // callback.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    static String icon(Marker marker) throws Exception {
        // Opening the asset throws if no such file exists, so each icon name is also checked
        // against the assets.
        String asset = marker.getIcon().asset;
        RuntimeEnvironment.getApplication().getAssets().open(asset).close();
        return asset.substring(PREFIX.length());
    }

    static String text(View view, int id) {
        // Reads the text of the TextView with the given id inside the given view, such as an info
        // window.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void historyRoute() throws Exception {
        // The expected icon names cover three cases. "Start.png" as Picture gives astart.png,
        // "90.png" as Photo gives b90.png, and a point with both Picture "Off.png" and Photo
        // "0.png" gives off.png.
        GoogleMap map = open(route(false, false,
                point(1, 35.70, 51.40, "\"Picture\":\"Start.png\"", 0, true, null),
                point(2, 35.71, 51.41, "\"Photo\":\"90.png\"", 90, true, null),
                point(3, 35.72, 51.42, "\"Picture\":\"Off.png\",\"Photo\":\"0.png\"", 0, false, null)));

        assertEquals(3, map.markers.size());
        assertEquals("astart.png", icon(map.markers.get(0)));
        assertEquals("b90.png", icon(map.markers.get(1)));
        assertEquals("off.png", icon(map.markers.get(2)));
        // Three points give two polylines, one for each pair of neighbours.
        assertEquals(2, map.polylines.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(Color.BLUE, map.polylines.get(i).getColor());
            // assertSame checks that each line ends at the very LatLng object of the next marker,
            // not at an equal copy.
            assertSame(map.markers.get(i + 1).getPosition(), map.polylines.get(i).getPoints().get(1));
        }
        // The camera targets the second point, at zoom 14.
        assertSame(map.markers.get(1).getPosition(), map.cameraTarget);
        assertEquals(14, map.cameraZoom, 0);

        // Each zoom button moves the zoom by one step.
        controller.get().findViewById(R.id.maps_zoomin).performClick();
        assertEquals(15, map.cameraZoom, 0);
        controller.get().findViewById(R.id.maps_zoomout).performClick();
        assertEquals(14, map.cameraZoom, 0);
        controller.get().findViewById(R.id.maps_hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        controller.get().findViewById(R.id.maps_road).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
    }

    @Test
    public void liveRouteFollowsTheCar() throws Exception {
        String first = point(1, 35.70, 51.40, "\"Picture\":\"Start.png\"", 0, true, null);
        // In live mode, the two points get their own markers, and a third marker stands for the
        // car.
        GoogleMap map = open(route(true, false, first,
                point(2, 35.71, 51.41, "\"Picture\":\"45.png\"", 45, true, null)));
        MapsActivity activity = controller.get();

        assertEquals(3, map.markers.size());
        assertEquals("astart.png", icon(map.markers.get(0)));
        Marker car = map.markers.get(2);
        // The car sits on the last point's LatLng object.
        assertSame(map.markers.get(1).getPosition(), car.getPosition());
        // The car icon name combines the angle of 45 with the on state; compare a180caroff.png
        // once the car is off.
        assertEquals("a45caron.png", icon(car));
        // The info window opens on the car.
        assertSame(car, map.infoWindowMarker);
        assertEquals("تاریخ :1403/01/02", text(map.infoWindow, R.id.maps_info_window_title));
        assertEquals("سرعت :40 کیلومتر بر ساعت", text(map.infoWindow, R.id.maps_info_window_speed));
        assertEquals("خودرو روشن است", text(map.infoWindow, R.id.maps_info_window_status));
        // With no Address in the point, the address line shows a fixed label until it is tapped.
        assertEquals("نمایش", text(map.infoWindow, R.id.maps_info_window_address));
        assertEquals("Pride (Reza)", text(map.infoWindow, R.id.maps_info_window_car));

        // After 5.5 s of looper time the countdown reads 19. After 21 s more it has run out, the
        // car status layout shows and the timer is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("19", text(activity.getWindow().getDecorView(), R.id.google_map_timer));
        View status = activity.findViewById(R.id.google_map_car_status_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.google_map_timer_layout).getVisibility());

        // a new point and one already on the map
        activity.sendBroadcast(new Intent("liveroute").putExtra("data", route(true, false, first,
                point(3, 35.72, 51.42, "\"Picture\":\"180.png\"", 180, false, null))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Only the new point adds a marker; the repeated first point adds none, so 3 + 1 = 4.
        assertEquals(4, map.markers.size());
        Marker added = map.markers.get(3);
        assertEquals("b180.png", icon(added));
        // After the update there is one polyline of three points, ending at the new marker.
        assertEquals(1, map.polylines.size());
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertSame(added.getPosition(), map.polylines.get(0).getPoints().get(2));
        // The car moves to the new point, compared by value because it is not the same object.
        assertEquals(added.getPosition().latitude, car.getPosition().latitude, 1e-9);
        assertEquals(added.getPosition().longitude, car.getPosition().longitude, 1e-9);
        assertEquals("a180caroff.png", icon(car));
        assertEquals("خودرو خاموش است", text(map.infoWindow, R.id.maps_info_window_status));
        // A new point hides the status layout and shows the timer again.
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.google_map_timer_layout).getVisibility());
    }

    @Test
    public void simulationRunsTheCarAlongThePoints() throws Exception {
        GoogleMap map = open(route(false, true,
                point(1, 35.70, 51.40, "\"Picture\":\"Start.png\"", 0, true, null),
                point(2, 35.71, 51.41, "\"Picture\":\"45.png\"", 45, true, null),
                point(3, 35.72, 51.43, "\"Picture\":\"End.png\"", 45, true, null)));
        // In simulation mode the only marker at first is the car, at zoom 17, with no lines drawn.
        Marker car = map.markers.get(0);
        assertEquals("a0caron.png", icon(car));
        assertEquals(17, map.cameraZoom, 0);
        assertTrue(map.polylines.isEmpty());

        // the simulation starts after 3 s of real time
        runUntil(() -> !map.polylines.isEmpty());
        // The start waits on real time, so runUntil is used. Once the first line appears, 10 s of
        // looper time carry the car to the last point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(35.72, car.getPosition().latitude, 1e-9);
        assertEquals(51.43, car.getPosition().longitude, 1e-9);
        Polyline last = map.polylines.get(map.polylines.size() - 1);
        // The last line ends at the car's own position object, and the camera follows the car.
        assertSame(car.getPosition(), last.getPoints().get(1));
        assertSame(car.getPosition(), map.cameraTarget);

        // a simulation with no points shows an empty map
        assertTrue(open(route(false, true)).markers.isEmpty());
    }

    @Test
    public void infoWindowTapLooksTheAddressUp() throws Exception {
        GoogleMap map = open(route(false, false,
                point(1, 35.70, 51.40, "\"Picture\":\"Start.png\"", 0, true, null),
                point(2, 35.71, 51.41, "\"Picture\":\"End.png\"", 0, false, "Vanak")));

        // The second point has an Address, so the tap shows it directly.
        map.markers.get(1).showInfoWindow();
        map.clickInfoWindow();
        assertEquals("Vanak", text(map.infoWindow, R.id.maps_info_window_address));

        // The first point has no Address, so the label stays until the tap calls the geocoder.
        map.markers.get(0).showInfoWindow();
        assertEquals("نمایش", text(map.infoWindow, R.id.maps_info_window_address));
        map.clickInfoWindow();
        // The lookup joins admin area, locality and feature name with "-". The admin area carries
        // the locale the activity passed to Geocoder.
        assertEquals("Tehran fa_IR-Tajrish-12", text(map.infoWindow, R.id.maps_info_window_address));
    }

    @Test
    public void closingTellsThePage() throws Exception {
        open(route(false, false, point(1, 35.70, 51.40, "\"Picture\":\"Start.png\"", 0, true, null)));
        // The activity listens for "liveroute" while it is open.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("liveroute")));

        // Destroying the activity removes the receiver and sends mapDispose to the page.
        controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("liveroute")));
        assertEquals("javascript:broadcast('mapDispose')", lastUrl());

        // closed before the map is ready
        MainActivity.mWebview.loadUrl("about:blank");
        // Created and destroyed without ever reaching resume, so the map is never ready; dispose
        // is still sent.
        Robolectric.buildActivity(MapsActivity.class, controller.getIntent()).create().destroy();
        assertEquals("javascript:broadcast('mapDispose')", lastUrl());
    }
}
