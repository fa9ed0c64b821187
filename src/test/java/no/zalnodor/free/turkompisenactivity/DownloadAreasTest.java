/*
 * Drives MainActivity through Robolectric against the local backend that AppTestBase starts, and
 * checks the area download list end to end. openDownloads opens the list from the drawer and waits
 * until the backend's three areas are shown. Those areas are also stored as Area rows, which the
 * tests read back and edit through the ORM. The timestamp "updateDate" in the fragment's tracking
 * preferences decides whether opening the list fetches again. The download dialog's checkboxes,
 * size text, token count and Wi-Fi preference then decide between a purchase prompt, a Wi-Fi
 * warning and DownloadManager requests.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;
import no.zalnodor.free.turkompisenactivity.fragment.DownloadAreasFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download list reached through MainActivity's drawer, filled from the backend's area
 * list, and its download dialog.
 */
public class DownloadAreasTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void storage() {
        // Mounted external storage with registered StatFs figures gives any storage or free-space
        // check on the download path a mounted volume with space to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Opens the download list in the drawer and waits for the backend's three areas. */
    private ListView openDownloads() throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Drawer position 2 is the entry that puts a DownloadAreasFragment into the container, as
        // the next wait checks.
        drawer.performItemClick(null, 2, 2);
        // Polled, because the fragment switch and the backend answer both land later through the
        // main looper, which waitFor keeps idling.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof DownloadAreasFragment);
        // Read only after the fragment is in place, since android.R.id.list belongs to the
        // fragment's layout.
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter may be set before the rows arrive, so the count of 3 is waited for as well.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Looks up one stored row by the backend's areaid, not by the ORM's own id; it gives null when
     * no row has that areaid.
     */
    private static Area area(int areaid) {
        return new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
    }

