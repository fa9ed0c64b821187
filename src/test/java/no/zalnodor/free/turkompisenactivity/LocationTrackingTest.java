package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.zalnodor.free.turkompisenactivity.db.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: the location fab, the service's broadcasts, the dot of ZalnodorLocationOverlay and the ways
 * tracking stops, on the online and the offline map.
 */
public class LocationTrackingTest extends AppTestBase {

    private ShadowLocationManager locationManager;

    @Before
    public void enableProviders() {
        Context context = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void fabTracksUntilTheMapIsTouched() throws Exception {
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

        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(tracking(activity));
        fix(59.9847, 10.669);
        // Stopped, the map stays and the last position is shown with the inactive dot.
        assertEquals("drawable/gps_dot_inactive", drawnDot(mapView));
        assertCentre(mapView, 60.0039, 10.6942);
    }

    @Test
    public void fabWithoutFixShowsLocationError() throws Exception {
        Activity activity = start(MainActivity.class);
        activity.findViewById(R.id.location_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(PlaceInfoTest.hasText(dialog.getWindow().getDecorView(), activity.getString(R.string.location_error_title)));
        assertFalse(tracking(activity));
    }

    @Test
    public void offlineMapStopsTrackingOutsideItsArea() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Area area = new Area(1, "Nordmarka sør", "nordmarka_sor", 59.99, 10.7, 45, 59.96, 10.62, 60.02, 10.78, "");
        area.downloadedTurkart = true;
        area.save();
        File mbtiles = new File(context.getExternalFilesDir("mbtiles"), "nordmarka_sor_tur.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.close();
        context.getSharedPreferences("offlineAreaPrefs", 0).edit().putInt("areaid", 1).commit();

        fix(59.99, 10.7);
        Activity activity = start(MBTileMapActivity.class);
        activity.findViewById(R.id.location_fab).performClick();
        assertTrue(context.getSharedPreferences("LocationTrackingOffline", 0).getBoolean("offlineTrackingEnabled", false));

        fix(60.05, 10.7);
        assertEquals(activity.getString(R.string.gps_outside_bounds), ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("LocationTrackingOffline", 0).getBoolean("offlineTrackingEnabled", false));
    }

    private Activity start(Class<? extends Activity> activityClass) {
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // Runs the map's delayed restore of its saved centre before the test moves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private void fix(double lat, double lon) {
        // The service asks for fixes at most every UPDATE_INTERVAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        simulateFix(lat, lon);
    }

    private static boolean tracking(Activity activity) {
        return activity.getSharedPreferences("LocationTracking", 0).getBoolean("trackingEnabled", false);
    }

    /**
     * Call after drawnDot, whose drawing ends the map's move to its new centre.
     */
    private static void assertCentre(MapView mapView, double lat, double lon) {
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
