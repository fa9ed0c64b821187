/*
 * Checks the map download flow under Robolectric. MapDownloader.initDownloadFile enqueues a
 * DownloadManager request and stores a MapDownloadDBObject row for each map. complete then sets
 * the shadow request's status and broadcasts ACTION_DOWNLOAD_COMPLETE for an id. The assertions
 * read back the rows, the Area flags, the "downloadTokens" preference, toasts and every broadcast
 * sent. ReasonDownloadManagerShadow replaces the DownloadManager shadow for the whole class, so a
 * test picks the failure reason and can see whether the cursor was closed.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.parse.PushService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MapDownloader's requests, the download-complete broadcast handled by MapDownloadReceiver,
 * and a map-ready push handled by MapReadyReceiver.
 */
@Config(shadows = MapDownloadTest.ReasonDownloadManagerShadow.class)
public class MapDownloadTest extends AppTestBase {

    /**
     * Robolectric's DownloadManager cursor always reports reason 0; a real one reports why a
     * download failed. This shadow reports {@link #reason} in the reason column.
     */
    @Implements(DownloadManager.class)
    public static class ReasonDownloadManagerShadow extends ShadowDownloadManager {
        /**
         * Static, so a test sets it without reaching the shadow instance Robolectric creates.
         * storage resets it to 0 before each test.
         */
        static int reason;
        /**
         * The most recent cursor handed out by query, kept so a test can check that the receiver
         * closed it.
         */
        static Cursor cursor;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the shadow's own cursor; every column except the reason column passes through
            // unchanged.
            return cursor = new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // With reason set to ERROR_INSUFFICIENT_SPACE, reading the reason column
                    // returns that code, while the status still comes from the request set by
                    // complete.
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON) ? reason : super.getInt(column);
                }
            };
        }
    }

    private Application app;

    /**
     * Runs before every test: external storage reads as mounted, and its directory reports 100000
     * total, free and available blocks.
     */
    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ReasonDownloadManagerShadow.reason = 0;
    }

    private static DownloadManager downloadManager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static List<MapDownloadDBObject> rows() {
        // Ordered by Id, so index 0 is the first row inserted; the tests rely on the hiking
        // request coming before the ski one.
        return new Select().from(MapDownloadDBObject.class).orderBy("Id").execute();
    }

    private static Area area(int areaid) {
        // Queries the database on every call, so flags written by the receivers since the last
        // call are visible.
        return new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
    }

    /** The download manager finishes a download with this status and tells the app. */
    private void complete(long id, int status) {
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        if (request != null) {
            shadowOf(request).setStatus(status);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the action of every intent broadcast so far, including the completion broadcasts
     * that complete sends.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * One area, two maps, 3 tokens. The first completion sets downloadedTurkart, drops that row
     * and leaves 3 tokens. The second sets downloadedSkikart, empties the table and spends one
     * token, leaving 2.
     */
    @Test
    public void completionMarksAreaAndSpendsOneTokenPerArea() throws Exception {
        DownloadableMapsActivity activity = Robolectric.buildActivity(DownloadableMapsActivity.class).setup().get();
        new Area(20, "Hardangervidda", "hardangervidda", 60.1, 7.5, 300, 59.8, 7.0, 60.4, 8.0, "").save();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("downloadTokens", 3).commit();
        // The argument 1 requests the hiking map and 2 the ski map, as the rows and flags checked
        // below show.
        MapDownloader.getInstance().initDownloadFile(area(20), 1, activity);
        MapDownloader.getInstance().initDownloadFile(area(20), 2, activity);
        long tur = rows().get(0).getDownloadId();
        long ski = rows().get(1).getDownloadId();

        complete(tur, DownloadManager.STATUS_SUCCESSFUL);
        // The receiver queried the download manager for this id and closed the cursor it got back.
        assertTrue(ReasonDownloadManagerShadow.cursor.isClosed());
        assertTrue(area(20).downloadedTurkart);
        assertFalse(area(20).downloadedSkikart);
        assertEquals(1, rows().size());
        // The area's other map is still coming, so no token is spent yet.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("downloadTokens", 0));
        assertEquals("Hardangervidda er lastet ned", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcastActions().contains("no.zalnodor.UPDATENAVBAR"));
        assertTrue(broadcastActions().contains("no.zalnodor.DOWNLOADMAP"));

        complete(ski, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(area(20).downloadedSkikart);
        assertEquals(0, rows().size());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("downloadTokens", 0));
    }

    /**
     * A failed download shows a toast chosen by the reported reason and drops only its own row. A
     * completion for an id that no row holds changes neither the toasts nor the rows. With both
     * maps failed, no area flag is set and UPDATENAVBAR is never sent.
     */
    @Test
    public void failuresToastAndDropRowAndUnknownIdIsIgnored() throws Exception {
        DownloadableMapsActivity activity = Robolectric.buildActivity(DownloadableMapsActivity.class).setup().get();
        new Area(21, "Jotunheimen", "jotunheimen", 61.5, 8.5, 300, 61.3, 8.0, 61.7, 9.0, "").save();
        MapDownloader.getInstance().initDownloadFile(area(21), 1, activity);
        MapDownloader.getInstance().initDownloadFile(area(21), 2, activity);
        long tur = rows().get(0).getDownloadId();
        long ski = rows().get(1).getDownloadId();

        ReasonDownloadManagerShadow.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        complete(tur, DownloadManager.STATUS_FAILED);
        assertEquals(app.getString(R.string.download_error_insufficient_space), ShadowToast.getTextOfLatestToast());
        assertTrue(ReasonDownloadManagerShadow.cursor.isClosed());
        assertEquals(1, rows().size());
        assertEquals(ski, rows().get(0).getDownloadId());

        // ski + 100 is an id that no row holds; an unchanged toast count and row count show it was
        // ignored.
        int toasts = ShadowToast.shownToastCount();
        complete(ski + 100, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, rows().size());

        ReasonDownloadManagerShadow.reason = DownloadManager.ERROR_DEVICE_NOT_FOUND;
        complete(ski, DownloadManager.STATUS_FAILED);
        assertEquals(app.getString(R.string.download_error_device_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        assertFalse(area(21).downloadedTurkart || area(21).downloadedSkikart);
        assertFalse(broadcastActions().contains("no.zalnodor.UPDATENAVBAR"));
    }

    /**
     * A custom area is marked preparing and subscribed to a channel named after its file name. A
     * push on that channel carries JSON with the file name and a base URL. It must start the
     * hiking and the ski download from that URL, clear isPreparing and remove the channel
     * subscription.
     */
    @Test
    public void mapReadyPushStartsBothDownloadsAndUnsubscribes() throws Exception {
        Area custom = new Area(30, "Mitt kart", "custom_5_abc", 60.0, 10.0, 10, 59.9, 9.9, 60.1, 10.1, "");
        custom.isCustomMap = true;
        custom.isPreparing = true;
        custom.save();
        // Subscribing first puts the channel into PushService's stored set, so its later removal
        // can be checked.
        PushService.subscribe(app, "custom_5_abc", OfflineContentActivity.class);
        String url = "http://localhost:8089/maps/custom/";

        app.sendBroadcast(new Intent(PushService.ACTION_PUSH)
                .putExtra("com.parse.Channel", "custom_5_abc")
                .putExtra("com.parse.Data", "{\"filename\":\"custom_5_abc\",\"url\":\"" + url + "\"}"));
        // idle runs the push receiver's queued work before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<MapDownloadDBObject> rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isDownloadingTurkart());
        assertTrue(rows.get(1).isDownloadingSkikart());
        assertEquals(30, rows.get(1).getDownloadAreaId());
        // Each request URI is the pushed url plus the file name plus "_tur.mbtiles" or
        // "_ski.mbtiles".
        assertEquals(url + "custom_5_abc_tur.mbtiles", shadowOf(shadowOf(downloadManager()).getRequest(rows.get(0).getDownloadId())).getUri().toString());
        assertEquals(url + "custom_5_abc_ski.mbtiles", shadowOf(shadowOf(downloadManager()).getRequest(rows.get(1).getDownloadId())).getUri().toString());
        assertFalse(area(30).isPreparing);
        assertFalse(app.getSharedPreferences("com.parse.PushService", Context.MODE_PRIVATE).getStringSet("channels", null).contains("custom_5_abc"));
        assertTrue(broadcastActions().contains("no.zalnodor.DOWNLOADMAP"));
    }
}
