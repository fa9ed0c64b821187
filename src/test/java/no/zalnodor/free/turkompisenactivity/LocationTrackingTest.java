/*
 * Drives MainActivity and MBTileMapActivity under Robolectric to check location tracking. Each
 * test feeds positions through fix, which advances the main looper before simulateFix. It then
 * reads the outcome from the "LocationTracking" or "LocationTrackingOffline" flag, the drawn
 * canvas, the map centre, toasts, registered receivers and stopped services. start idles the
 * looper after setup so the map's delayed centre restore is done before a test moves the map.
 * saveOfflineArea writes the Area row, an empty mbtiles file and the "areaid" preference that the
 * offline map opens with.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.zalnodor.free.turkompisenactivity.db.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location fab, the service's broadcasts, the dot of ZalnodorLocationOverlay and the ways
 * tracking stops, on the online and the offline map.
 */
public class LocationTrackingTest extends AppTestBase {

    /**
     * Shadow of the application's LocationManager, looked up again before each test.
     */
    private ShadowLocationManager locationManager;

    /**
     * Runs before every test so both the GPS and the network provider report enabled in the shadow
     * LocationManager.
     */
    @Before
    public void enableProviders() {
        Context context = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * The fab starts tracking with gps_dot drawn and the map centred on the fix. Each later fix
     * recentres the map until a touch ends tracking. After that, fixes no longer move the map and
     * the dot drawn is gps_dot_inactive.
     */
    @Test
    public void fabTracksUntilTheMapIsTouched() throws Exception {
        // The fix is in place before the activity starts, so the fab click has a position to
        // centre on.
        fix(59.97, 10.73);
        Activity activity = start(MainActivity.class);
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);

        activity.findViewById(R.id.location_fab).performClick();
        assertTrue(tracking(activity));
        assertEquals("drawable/gps_dot", drawnDot(mapView));
        assertCentre(mapView, 59.97, 10.73);
        // The service broadcasts the next fix and the map follows it, with the active dot.
        fix(60.0039, 10.6942);
        assertEquals("drawable/gps_dot", drawnDot(mapView));
        assertCentre(mapView, 60.0039, 10.6942);

        touch(mapView);
        assertFalse(tracking(activity));
        // This fix comes after tracking stopped; the centre check below shows the map did not
        // follow it.
        fix(59.9847, 10.669);
        // Stopped, the map stays and the last position is shown with the inactive dot.
        assertEquals("drawable/gps_dot_inactive", drawnDot(mapView));
        assertCentre(mapView, 60.0039, 10.6942);
    }

    /**
     * No fix is simulated before the click, so the fab opens the location error dialog and the
     * tracking flag stays false.
     */
    @Test
    public void fabWithoutFixShowsLocationError() throws Exception {
        Activity activity = start(MainActivity.class);
        activity.findViewById(R.id.location_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // PlaceInfoTest.hasText searches the dialog's view tree for the title string.
        assertTrue(PlaceInfoTest.hasText(dialog.getWindow().getDecorView(), activity.getString(R.string.location_error_title)));
        assertFalse(tracking(activity));
    }

    /**
     * The offline map keeps its own flag, "offlineTrackingEnabled" in "LocationTrackingOffline". A
     * fix outside the saved area toasts gps_outside_bounds and clears that flag.
     */
    @Test
    public void offlineMapStopsTrackingOutsideItsArea() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveOfflineArea();

        // 59.99, 10.7 lies between the latitudes 59.96 and 60.02 and the longitudes 10.62 and
        // 10.78 that saveOfflineArea gives the area.
        fix(59.99, 10.7);
        Activity activity = start(MBTileMapActivity.class);
        activity.findViewById(R.id.location_fab).performClick();
        assertTrue(context.getSharedPreferences("LocationTrackingOffline", Context.MODE_PRIVATE).getBoolean("offlineTrackingEnabled", false));

        // Only the latitude moves: 60.05 is north of 60.02, while 10.7 stays between the
        // longitudes.
        fix(60.05, 10.7);
        assertEquals(activity.getString(R.string.gps_outside_bounds), ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("LocationTrackingOffline", Context.MODE_PRIVATE).getBoolean("offlineTrackingEnabled", false));
    }

