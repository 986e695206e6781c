/*
 * Drives LocationActivity under Robolectric with the map stub and checks its style, camera, sample
 * markers, downloaded places, location updates, saved state and location-permission handling.
 * start builds the activity with or without ACCESS_FINE_LOCATION, captures the GoogleMap the
 * fragment hands out into map, and drains the main looper. titles, marker and fix all read or feed
 * that map and controller, so they may only be called after start. setUp installs the places
 * server and a synchronous AsyncTask executor before each test, so the download finishes inside
 * start's idle.
 */
package mx.valrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import example.maps.PlacesServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * Set by start; fix and the saved-state check use it, so it is null until start runs.
     */
    private ActivityController<LocationActivity> controller;
    /**
     * Filled by the getMapAsync callback in start; every helper reads markers and camera from it.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        PlacesServer.install();
        // the places download runs at once, its result is posted to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private LocationActivity start(boolean permitted) {
        if (permitted) {
            // Granted before the activity is built, so its first permission check already passes;
            // without it the activity asks and waits, as withoutPermissionTheMapWaitsForTheAnswer
            // shows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(LocationActivity.class).setup();
        SupportMapFragment fragment = (SupportMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.map_render);
        fragment.getMapAsync(googleMap -> map = googleMap);
        // Idling delivers a queued map callback and the posted places result before any test looks
        // at markers.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Titles in the same order as getMarkers, so an index from this list is a position in the
     * map's list.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private Marker marker(String title) {
        // Takes the first marker with that title; an absent title gives indexOf -1, and get then
        // throws IndexOutOfBoundsException.
        return map.getMarkers().get(titles().indexOf(title));
    }

    /**
     * Feeds one GPS position through the shadow LocationManager, which reaches only listeners
     * registered there; the map stub registers on the main looper, hence the idle.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapComesUpWithStyleCameraAndSampleLayer() {
        start(true);
        // The style is expected to be an empty JSON array; trim allows whitespace around it.
        assertEquals("[]", map.getMapStyle().getJson().trim());
        assertTrue(map.isMyLocationEnabled());
        CameraPosition camera = map.getCameraPosition();
        // The tolerance of 1e-9 makes any other start point fail.
        assertEquals(17.6381069, camera.target.latitude, 1e-9);
        assertEquals(-101.5552004, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);
        assertTrue(titles().containsAll(List.of("Muelle", "Mercado", "Playa")));
    }

    @Test
    public void placesAreDownloadedAndTheirFeaturesAnswerTaps() {
        start(true);
        // Five markers: the three sample ones plus two from the download, one of them titled
        // Hotel.
        assertEquals(5, map.getMarkers().size());
        map.tapMarker(marker("Hotel"));
        assertEquals("Feature clicked: hotel-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPlacesDownloadAddsNothing() {
        // Points the download at a missing file; the finally block clears it so later tests in the
        // same JVM use the default places.
        System.setProperty("places.file", "target/no-such-places.kml");
        try {
            start(true);
        } finally {
            System.clearProperty("places.file");
        }
        // Exactly the three sample markers, in their order, and nothing from the download.
        assertEquals(List.of("Muelle", "Mercado", "Playa"), titles());
    }

    @Test
    public void secondLocationFixAddsTheMarkerAndMovesTheCamera() {
        start(true);
        int before = map.getMarkers().size();
        fix(17.64, -101.55);
        // The first position adds no marker. Only the second adds one, and the third adds none
        // more: the count goes N, N, N+1, N+1.
        assertEquals(before, map.getMarkers().size());
        fix(17.65, -101.56);
        assertEquals(before + 1, map.getMarkers().size());
        Marker mine = map.getMarkers().get(before);
        // Title is a counter and the coordinates, snippet the coordinates alone: 17.65, -101.56
        // gives "1: 17.65, -101.56".
        assertEquals("1: 17.65, -101.56", mine.getTitle());
        assertEquals("17.65, -101.56", mine.getSnippet());
        assertEquals(17.65, map.getCameraPosition().target.latitude, 1e-9);
        // Zoom goes to 18 with the camera on the second position, against 15 at start.
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        fix(17.66, -101.57);
        assertEquals(before + 1, map.getMarkers().size());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Saved state is expected to hold the current camera under camera_position and the marker
        // position under location: -101.56 from the second position, not -101.57 from the third.
        assertEquals(map.getCameraPosition(), state.getParcelable("camera_position"));
        assertEquals(-101.56, ((LatLng) state.getParcelable("location")).longitude, 1e-9);
    }

    @Test
    public void tappedMarkerShowsItsInfoWindow() {
        LocationActivity activity = start(true);
        map.tapMarker(marker("Mercado"));
        assertEquals("Mercado", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Mercado central", ((TextView) activity.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void withoutPermissionTheMapWaitsForTheAnswer() {
        LocationActivity activity = start(false);
        // Before any answer the map is untouched: no style and not even the sample markers.
        assertNull(map.getMapStyle());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // a refusal is not asked again at once
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial leaves location off and makes no new request; assertSame compares with the
        // request object kept just above.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(map.isMyLocationEnabled());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Idle after granting so the posted places result lands; Hotel among the titles shows the
        // download ran after the grant.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isMyLocationEnabled());
        assertEquals("[]", map.getMapStyle().getJson().trim());
        assertTrue(titles().containsAll(List.of("Muelle", "Hotel")));
    }

    /** The system's answer to the pending location request. */
    private static void answer(LocationActivity activity, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_OK, data);
    }
}
