/*
 * Opens MainActivity under Robolectric and checks the online map it shows: the tile source by
 * name, whether the scale bar and coordinate overlays are enabled, and how the map type sheet
 * changes them. start builds and resumes the activity, lets the map glide to its saved centre, and
 * draws one frame, so a test can read or set the centre right away. chooseInMapTypeSheet opens the
 * sheet through the action_maptype menu item and clicks a row by its menu id. It is static and
 * package-private, so other tests in this package can call it.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import no.zalnodor.free.turkompisenactivity.fragment.OnlineMapFragment;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorCoordinateOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorScaleBarOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online map MainActivity opens on, and its map type sheet.
 */
public class MapScreenTest extends AppTestBase {

    /**
     * The map type comes from "maptype" in "OnlineMapPrefs" and survives a destroy and restart
     * along with centre and zoom. The overlays follow the default preferences each time the map
     * starts.
     */
    @Test
    public void showsSavedMapTypeAndOverlaysAndKeepsCentreAndZoom() throws Exception {
        // Skikart (2) was the map type last shown; scale bar on, coordinates off.
        RuntimeEnvironment.getApplication().getSharedPreferences("OnlineMapPrefs", Context.MODE_PRIVATE).edit()
                .putInt("maptype", 2).commit();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putBoolean("pref_show_scalebar", true).commit();

        ActivityController<MainActivity> first = start();
        MapView mapView = (MapView) first.get().findViewById(R.id.mapview);
        assertTrue(first.get().getFragmentManager().findFragmentById(R.id.container) instanceof OnlineMapFragment);
        assertEquals("zalnodor_skikart_kartverket", mapView.getTileProvider().getTileSource().name());
        assertTrue(overlay(mapView, ZalnodorScaleBarOverlay.class).isEnabled());
        assertFalse(overlay(mapView, ZalnodorCoordinateOverlay.class).isEnabled());

        // These are the centre and zoom that the second launch must restore, checked to within
        // 0.001 degrees.
        mapView.getController().setZoom(12);
        mapView.getController().setCenter(new GeoPoint(61.2, 9.3));
        first.pause().stop().destroy();

        // Overlay preferences are flipped between launches, so the second launch shows that they
        // are read again on start.
        preferences.edit().putBoolean("pref_show_scalebar", false).putBoolean("pref_show_coordinates", true).commit();
        MainActivity second = start().get();
        mapView = (MapView) second.findViewById(R.id.mapview);
        assertEquals(61.2, mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(9.3, mapView.getMapCenter().getLongitude(), 0.001);
        assertEquals(12, mapView.getZoomLevel());
        assertEquals("zalnodor_skikart_kartverket", mapView.getTileProvider().getTileSource().name());
        assertFalse(overlay(mapView, ZalnodorScaleBarOverlay.class).isEnabled());
        assertTrue(overlay(mapView, ZalnodorCoordinateOverlay.class).isEnabled());
    }

    @Test
    public void mapTypeSheetSwitchesMapsAndAerialNeedsPro() throws Exception {
        MainActivity activity = start().get();
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        assertEquals("zalnodor_turkart_kartverket", mapView.getTileProvider().getTileSource().name());

        chooseInMapTypeSheet(activity, R.id.skikart_layer);
        assertEquals("zalnodor_skikart_kartverket", mapView.getTileProvider().getTileSource().name());
        chooseInMapTypeSheet(activity, R.id.turkart_layer);
        assertEquals("zalnodor_turkart_kartverket", mapView.getTileProvider().getTileSource().name());

        // Without pro the billing stand-in is asked, answers unpaid, and nothing changes.
        chooseInMapTypeSheet(activity, R.id.hybrid_layer);
        assertEquals(activity.getString(R.string.main_purchase_not_paid), ShadowToast.getTextOfLatestToast());
        // The unpaid answer writes no "pro" key at all.
        assertFalse(activity.getSharedPreferences("InAppSubscription", 0).contains("pro"));
        assertEquals("zalnodor_turkart_kartverket", mapView.getTileProvider().getTileSource().name());

        // With pro the aerial base gets the hiking hybrid layer; "Kart" leads back.
        activity.getSharedPreferences("InAppSubscription", 0).edit().putBoolean("pro", true).commit();
        // Baseline count: the hybrid choice must add exactly one overlay, and "Kart" must remove
        // it again.
        int overlays = mapView.getOverlays().size();
        chooseInMapTypeSheet(activity, R.id.hybrid_layer);
        assertEquals("zalnodor_aerial", mapView.getTileProvider().getTileSource().name());
        assertEquals(overlays + 1, mapView.getOverlays().size());
        chooseInMapTypeSheet(activity, R.id.map_layer);
        assertEquals("zalnodor_turkart_kartverket", mapView.getTileProvider().getTileSource().name());
        assertEquals(overlays, mapView.getOverlays().size());

        // With the OpenStreetMap provider, ski aerial lays the ski hybrid layer, not the ski map.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_mapProvider", "osm").commit();
        chooseInMapTypeSheet(activity, R.id.skikart_layer);
        // URL of the zoom 2, x 1, y 1 tile from the ski map's provider, kept to compare against
        // the hybrid layer's provider.
        String skiMap = tileUrl(mapView.getTileProvider());
        chooseInMapTypeSheet(activity, R.id.hybrid_layer);
        // TilesOverlay's provider field is private, so reflection is the only way to read the
        // hybrid layer's tile source.
        Field provider = TilesOverlay.class.getDeclaredField("mTileProvider");
        provider.setAccessible(true);
        // overlay returns the first TilesOverlay in the overlay list; its tile URL must differ
        // from the ski map's URL for the same tile.
        assertNotEquals(skiMap, tileUrl((MapTileProviderBase) provider.get(overlay(mapView, TilesOverlay.class))));
    }

    private static String tileUrl(MapTileProviderBase provider) {
        // The cast expects an online tile source and fails with ClassCastException for any other
        // kind.
        return ((OnlineTileSourceBase) provider.getTileSource()).getTileURLString(new MapTile(2, 1, 1));
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The map glides to its saved centre (again 300 ms after it resumes); the frames drawn
        // after that end the glide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View window = controller.get().getWindow().getDecorView();
        // Draws the decor view once at its laid-out size; the idle that follows runs anything the
        // frame posted.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Searches in list order and returns the first overlay of the given type; throws
     * AssertionError naming the type when none is present, so the test fails clearly.
     */
    private static Overlay overlay(MapView mapView, Class<? extends Overlay> type) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (type.isInstance(overlay)) {
                return overlay;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the map");
    }

    /**
     * Map menu "Karttype", then the given row of its sheet (change_map_layer on the online map,
     * change_offline_map_layer on the offline one).
     */
    static void chooseInMapTypeSheet(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(R.id.action_maptype);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The latest dialog must be the BottomSheet that the menu click opened.
        assertTrue(sheet instanceof BottomSheet);
        AdapterView<?> items = (AdapterView<?>) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < items.getCount(); i++) {
            // Only MenuItem entries are compared by id. performItemClick is given a null view, the
            // position and the adapter's item id. idle then lets the sheet's handling finish
            // before the caller asserts.
            if (items.getItemAtPosition(i) instanceof MenuItem
                    && ((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the given id, which fails the calling test.
        throw new AssertionError("no such row in the map type sheet");
    }
}
