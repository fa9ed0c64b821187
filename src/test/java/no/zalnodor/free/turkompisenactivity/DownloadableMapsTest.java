/*
 * Checks DownloadableMapsActivity and OfflineMapDetailActivity with Robolectric, starting from
 * Area rows saved directly through the ORM. The map cards lead to MapDownloadFragment. That page's
 * fab first opens a map-type choice, and once a download is running it opens a cancel dialog
 * instead. What the tests check is what reaches DownloadManager, the MapDownloadDBObject rows, the
 * progress arc's alpha and the results the activities finish with. idle moves the paused main
 * looper forward in 50 ms steps, so delayed posts and animations run in order.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.progressarc.ProgressArcView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;
import no.zalnodor.free.turkompisenactivity.fragment.DownloadableMapsFragment;
import no.zalnodor.free.turkompisenactivity.fragment.MapDownloadFragment;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloadable map cards, a map's download page with its map-type choice, cancelling,
 * the purchase request to the caller, and the offline detail's fab.
 */
public class DownloadableMapsTest extends AppTestBase {

    @Before
    public void areasAndStorage() {
        // Frames run only as the clock is moved on, so the endless progress arc animation ends
        // each idle.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Bymarka is saved before Aremarka, but the cards are ordered by name, so Aremarka comes
        // at position 0 and Bymarka at position 1.
        new Area(10, "Bymarka", "bymarka", 63.4, 10.2, 80, 63.3, 10.1, 63.5, 10.3, "").save();
        new Area(11, "Aremarka", "aremarka", 59.2, 11.6, 50, 59.1, 11.5, 59.3, 11.7, "").save();
        // Flagged as a custom map, so the card list leaves it out and shows only two cards.
        Area custom = new Area(12, "Mitt kart", "custom_mitt", 60.0, 10.0, 5, 59.9, 9.9, 60.1, 10.1, "");
        custom.isCustomMap = true;
        custom.save();
    }

