/*
 * Starts SearchPlacenameActivity with an ACTION_SEARCH intent and checks the rows it builds from
 * the backend's answer. The search helper builds the activity and waits until its list has an
 * adapter, the sign that the answer arrived; row renders one adapter row, and text and icon read
 * its fields. A picked row starts MainActivity, and the test builds it from that intent to see the
 * map centred on the place. Further tests cover the no-hit row, narrowing to the area of a shown
 * offline map, and an answer that arrives after the activity was recreated.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import no.zalnodor.free.turkompisenactivity.db.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The searchable SearchPlacenameActivity, started with ACTION_SEARCH as the search item of
 * MainActivity sends it, against the backend's /search/ssr.
 */
public class SystemSearchTest extends AppTestBase {

    @Test
    public void queryGivesRowsAndAPickedRowCentresTheMap() throws Exception {
        SearchPlacenameActivity search = search("stua");
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 1);
        assertEquals("Kikutstua", text(row, R.id.title));
        assertEquals(" (Bygning i Oslo, Oslo)", text(row, R.id.description));
        assertEquals(R.drawable.ic_action_place, icon(row));

        // Position and id 1 pick the Kikutstua row; the intent it starts must be flagged as coming
        // from a search.
        list.performItemClick(row, 1, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SearchPlacenameActivity.IS_SEARCH_INTENT, false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MapView map = (MapView) main.findViewById(R.id.mapview);
        // Built from that intent, MainActivity centres the map on Kikutstua's coordinates, within
        // 1e-3 degrees, at zoom 15.
        assertEquals(60.0866, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(10.6547, map.getMapCenter().getLongitude(), 1e-3);
        assertEquals(15, map.getZoomLevel());
    }

    @Test
    public void noHitGivesTheNoResultRowAndAnOfflineMapLimitsTheSearch() throws Exception {
        SearchPlacenameActivity search = search("Finnesikke");
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Ingen treff", text(row, R.id.description));
        assertEquals(R.drawable.ic_action_cancel, icon(row));
        list.performItemClick(row, 0, 0);
        // Tapping the no-result row starts nothing.
        assertNull(shadowOf(search).getNextStartedActivity());

        // An offline map of Nordmarka nord is shown: only Kikutstua of the two "stua" lies in it.
        Context context = RuntimeEnvironment.getApplication();
        Area area = new Area(2, "Nordmarka nord", "nordmarka_nord", 60.06, 10.69, 62, 60.02, 10.6, 60.1, 10.78, "");
        area.downloadedTurkart = true;
        area.save();
        // The area's mbtiles file is created with only an empty tiles table, named from the area's
        // file name with _tur.
        SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(new File(context.getExternalFilesDir("mbtiles"), "nordmarka_nord_tur.mbtiles"), null);
        tiles.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        tiles.close();
        context.getSharedPreferences("offlineAreaPrefs", Context.MODE_PRIVATE).edit().putInt("areaid", 2).commit();
        // Stores area id 2 under areaid in offlineAreaPrefs and then starts MBTileMapActivity, so
        // the offline map is open when the next searches run.
        Robolectric.buildActivity(MBTileMapActivity.class).setup();

        list = (ListView) search("stua").findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kikutstua", text(row(list, 0), R.id.title));
        list = (ListView) search("Sognsvann").findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // A hit outside the area is dropped, leaving only the row that says nothing matched within
        // the offline map.
        assertEquals("Ingen treff innenfor offline-kartet", text(row(list, 0), R.id.description));
    }

    @Test
    public void aSearchAnsweredAfterTheScreenTurnedShowsOnTheNewScreen() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "stua");
        // Searches run in turn, so a held queue stands in for a slow network: the first screen's
        // search answers after the screen has turned.
        final CountDownLatch answer = new CountDownLatch(1);
        // Queued first on the serial executor, this task blocks the queue until the latch opens,
        // so a search queued behind it cannot run yet.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
        });
        ActivityController<SearchPlacenameActivity> controller = Robolectric.buildActivity(SearchPlacenameActivity.class, intent).setup();
        // The screen is recreated while the first search is still held.
        controller.recreate();
        // Releasing the queue lets the held search answer after the recreation, and the new
        // activity's list from controller.get() must still fill with both rows.
        answer.countDown();
        final ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
    }

    // Starts the activity as the search item does and waits for the backend's answer.
    private static SearchPlacenameActivity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        SearchPlacenameActivity search = Robolectric.buildActivity(SearchPlacenameActivity.class, intent).setup().get();
        final ListView list = (ListView) search.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return search;
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh view of the row, with no view to reuse, so a row is checked
        // as the adapter builds it whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Gives the resource id the icon's drawable was loaded from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
