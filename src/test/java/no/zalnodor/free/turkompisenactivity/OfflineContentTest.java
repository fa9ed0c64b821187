/*
 * Checks OfflineContentActivity, the saved trips and downloaded maps screen that MainActivity
 * opens for a result from its map menu. Trips and areas are first saved through ActiveAndroid, and
 * downloaded areas get a one-tile .mbtiles file from OfflineMapTest.writeMbtiles. A test clicks
 * the menu item, builds the content activity from the intent MainActivity started, acts on its
 * lists, and hands the content screen's result back to MainActivity with deliverResult to check
 * what the online map then shows. The third test builds the content screen alone and feeds it
 * results from the trip detail view instead.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.fragment.OfflineMapFragment;
import no.zalnodor.free.turkompisenactivity.util.OfflineTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved content screen, reached from the map menu, with the saved trips and the
 * downloaded maps, and what its choices do to the online map. A tall screen, so that every row
 * of both lists is laid out.
 */
@Config(qualifiers = "h2000dp")
public class OfflineContentTest extends AppTestBase {

    /** Bergen - Fløyen, and a round from Ulriken, as 1E5 polylines. */
    private static final String FLOYEN = "eoroJ}zn_@mRybAzEgw@";
    /**
     * Kept as an opaque route string passed to the Trips constructor.
     */
    private static final String ULRIKEN = "knooJo~w_@zm@ox@{m@nx@";
    /**
     * An elevation profile of three points given as JSON strings; its last distance, 1500, agrees
     * with the distance saveTrip sets.
     */
    private static final String PROFILE = "[{\"distance\":\"0\",\"elev\":\"10\"},{\"distance\":\"800\",\"elev\":\"250\"},{\"distance\":\"1500\",\"elev\":\"320\"}]";