    /** Lets the time pass on the main thread in small steps, so delayed posts run as on a device. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The same fab opens the map-type choice while nothing is downloading and the cancel dialog
     * while a download is running, so the latest dialog is whichever the page's state selects.
     */
    private static AlertDialog clickFab(View page) {
        page.findViewById(R.id.download_fab).performClick();
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cardOpensDetailDownloadsChosenTypeAndCancels() throws Exception {
        DownloadableMapsActivity activity = Robolectric.buildActivity(DownloadableMapsActivity.class).setup().get();
        AbsListView list = (AbsListView) activity.findViewById(R.id.downloadable_maps_list);
        // Two cards, since the custom map is filtered out.
        assertEquals(2, list.getAdapter().getCount());
        View card = list.getAdapter().getView(1, null, list);
        assertEquals("Bymarka", ((TextView) card.findViewById(R.id.title)).getText().toString());

        // The card view built above is passed as the clicked view; position 1 opens the Bymarka
        // page.
        list.performItemClick(card, 1, 1);
        idle(100);
        MapDownloadFragment detail = (MapDownloadFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        View page = detail.getView();
        assertEquals("Bymarka", ((TextView) page.findViewById(R.id.title)).getText().toString());

        AlertDialog choice = clickFab(page);
        // Picking the second entry of the choice leads to a single download of the ski map, as
        // checked below.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);

        List<MapDownloadDBObject> rows = new Select().from(MapDownloadDBObject.class).execute();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).isDownloadingSkikart());
        assertEquals(activity.getString(R.string.base_url) + "/mbtiles_kartverket_unzipped/bymarka_ski.mbtiles",
                shadowOf(downloads().getRequest(rows.get(0).getDownloadId())).getUri().toString());
        // The progress arc is shown fully opaque while the download runs.
        View arc = progressArc(page);
        assertEquals(1f, arc.getAlpha(), 0f);

        AlertDialog cancel = clickFab(page);
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A full second lets the delayed work after the cancel run, after which the request and
        // its row are gone and the arc's alpha is 0.
        idle(1000);
        assertEquals(0, downloads().getRequestCount());
        assertEquals(0, new Select().from(MapDownloadDBObject.class).execute().size());
        assertEquals(0f, arc.getAlpha(), 0f);

        // Back returns to the list with its own title; a second Back closes it.
        activity.onBackPressed();
        idle(100);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DownloadableMapsFragment);
        assertEquals(activity.getString(R.string.downloadable_maps_title), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The arc is found by its type among the FABProgressCircle's children, since the lookup uses
     * no id for it.
     */
    private static View progressArc(View page) {
        ViewGroup circle = (FABProgressCircle) page.findViewById(R.id.download_fab_progress);
        for (int i = 0; i < circle.getChildCount(); i++) {
            if (circle.getChildAt(i) instanceof ProgressArcView) {
                return circle.getChildAt(i);
            }
        }
        throw new AssertionError("no progress arc");
    }

    /**
     * With zero tokens, confirming on the page does not download; the activity finishes with
     * RESULT_OK and asks its caller to show the purchase dialog.
     */
    @Test
    public void noTokensAsksCallerToShowPurchase() throws Exception {
        DownloadableMapsActivity activity = Robolectric.buildActivity(DownloadableMapsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("downloadTokens", 0).commit();
        AbsListView list = (AbsListView) activity.findViewById(R.id.downloadable_maps_list);
        list.performItemClick(null, 0, 0);
        idle(100);
        View page = activity.getFragmentManager().findFragmentById(R.id.container).getView();

        clickFab(page).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("show_purchase_dialog", false));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void downloadFromBeforeARestartIsCancelled() throws Exception {
        // A request enqueued directly and saved as a MapDownloadDBObject row for area 10, Bymarka,
        // stands for a download left running before the restart.
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8089/maps/bymarka_tur.mbtiles")));
        new MapDownloadDBObject(id, 10, true, false).save();
        // The app has been restarted since, so its MapDownloader is a new one.
        Field instance = MapDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        DownloadableMapsActivity activity = Robolectric.buildActivity(DownloadableMapsActivity.class).setup().get();
        ((AbsListView) activity.findViewById(R.id.downloadable_maps_list)).performItemClick(null, 1, 1);
        // A longer wait gives the page time to pick up the running download, so the fab opens the
        // cancel dialog, not the map-type choice.
        idle(600);
        clickFab(activity.getFragmentManager().findFragmentById(R.id.container).getView())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Cancelling removes both the request from before the restart and its row.
        assertEquals(0, downloads().getRequestCount());
        assertEquals(0, new Select().from(MapDownloadDBObject.class).execute().size());
    }

    /**
     * Two detail activities for the same area are set up and then torn down in turn; the test
     * passes when neither teardown throws.
     */
    @Test
    public void twoOpenMapPagesBothClose() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineMapDetailActivity.class).putExtra("areaid", 11);
        ActivityController<OfflineMapDetailActivity> first = Robolectric.buildActivity(OfflineMapDetailActivity.class, intent).setup();
        ActivityController<OfflineMapDetailActivity> second = Robolectric.buildActivity(OfflineMapDetailActivity.class, intent).setup();
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }

    /**
     * On the offline detail page the fab downloads nothing; it finishes the activity and returns
     * the areaid as the string "11".
     */
    @Test
    public void offlineDetailFabReturnsAreaid() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineMapDetailActivity.class).putExtra("areaid", 11);
        OfflineMapDetailActivity activity = Robolectric.buildActivity(OfflineMapDetailActivity.class, intent).setup().get();
        // This activity places its fragment in fragment_container, not in the container that
        // DownloadableMapsActivity uses.
        View page = activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Aremarka", ((TextView) page.findViewById(R.id.title)).getText().toString());

        page.findViewById(R.id.download_fab).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("11", shadowOf(activity).getResultIntent().getStringExtra("areaid"));
        assertEquals(0, downloads().getRequestCount());
    }
}
