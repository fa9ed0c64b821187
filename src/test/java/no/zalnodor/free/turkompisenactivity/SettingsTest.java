/*
 * Checks the settings screen reached from MainActivity's drawer: deleting cached tiles and offline
 * maps, the version and licence entries, and the subscription entries for an unpaid and a paid
 * account. Each test creates its files and database rows first. openSettings then opens the drawer
 * entry and waits for SettingsFragment, and click taps rows by preference key and drains the main
 * looper so their effects can be checked. External storage is marked mounted before each test and
 * BillingService's paid flag is reset after it, so no test starts from another's billing state.
 */
package no.zalnodor.free.turkompisenactivity;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import no.zalnodor.billing.BillingService;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings reached through MainActivity's drawer ("Innstillinger").
 */
public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings and read by click and the assertions.
     */
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void unpaid() {
        BillingService.setPaidForTest(false, null);
    }

    @Test
    public void clearsCacheAndOfflineMapsShowsVersionLicencesAndUnpaidProSection() throws Exception {
        // A single cached tile under the tile cache base, three directories deep (source folder,
        // zoom 12, column 2170), for the cache deletion to remove.
        File tile = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "zalnodor_turkart_kartverket/12/2170/1190.png");
        tile.getParentFile().mkdirs();
        assertTrue(tile.createNewFile());
        Area area = new Area(701, "Jotunheimen", "jotunheimen", 61.5, 8.5, 10, 61.0, 8.0, 62.0, 9.0, "");
        area.downloadedTurkart = true;
        area.downloadedSkikart = true;
        area.isViewed = true;
        // Marked downloaded for both map kinds and viewed, so the reset of all three flags can be
        // seen below.
        area.save();
        File mbtiles = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("mbtiles"), "jotunheimen_tur.mbtiles");
        File skiMbtiles = new File(mbtiles.getParentFile(), "jotunheimen_ski.mbtiles");
        // These two mbtiles files, named from the area's file name with _tur and _ski, are what
        // deleting offline maps must remove.
        assertTrue(mbtiles.createNewFile() && skiMbtiles.createNewFile());
        openSettings();

        click("delete_map_cache_preference");
        // Three getParentFile steps from the tile reach the source folder, so the whole folder
        // must be gone, not just the tile.
        assertFalse(tile.getParentFile().getParentFile().getParentFile().exists());
        assertEquals(activity.getString(R.string.cached_maps_deleted), ShadowToast.getTextOfLatestToast());

        click("delete_offline_preference");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is confirmed in an AlertDialog; idling after its positive button lets the
        // removal and the toast finish before the checks.
        idle();
        assertFalse(mbtiles.exists() || skiMbtiles.exists());
        // Reloaded from the database by areaid, since the area object above still holds the flags
        // it was saved with.
        Area reset = new Select().from(Area.class).where("areaid = ?", 701).executeSingle();
        assertFalse(reset.downloadedTurkart || reset.downloadedSkikart || reset.isViewed);
        assertEquals(activity.getString(R.string.offline_maps_deleted), ShadowToast.getTextOfLatestToast());

        assertEquals("1.0(1)", settings.findPreference("app_version").getSummary());

        click("open_source_licenses");
        AlertDialog licences = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertEquals(activity.getString(R.string.licenses_text),
                ((TextView) licences.findViewById(android.R.id.message)).getText().toString());

        // The billing stand-in answers unpaid: the upgrade entry stays, nothing is granted.
        assertNull(settings.findPreference("pro_preference"));
        assertNull(settings.findPreference("download_tokens_preference"));
        click("upgrade_preference");
        // With billing unpaid, the upgrade tap only shows the not-paid toast: no pro flag is
        // written to the InAppSubscription preferences, and the upgrade row stays.
        assertEquals(activity.getString(R.string.main_purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("InAppSubscription", 0).contains("pro"));
        assertNotNull(settings.findPreference("upgrade_preference"));
    }

    @Test
    public void paidSubscriptionTurnsUpgradeIntoProEntryWithRenewDate() throws Exception {
        openSettings();
        // Set after the screen is open, so the change can only come from the upgrade tap and not
        // from start-up.
        BillingService.setPaidForTest(true, "1. mai 2026");
        click("upgrade_preference");

        assertTrue(activity.getSharedPreferences("InAppSubscription", 0).getBoolean("pro", false));
        assertEquals(activity.getString(R.string.main_purchase_pro_done), ShadowToast.getTextOfLatestToast());
        assertNull(settings.findPreference("upgrade_preference"));
        // The renew date given to the billing setter appears in the pro entry's summary after
        // "Abonnementet fornyes".
        assertEquals("Abonnementet fornyes 1. mai 2026", settings.findPreference("pro_preference").getSummary());
    }

    private void openSettings() throws Exception {
        // Position and id 3 of the drawer list open the settings; the fragment switch happens
        // later, so the helper waits for SettingsFragment in the container before keeping it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Drains the looper so the preference list is filled before click looks for rows.
        idle();
    }

    /** Taps the row of the preference with the given key in the settings list. */
    private void click(String key) {
        // The list's adapter items are the preferences themselves, so rows are found by key rather
        // than by position, which changes when the upgrade entry gives way to the pro entry.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row has the key, for example a preference removed in the current
        // billing state.
        throw new AssertionError("no row " + key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