    @Test
    public void savedTripsListedDeletedAndOpenedAsRoute() throws Exception {
        // A trip built with start and end names is titled "Bergen til Fløyen"; the one built with
        // a single name below becomes a round trip, "Rundtur fra Ulriken".
        long floyen = saveTrip(new Trips("Bergen", "Fløyen", FLOYEN, PROFILE));
        saveTrip(new Trips("Ulriken", ULRIKEN, PROFILE));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        IntentForResult started = openOfflineContent(main.get());
        OfflineContentActivity content = Robolectric.buildActivity(OfflineContentActivity.class, started.intent).setup().get();
        AbsListView trips = (AbsListView) content.findViewById(R.id.offline_trips_list);
        assertEquals(Arrays.asList("Bergen til Fløyen", "Rundtur fra Ulriken"), titles(trips));
        // The A to B trip's map image has a pin at its start and one at its end, the round trip's
        // only one at its start.
        assertEquals(2, ((OfflineTrip) trips.getItemAtPosition(0)).imageURL.split("pin-").length - 1);
        assertEquals(1, ((OfflineTrip) trips.getItemAtPosition(1)).imageURL.split("pin-").length - 1);

        trips.getChildAt(1).findViewById(R.id.delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion only happens once the confirm dialog's positive button is pressed.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Bergen til Fløyen"), titles(trips));
        List<Trips> left = new Select().from(Trips.class).execute();
        assertEquals(1, left.size());
        // The surviving row is the A to B trip, matched by the id saveTrip returned.
        assertEquals(floyen, (long) left.get(0).getId());
        assertEquals("Turen er slettet", ShadowToast.getTextOfLatestToast());

        trips.getChildAt(0).findViewById(R.id.open).performClick();
        // Opening a trip ends the content screen with a result instead of showing the trip there.
        assertTrue(content.isFinishing());
        deliverResult(main, started, content);

        PathOverlay route = null;
        // Keeps the last PathOverlay found among the map's overlays.
        for (Overlay overlay : ((MapView) main.get().findViewById(R.id.mapview)).getOverlays()) {
            if (overlay instanceof PathOverlay) {
                route = (PathOverlay) overlay;
            }
        }
        assertEquals(3, route.getNumberOfPoints());
        assertEquals(Color.RED, route.getPaint().getColor());
        assertEquals("Bergen til Fløyen", ((Toolbar) main.get().findViewById(R.id.route_toolbar)).getTitle().toString());
        View panel = main.get().findViewById(R.id.sliding_layout);
        // Both texts come from saveTrip: distance 1500 m shows as "1.5 km", and hours 1 with
        // minutes 5 shows as "ca 1:05".
        assertEquals("1.5 km", ((TextView) panel.findViewById(R.id.distance)).getText().toString());
        assertEquals("ca 1:05", ((TextView) panel.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void downloadedMapFilteredOpenedAndCentredOn() throws Exception {
        saveArea(601, "Aurland", "aurland", 60.9, 7.2, true);
        Area bergen = saveArea(602, "Bergen", "bergen", 60.39, 5.32, true);
        // Bergsdalen is saved without a download, so it is not listed.
        saveArea(603, "Bergsdalen", "bergsdalen", 60.6, 5.9, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        IntentForResult started = openOfflineContent(main.get());
        OfflineContentActivity content = Robolectric.buildActivity(OfflineContentActivity.class, started.intent).setup().get();
        AbsListView maps = (AbsListView) content.findViewById(R.id.download_maps_list);
        assertEquals(Arrays.asList("Aurland", "Bergen"), titles(maps));

        // The search view is the action view of the screen's options menu item.
        SearchView search = (SearchView) shadowOf(content).getOptionsMenu().findItem(R.id.action_search_downloadable).getActionView();
        // A filter with no hit hides the list; the next one with hits shows it again.
        search.setQuery("Oslo", false);
        assertEquals(View.GONE, maps.getVisibility());
        // "Berg" matches Bergen; Bergsdalen also contains it but is absent from the list, and
        // Aurland does not match.
        search.setQuery("Berg", false);
        assertEquals(View.VISIBLE, maps.getVisibility());
        assertEquals(Arrays.asList("Bergen"), titles(maps));

        // A tap on the filtered row opens that area's offline map.
        maps.performItemClick(maps.getChildAt(0), 0, maps.getItemIdAtPosition(0));
        Intent mapIntent = shadowOf(content).getNextStartedActivity();
        assertEquals(MBTileMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        MBTileMapActivity offline = Robolectric.buildActivity(MBTileMapActivity.class, mapIntent).setup().get();
        assertTrue(offline.getFragmentManager().findFragmentById(R.id.container) instanceof OfflineMapFragment);
        // Lets the offline map's delayed centring run before its centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        MapView offlineMap = (MapView) offline.findViewById(R.id.mapview);
        // The offline map opens at the area's saved centre, 60.39, 5.32.
        assertEquals(60.39, offlineMap.getMapCenter().getLatitude(), 0.001);
        assertEquals(5.32, offlineMap.getMapCenter().getLongitude(), 0.001);

        // The row's open button centres the online map on the area.
        maps.getChildAt(0).findViewById(R.id.open).performClick();
        // The result carries the area id as a string, "602", not as an int.
        assertEquals(String.valueOf(bergen.areaid), shadowOf(content).getResultIntent().getStringExtra("areaid"));
        deliverResult(main, started, content);
        MapView onlineMap = (MapView) main.get().findViewById(R.id.mapview);
        assertEquals(60.39, onlineMap.getMapCenter().getLatitude(), 0.001);
        assertEquals(5.32, onlineMap.getMapCenter().getLongitude(), 0.001);
        // Zoom 13 is the zoomlevel saveArea stores in the row.
        assertEquals(13, onlineMap.getZoomLevel());
    }

    @Test
    public void tripOpenedFromDetailViewIsPassedOn() throws Exception {
        long floyen = saveTrip(new Trips("Bergen", "Fløyen", FLOYEN, PROFILE));
        // Built without an intent from MainActivity; only its own result is checked.
        OfflineContentActivity content = Robolectric.buildActivity(OfflineContentActivity.class).setup().get();
        AbsListView trips = (AbsListView) content.findViewById(R.id.offline_trips_list);
        // Called just to lay out the rows so the row views can be clicked.
        titles(trips);
        trips.getChildAt(0).findViewById(R.id.roundTripImage).performClick();
        IntentForResult detailIntent = shadowOf(content).getNextStartedActivityForResult();
        assertEquals(TripDetailViewActivity.class.getName(), detailIntent.intent.getComponent().getClassName());

        // Back from the detail view without a choice keeps the list open.
        shadowOf(content).receiveResult(detailIntent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(content.isFinishing());

        TripDetailViewActivity detail = Robolectric.buildActivity(TripDetailViewActivity.class, detailIntent.intent).setup().get();
        detail.findViewById(R.id.open_trip_fab).performClick();
        // The detail view's own result is forwarded, and the content screen passes it on as
        // RESULT_OK with the trip id as a string.
        shadowOf(content).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(content.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        assertEquals(String.valueOf(floyen), shadowOf(content).getResultIntent().getStringExtra("tripId"));
    }

    private static IntentForResult openOfflineContent(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_offline);
        // The menu item starts the content screen for a result rather than as a plain activity.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OfflineContentActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 9999 is what MainActivity expects back for this screen.
        assertEquals(9999, started.requestCode);
        return started;
    }

    /**
     * The map screen is paused while the content screen is shown and gets its result before it
     * resumes.
     */
    private static void deliverResult(ActivityController<MainActivity> main, IntentForResult started, Activity content) {
        // Pausing first mirrors the real order, in which the result arrives while the map screen
        // is not resumed.
        main.pause();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        main.resume();
        // One second of looper time lets MainActivity draw the route or move the map after
        // resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Titles of the rows the list shows, once laid out.
     */
    private static List<String> titles(AbsListView list) {
        // Only rows that have been laid out are children of the list, so the test class uses a
        // 2000dp tall screen to lay out every row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) list.getChildAt(i)).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Fills the fields every test expects, then saves; the id read after save is the one
     * ActiveAndroid assigned to the new row.
     */
    private static long saveTrip(Trips trip) {
        trip.distance = 1500;
        trip.hours = 1;
        trip.minutes = 5;
        trip.minLat = 60.37;
        trip.maxLat = 60.40;
        // The bounds enclose the Bergen area, from 60.37 to 60.40 north and 5.32 to 5.38 east.
        trip.minLon = 5.32;
        trip.maxLon = 5.38;
        trip.save();
        return trip.getId();
    }

    private static Area saveArea(int areaid, String name, String filename, double lat, double lon, boolean downloaded) throws Exception {
        // The four bounds are the centre minus and plus 0.3 degrees: Bergen at 60.39, 5.32 spans
        // 60.09 to 60.69 and 5.02 to 5.62.
        Area area = new Area(areaid, name, filename, lat, lon, 10, lat - 0.3, lon - 0.3, lat + 0.3, lon + 0.3, "");
        area.zoomlevel = 13;
        area.downloadedTurkart = downloaded;
        area.save();
        if (downloaded) {
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("mbtiles");
            // Only the hiking archive is written, one red tile at zoom 13 around the area's
            // centre, which is also the saved zoom level.
            OfflineMapTest.writeMbtiles(new File(dir, filename + "_tur.mbtiles"), lat, lon, 13, Color.RED);
        }
        return area;
    }
}
