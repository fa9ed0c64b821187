/*
 * Drives MainActivity with Robolectric to check the offline areas screen against Area rows saved
 * by the test and small .mbtiles files in the app's external mbtiles folder. Each test saves its
 * rows first and then builds the activity, so the screens read them at start. The open helper
 * clicks a drawer row and waits until the container holds the expected fragment class. The idle
 * helper drains the main looper after each action, so dialogs, toasts and adapter updates are in
 * place before the asserts read them.
 */
package no.zalnodor.free.turkompisenactivity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.fragment.DownloadAreasFragment;
import no.zalnodor.free.turkompisenactivity.fragment.OfflineAreasFragment;
import no.zalnodor.free.turkompisenactivity.fragment.OfflineMapFragment;
import no.zalnodor.free.turkompisenactivity.fragment.OnlineMapFragment;
import no.zalnodor.free.turkompisenactivity.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloaded areas reached through MainActivity's drawer ("Offline kart").
 */
public class OfflineAreasTest extends AppTestBase {

    /**
     * Set by each test once its rows are saved; the helpers below read the drawer and fragments
     * from it.
     */
    private MainActivity activity;

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the external storage directory, so file system stats queried
        // for it return these values instead of none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void listsFiltersDeletesAndOpensDownloadedAreas() throws Exception {
        // Rondane gets a hiking file and is not viewed; Femunden gets a ski file and is viewed;
        // area 603 has no download and gets no file.
        File rondane = saveArea(601, "Rondane", "rondane", true, false, false);
        File femunden = saveArea(602, "Femunden", "femunden", false, true, true);
        saveArea(603, "Ikke lastet ned", "ikke", false, false, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With these rows the label expects 1: of the two downloaded areas only Rondane has
        // isViewed false.
        assertEquals("Offline kart (1)", drawer().getAdapter().getItem(1));

        // Area 603 is missing from the list because none of its download flags is set.
        ListView list = open(1, OfflineAreasFragment.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Femunden", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        // The rows differ in colour: Femunden, the viewed area, is not red, while Rondane, not yet
        // viewed, is.
        assertNotEquals(Color.RED, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("Rondane", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
        assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.name)).getCurrentTextColor());

        OfflineAreasFragment fragment = (OfflineAreasFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // "ond" occurs in "Rondane" but not in "Femunden", so only Rondane is left.
        fragment.mSearchView.setQuery("ond", false);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rondane", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));

        // Long press, "Slett" in the context menu.
        list.getChildAt(0).performLongClick();
        // The long press must be idled before the context menu dialog exists for the next line to
        // fetch.
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Rondane er slettet", ShadowToast.getTextOfLatestToast());
        assertFalse(rondane.exists());
        Area deleted = area(601);
        // Deleting removes the file and clears all three flags in the row rather than removing the
        // row itself.
        assertFalse(deleted.downloadedTurkart || deleted.downloadedSkikart || deleted.isViewed);
        // The one row left is Femunden, as the click below opens area 602.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof OfflineMapFragment);
        assertTrue(activity.getSharedPreferences("OfflineMapInfo", Context.MODE_PRIVATE).getBoolean("isActive", false));
        // Opening an area records its id in offlineAreaPrefs and marks OfflineMapInfo active; the
        // map screen is shown in the same container.
        assertEquals(602, activity.getSharedPreferences("offlineAreaPrefs", Context.MODE_PRIVATE).getInt("areaid", 0));
        assertTrue(femunden.exists());
    }

    @Test
    public void noAreaDialogMissingFilesPromptAndDrawerRefresh() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(1, OfflineAreasFragment.class);
        // With no downloaded areas, opening the screen shows a dialog titled "Ingen områder".
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ingen områder", ((TextView) none.findViewById(R.id.alertTitle)).getText().toString());

        // An area is downloaded meanwhile; its file is gone again when it is opened.
        Area area = new Area(604, "Trollheimen", "trollheimen", 62.8, 9.2, 20, 62.5, 8.8, 63.1, 9.6, "");
        area.downloadedTurkart = true;
        area.save();
        // The broadcast makes the drawer re-read its count after the row is saved directly.
        activity.sendBroadcast(new Intent("no.zalnodor.UPDATENAVBAR"));
        idle();
        assertEquals("Offline kart (1)", drawer().getAdapter().getItem(1));

        // Every screen of the drawer, with their action bar menus.
        open(2, DownloadAreasFragment.class);
        // Rows 0 to 3 are the online map, offline areas, download areas and settings screens.
        open(3, SettingsFragment.class);
        open(0, OnlineMapFragment.class);
        ListView list = open(1, OfflineAreasFragment.class);
        // Trollheimen's row says downloaded but saveArea was never called for it, so no .mbtiles
        // file exists and the app shows the area_is_gone prompt instead of the map.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.area_is_gone),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof OfflineAreasFragment);
    }

    private ListView drawer() {
        return (ListView) activity.findViewById(R.id.drawer_list);
    }

    /** Picks a drawer row and waits for its screen, with the options menu built. */
    private ListView open(int row, final Class<?> screen) throws Exception {
        // The view is null and both position and id are the row number.
        drawer().performItemClick(null, row, row);
        waitFor(() -> screen.isInstance(activity.getFragmentManager().findFragmentById(R.id.container)));
        // Rebuilding the options menu and idling builds the action bar menu of the new screen.
        activity.invalidateOptionsMenu();
        idle();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before the caller
        // reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Area area(int areaid) {
        // Fetches the row by areaid with ActiveAndroid; executeSingle yields the first match.
        return new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
    }

    /**
     * An area with the map files of the downloaded types; returns the file of the first type.
     */
    private static File saveArea(int areaid, String name, String filename, boolean tur, boolean ski, boolean viewed) {
        Area area = new Area(areaid, name, filename, 61.5, 8.5, 10, 61.0, 8.0, 62.0, 9.0, "");
        // 1 for a hiking map, otherwise 2.
        area.currentMaptype = tur ? 1 : 2;
        area.downloadedTurkart = tur;
        area.downloadedSkikart = ski;
        area.isViewed = viewed;
        area.save();
        // The name is the filename plus "_tur" when tur is set, else "_ski"; saveArea(602,
        // "Femunden", "femunden", false, true, true) gives femunden_ski.mbtiles.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("mbtiles"), filename + (tur ? "_tur" : "_ski") + ".mbtiles");
        // Only that one file is written, holding an empty tiles table; for an area with no
        // download the returned file is never created.
        if (tur || ski) {
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.close();
        }
        return file;
    }
}