    /**
     * A touch stops the location service in two cases: when tracking began on the online map left
     * underneath, and when it began on the offline map itself. In the second case the location
     * broadcast receiver is also unregistered.
     */
    @Test
    public void touchOnOfflineMapStopsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Used only to ask whether any receiver listens for this action.
        Intent locationBroadcast = new Intent("no.zalnodor.locationbroadcast");
        // Tracking on the online map, which then waits under the offline map.
        fix(59.99, 10.7);
        ActivityController<MainActivity> online = Robolectric.buildActivity(MainActivity.class).setup();
        online.get().findViewById(R.id.location_fab).performClick();
        // Pause and stop without destroy keep the online activity, and its tracking, alive behind
        // the offline map.
        online.pause().stop();
        saveOfflineArea();
        Activity activity = start(MBTileMapActivity.class);
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        // Only the stop that the touch makes counts.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        touch(mapView);
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Tracking on the offline map stops the same way.
        activity.findViewById(R.id.location_fab).performClick();
        // The offline fab registers a receiver for the location broadcast; the touch must remove
        // it as well as stop the service.
        assertTrue(shadowOf(app).hasReceiverForIntent(locationBroadcast));
        touch(mapView);
        assertFalse(shadowOf(app).hasReceiverForIntent(locationBroadcast));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * For each map activity, exactly one orientation listener is registered while the activity is
     * resumed and none while it is paused. Each activity is destroyed before the next one is
     * built, so listener counts do not carry over between them.
     */
    @Test
    public void compassListensOnlyWhileAMapIsShown() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // Adds a TYPE_ORIENTATION sensor so the shadow SensorManager has a sensor of that type to
        // hand out.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        saveOfflineArea();
        for (Class<? extends Activity> map : Arrays.asList(MainActivity.class, MBTileMapActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(map).setup();
            assertEquals(1, sensors.getListeners().size());
            controller.pause();
            assertTrue(sensors.getListeners().isEmpty());
            controller.resume();
            assertEquals(1, sensors.getListeners().size());
            controller.pause().stop().destroy();
        }
    }

    /** Area 1, around Sognsvann, with its hiking map downloaded, opened by MBTileMapActivity. */
    private static void saveOfflineArea() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name "nordmarka_sor" given here also starts the mbtiles file name created
        // below.
        Area area = new Area(1, "Nordmarka sør", "nordmarka_sor", 59.99, 10.7, 45, 59.96, 10.62, 60.02, 10.78, "");
        // Marks the area's hiking map as downloaded, matching the "_tur" file written below.
        area.downloadedTurkart = true;
        area.save();
        File mbtiles = new File(context.getExternalFilesDir("mbtiles"), "nordmarka_sor_tur.mbtiles");
        // Creates the mbtiles database with a tiles table of the expected layout but no rows.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.close();
        // commit writes synchronously, so the id is stored before any activity reads it.
        context.getSharedPreferences("offlineAreaPrefs", Context.MODE_PRIVATE).edit().putInt("areaid", 1).commit();
    }

    /**
     * Sends one ACTION_DOWN at (10, 10) with equal down and event times; no move or up event
     * follows.
     */
    private static void touch(MapView mapView) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * setup takes the activity through create, start and resume before the looper is advanced.
     */
    private Activity start(Class<? extends Activity> activityClass) {
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // Runs the map's delayed restore of its saved centre before the test moves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Each call advances the clock 3 s, so fixes from consecutive calls are spaced at least that
     * far apart.
     */
    private void fix(double lat, double lon) {
        // The service asks for fixes at most every UPDATE_INTERVAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        simulateFix(lat, lon);
    }

    /**
     * Reads only the online map's flag; a missing flag counts as not tracking.
     */
    private static boolean tracking(Activity activity) {
        return activity.getSharedPreferences("LocationTracking", Context.MODE_PRIVATE).getBoolean("trackingEnabled", false);
    }

    /**
     * Call after drawnDot, whose drawing ends the map's move to its new centre.
     */
    private static void assertCentre(MapView mapView, double lat, double lon) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(lat, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(lon, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    /**
     * Draws the window, as a frame on a device does, and gives the dot bitmap drawn on the map.
     */
    private static String drawnDot(MapView mapView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = mapView.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        Matcher dot = Pattern.compile("drawable/gps_dot\\w*").matcher(shadowOf(canvas).getDescription());
        return dot.find() ? dot.group() : null;
    }
}
