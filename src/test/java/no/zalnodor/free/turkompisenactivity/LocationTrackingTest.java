package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import no.zalnodor.free.turkompisenactivity.db.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: the location fab, the service's broadcasts, the dot of ZalnodorLocationOverlay and the ways
 * tracking stops, on the online and the offline map.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        assertEquals(Color.rgb(33, 150, 243), centrePixel(mapView));
        assertCentre(mapView, 59.97, 10.73);
        // The service broadcasts the next fix and the map follows it, with the active dot.
        fix(60.0039, 10.6942);
        assertEquals(Color.rgb(33, 150, 243), centrePixel(mapView));
        assertCentre(mapView, 60.0039, 10.6942);

        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(tracking(activity));
        fix(59.9847, 10.669);
        // Stopped, the map stays and the last position is shown with the inactive dot.
        assertEquals(Color.rgb(158, 158, 158), centrePixel(mapView));
        assertCentre(mapView, 60.0039, 10.6942);
    }

    @Test
    public void fabWithoutFixShowsLocationError() throws Exception {
        Activity activity = start(MainActivity.class);
        activity.findViewById(R.id.location_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), activity.getString(R.string.location_error_title)));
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
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tracking(Activity activity) {
        return activity.getSharedPreferences("LocationTracking", 0).getBoolean("trackingEnabled", false);
    }

    /**
     * Call after centrePixel, whose drawing ends the map's move to its new centre.
     */
    private static void assertCentre(MapView mapView, double lat, double lon) {
        assertEquals(lat, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(lon, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    /**
     * Draws the window, as a frame on a device does, and reads the pixel at the map's centre.
     */
    private static int centrePixel(MapView mapView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = mapView.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int[] location = new int[2];
        mapView.getLocationInWindow(location);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/tlocdbg/shot" + System.nanoTime() + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, o); } catch (Exception e) { }
        for (org.osmdroid.views.overlay.Overlay ov : mapView.getOverlays()) { System.out.println("DBG overlay " + ov.getClass().getSimpleName() + " " + ov.isEnabled());
          if (ov instanceof no.zalnodor.free.turkompisenactivity.overlays.ZalnodorLocationOverlay) { try {
            for (String f : new String[]{"isMyLocationEnabled", "lastfix", "mMyLocation", "mMapCoords", "GPS_DOT_ACTIVE"}) { java.lang.reflect.Field fl = ov.getClass().getDeclaredField(f); fl.setAccessible(true); System.out.println("DBG " + f + " " + fl.get(ov)); }
            Bitmap b2 = Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888); Canvas c2 = new Canvas(b2); c2.translate(-mapView.getScrollX(), -mapView.getScrollY());
            ((no.zalnodor.free.turkompisenactivity.overlays.ZalnodorLocationOverlay) ov).draw(c2, mapView, false);
            int n = 0; for (int y = 0; y < 414; y++) for (int x = 0; x < 320; x++) if (b2.getPixel(x, y) != 0) n++;
            System.out.println("DBG drawn pixels " + n + " coords " + ov.getClass().getDeclaredField("mMapCoords"));
            } catch (Exception e) { e.printStackTrace(); } } }
        System.out.println("DBG centre " + mapView.getMapCenter() + " loc " + location[0] + "," + location[1] + " size " + mapView.getWidth() + "x" + mapView.getHeight() + " root " + root.getWidth() + "x" + root.getHeight() + " zoom " + mapView.getZoomLevel());
        return bitmap.getPixel(location[0] + mapView.getWidth() / 2, location[1] + mapView.getHeight() / 2);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