    /**
     * The latest dialog is taken after idling, since the tap only posts the dialog for the looper
     * to show.
     */
    private AlertDialog openDialog(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstOpeningStoresAreasAndLaterFetchUpdatesKnownArea() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openDownloads();

        // Position 1 is Nordmarka nord, whose stored row has areaid 2, as the lookup below checks.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("Nordmarka nord", row.get("name"));
        assertEquals("62 mb", row.get("filesize"));
        assertEquals("Oppdatert sist: 12. mars 2015", row.get("date"));
        Area stored = area(2);
        assertEquals("nordmarka_nord", stored.filename);
        assertEquals(60.06, stored.lat, 1e-9);

        // Opened again within the half hour, the list is not fetched and the half hour still
        // counts from the fetch.
        long fetched = System.currentTimeMillis() - 20 * 60 * 1000;
        // Stored with commit rather than apply, so the fragment reads the new timestamp as soon as
        // the list is opened.
        activity.getSharedPreferences(DownloadAreasFragment.PREFS_NAME_TRACKING, Context.MODE_PRIVATE).edit().putLong("updateDate", fetched).commit();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        // Drawer position 0 leaves the download list, so the next openDownloads creates the
        // fragment anew and runs its fetch check again.
        shadowOf(Looper.getMainLooper()).idle();
        openDownloads();
        // The timestamp is unchanged, so this opening did not fetch, and the list still reached
        // its three rows from the stored areas.
        assertEquals(fetched, activity.getSharedPreferences(DownloadAreasFragment.PREFS_NAME_TRACKING, Context.MODE_PRIVATE).getLong("updateDate", 0));

        // Local edits to the stored row, so the later fetch shows which fields it overwrites and
        // which it keeps.
        stored.name = "Egen Nordmarka";
        stored.size = 1;
        stored.date = "1. januar 2014";
        stored.description = "gammel";
        stored.save();
        // Half an hour has passed since the list was last opened.
        activity.getSharedPreferences(DownloadAreasFragment.PREFS_NAME_TRACKING, Context.MODE_PRIVATE).edit()
                .putLong("updateDate", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        openDownloads();

        // The fetch finishes on another thread, so the size is polled until the backend's 62
        // replaces the local 1.
        waitFor(() -> area(2).size == 62);
        Area updated = area(2);
        assertEquals("12. mars 2015", updated.date);
        assertTrue(updated.description.startsWith("Kikut"));
        // Size, date and description come from the backend again, while the locally changed name
        // is kept.
        assertEquals("Egen Nordmarka", updated.name);
        // The fetch updated the known area in place, matched by areaid, rather than adding a
        // fourth row.
        assertEquals(3, new Select().from(Area.class).execute().size());
    }

    /**
     * With Nordmarka nord marked as having its hiking map and no download tokens, the dialog
     * leaves only the ski map checked, and confirming leads to a purchase prompt instead of a
     * download.
     */
    @Test
    public void downloadedTypeIsClearedAndNoTokensAsksToBuy() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDownloads();
        // The flag is set on the stored row after the first fetch, so the next opening shows it.
        Area nord = area(2);
        nord.downloadedTurkart = true;
        nord.save();
        // Opened again, the list shows the stored areas, Nordmarka nord now with its hiking map.
        ListView list = openDownloads();
        // Zero tokens are set after the list has opened, before the dialog is shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("downloadTokens", 0).commit();

        AlertDialog dialog = openDialog(list, 1);
        assertEquals("Nordmarka nord", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        CheckBox turkart = (CheckBox) dialog.findViewById(R.id.checkBox_turkart);
        CheckBox skikart = (CheckBox) dialog.findViewById(R.id.checkBox_skikart);
        // The hiking map is already downloaded, so its box starts unchecked, while the ski map
        // starts checked.
        assertFalse(turkart.isChecked());
        assertTrue(skikart.isChecked());
        TextView size = (TextView) dialog.findViewById(R.id.size);
        // The list shows 62 mb for this area; with only one of the two types checked the dialog
        // shows 31, and unticking the ski map as well gives 0.
        assertEquals("Området er på 31 mb", size.getText().toString());
        skikart.performClick();
        assertEquals("Området er på 0 mb", size.getText().toString());
        skikart.performClick();
        assertEquals("Området er på 31 mb", size.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, purchase);
        assertEquals("Kjøp", purchase.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase is not completed here, so the toast reports it unpaid, no token is added
        // and nothing is enqueued.
        assertEquals(activity.getString(R.string.main_purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("downloadTokens", -1));
        assertEquals(0, downloads().getRequestCount());
    }

    /**
     * With one token and the Wi-Fi-only preference set, both map types of the chosen area are
     * enqueued once the warning is confirmed.
     */
    @Test
    public void withTokensEachCheckedTypeIsEnqueuedAfterWifiWarning() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openDownloads();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("downloadTokens", 1).putBoolean("pref_download_connectionType", true).commit();

        // Filtered to "sør", the only row is Nordmarka sør, and its tap opens that area.
        DownloadAreasFragment fragment = (DownloadAreasFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Setting the search text without submitting still filters the adapter, leaving Nordmarka
        // sør at position 0.
        fragment.mSearchView.setQuery("sør", false);
        assertEquals(1, list.getAdapter().getCount());
        AlertDialog dialog = openDialog(list, 0);
        assertEquals("Nordmarka sør", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The device is on mobile data, so the Wi-Fi-only preference asks first.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, warning);
        // Nothing is enqueued while the warning is open.
        assertEquals(0, downloads().getRequestCount());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The single token gives two requests, one for each checked type.
        assertEquals(2, downloads().getRequestCount());
        // Nordmarka sør has areaid 1; ordered by Id, the ski download was stored first and the
        // hiking one second.
        List<MapDownloadDBObject> rows = new Select().from(MapDownloadDBObject.class).where("downloadAreaId = ?", 1).orderBy("Id").execute();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isDownloadingSkikart());
        assertTrue(rows.get(1).isDownloadingTurkart());
        // Each URL is the base url, the folder, the area's filename and a suffix for the type,
        // _ski or _tur.
        String base = activity.getString(R.string.base_url) + "/mbtiles_kartverket_unzipped/nordmarka_sor";
        assertEquals(base + "_ski.mbtiles", shadowOf(downloads().getRequest(rows.get(0).getDownloadId())).getUri().toString());
        DownloadManager.Request tur = downloads().getRequest(rows.get(1).getDownloadId());
        assertEquals(base + "_tur.mbtiles", shadowOf(tur).getUri().toString());
        // The hiking file is written under an mbtiles folder with the same name as in its URL.
        assertTrue(shadowOf(tur).getDestination().getPath().endsWith("/mbtiles/nordmarka_sor_tur.mbtiles"));
    }

    /**
     * The fragment is replaced before the backend's answer arrives; the test passes when that late
     * answer breaks nothing and the list still fills with three rows when it is opened again.
     */
    @Test
    public void leavingBeforeTheAreasArriveAndComingBack() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The map is picked again before the backend has answered.
        drawer.performItemClick(null, 2, 2);
        // Runs the switch at once, so the download list is gone before the backend can answer.
        activity.getFragmentManager().executePendingTransactions();
        drawer.performItemClick(null, 0, 0);
        activity.getFragmentManager().executePendingTransactions();
        openDownloads();
    }

    /**
     * Robolectric's view of the app's DownloadManager, which counts and keeps the enqueued
     * requests.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
