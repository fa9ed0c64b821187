/*
 * Opens MBTileMapActivity for an area whose id is stored in offlineAreaPrefs and checks which
 * .mbtiles archive it draws, how it limits zoom, how it offers a missing map type for download and
 * what it writes back to the area's row. saveArea stores the row and writes one-tile archives
 * through writeMbtiles, red for the hiking map and blue for the ski map. drawnTileColour then
 * draws the map onto a probing canvas and reports which of the two colours a drawn bitmap had, so
 * a test can wait until the expected archive shows. writeMbtiles and drawnTileColour are
 * package-private for use by the other tests.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;
import no.zalnodor.free.turkompisenactivity.fragment.OfflineMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline map in MBTileMapActivity, for the area id OfflineMapsFragment leaves in the
 * offlineAreaPrefs preferences. Tiles come from small .mbtiles files written here: the hiking map
 * is red, the ski map blue, so the drawn tiles tell which archive the map shows.
 */
public class OfflineMapTest extends AppTestBase {

    /**
     * The exact colour values matter: drawnTileColour only reports a pixel equal to one of these
     * two.
     */
    private static final int TUR_RED = Color.RED;
    private static final int SKI_BLUE = Color.BLUE;

    @Before
    public void mountStorage() {
        // A device with its external storage mounted, where the maps are downloaded to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 200000 total and 100000 free and available blocks for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
    }

    @Test
    public void showsAreaArchiveWithZoomLimitsAndSwitchesMapType() throws Exception {
        Area area = saveArea(501, "Jotunheimen", "jotunheimen", true, true);
        ActivityController<MBTileMapActivity> controller = openOfflineMap(area);
        MBTileMapActivity activity = controller.get();
        final MapView mapView = (MapView) activity.findViewById(R.id.mapview);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof OfflineMapFragment);
        // Without a saved map type, the hiking archive is the one drawn.
        waitFor(() -> drawnTileColour(mapView) == TUR_RED);

        MapScreenTest.chooseInMapTypeSheet(activity, R.id.skikart_layer);
        waitFor(() -> drawnTileColour(mapView) == SKI_BLUE);

        // saveArea stores 14 as the area's max zoom, so asking for 18 stops at 14.
        mapView.getController().setZoom(18);
        assertEquals(14, mapView.getZoomLevel());
        // Asking for 3 is expected to stop at 12, one level below the area's saved zoom of 13.
        mapView.getController().setZoom(3);
        assertEquals(12, mapView.getZoomLevel());

        // The chosen type is kept in the area's row.
        controller.pause();
        assertEquals(2, reload(area).currentMaptype);
    }

    @Test
    public void fallsBackToDownloadedTypeAndOffersMissingOne() throws Exception {
        Area area = saveArea(502, "Rondane", "rondane", true, false);
        // The row asks for the ski map, which is not downloaded; the map must fall back to the
        // hiking archive.
        area.currentMaptype = 2;
        area.save();
        ActivityController<MBTileMapActivity> controller = openOfflineMap(area);
        MBTileMapActivity activity = controller.get();
        final MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        waitFor(() -> drawnTileColour(mapView) == TUR_RED);

        MapScreenTest.chooseInMapTypeSheet(activity, R.id.skikart_layer);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.skikart_not_available),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer queues a download and records it in a MapDownloadDBObject row tied
        // to the area.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MapDownloadDBObject download = new Select().from(MapDownloadDBObject.class).executeSingle();
        assertEquals(502, download.getDownloadAreaId());
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(download.getDownloadId());
        // The requested file name is the area's filename plus "_ski.mbtiles".
        assertEquals(activity.getString(R.string.base_url) + "/mbtiles_kartverket_unzipped/rondane_ski.mbtiles",
                shadowOf(request).getUri().toString());
        // The hiking map stays shown until the download is done.
        assertEquals(TUR_RED, drawnTileColour(mapView));

        // The download ends while the map is in the background; back on the map the ski map can
        // be chosen, and the map redraws as its tiles load.
        controller.pause();
        // The archive is written and the request marked successful before the completion
        // broadcast, as the real download manager would leave them.
        writeMbtiles(new File(activity.getExternalFilesDir("mbtiles"), "rondane_ski.mbtiles"), 61.5, 8.5, 13, SKI_BLUE);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getDownloadId()));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        MapScreenTest.chooseInMapTypeSheet(activity, R.id.skikart_layer);
        // One draw first makes the map request the new tiles; clearing the flag after it means the
        // wait below only sees the redraw that follows their loading.
        drawnTileColour(mapView);
        shadowOf(mapView).clearWasInvalidated();
        waitFor(() -> shadowOf(mapView).wasInvalidated());
        assertEquals(SKI_BLUE, drawnTileColour(mapView));
    }

    @Test
    public void restoresCentreSavedInAreaRow() throws Exception {
        Area area = saveArea(503, "Hardangervidda", "hardangervidda", true, false);
        ActivityController<MBTileMapActivity> first = openOfflineMap(area);
        MapView mapView = (MapView) first.get().findViewById(R.id.mapview);
        mapView.getController().setZoom(14);
        mapView.getController().setCenter(new GeoPoint(61.7, 8.8));
        // Destroying the activity stores the current centre and zoom in the area's row.
        first.pause().stop().destroy();

        Area saved = reload(area);
        assertEquals(61.7, saved.lat, 0.001);
        assertEquals(8.8, saved.lon, 0.001);
        assertEquals(14, saved.zoomlevel);

        // A new activity for the same area starts from the stored centre and zoom, not from the
        // row's original 61.5, 8.5.
        MapView reopened = (MapView) openOfflineMap(area).get().findViewById(R.id.mapview);
        assertEquals(61.7, reopened.getMapCenter().getLatitude(), 0.001);
        assertEquals(8.8, reopened.getMapCenter().getLongitude(), 0.001);
        assertEquals(14, reopened.getZoomLevel());
    }

    /**
     * An area around 61.5, 8.5 shown from zoom 13, with a max zoom of 14 and archives for the
     * downloaded types.
     */
    private static Area saveArea(int areaid, String name, String filename, boolean tur, boolean ski) throws Exception {
        // The bounds run 0.5 degrees either side of the centre: 61.0 to 62.0 north and 8.0 to 9.0
        // east.
        Area area = new Area(areaid, name, filename, 61.5, 8.5, 10, 61.0, 8.0, 62.0, 9.0, "");
        area.zoomlevel = 13;
        area.maxZoomlevel = 14;
        area.downloadedTurkart = tur;
        area.downloadedSkikart = ski;
        area.save();
        Context context = RuntimeEnvironment.getApplication();
        if (tur) {
            writeMbtiles(new File(context.getExternalFilesDir("mbtiles"), filename + "_tur.mbtiles"), 61.5, 8.5, 13, TUR_RED);
        }
        if (ski) {
            // An area with both types gets both archives, each with a single tile at zoom 13
            // around the centre.
            writeMbtiles(new File(context.getExternalFilesDir("mbtiles"), filename + "_ski.mbtiles"), 61.5, 8.5, 13, SKI_BLUE);
        }
        return area;
    }

    /**
     * Writes an MBTiles archive holding one tile of one colour: the tile that holds lat, lon at
     * the zoom (rows counted from the south, as MBTiles does).
     */
    static void writeMbtiles(File file, double lat, double lon, int zoom, int colour) throws Exception {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The metadata table declares the tile format as png.
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("INSERT INTO metadata (name, value) VALUES ('format', 'png')");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // x and y are the tile indexes of the usual web map grid, counted from the west and from
        // the north; with zoom 1, lon 8.5 and lat 61.5 this gives n 2, x 1 and y 0.
        int n = 1 << zoom;
        int x = (int) Math.floor((lon + 180) / 360 * n);
        double latRad = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        // A 256 by 256 tile filled with the one colour, so any pixel read from it gives that
        // colour.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                image.setRGB(i, j, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", zoom);
        tile.put("tile_column", x);
        // MBTiles counts rows from the south, so y is flipped: with zoom 1 and y 0 the stored row
        // is 2 - 1 - 0 = 1.
        tile.put("tile_row", n - 1 - y);
        tile.put("tile_data", png.toByteArray());
        db.insert("tiles", null, tile);
        db.close();
    }

    /**
     * The way OfflineMapsFragment opens an area: its id under "areaid" in offlineAreaPrefs.
     */
    private static ActivityController<MBTileMapActivity> openOfflineMap(Area area) {
        // commit writes the preference before the activity is built, so the activity reads this
        // area's id.
        RuntimeEnvironment.getApplication().getSharedPreferences("offlineAreaPrefs", Activity.MODE_PRIVATE)
                .edit().putInt("areaid", area.areaid).commit();
        ActivityController<MBTileMapActivity> controller = Robolectric.buildActivity(MBTileMapActivity.class).setup();
        // The fragment moves to the area's saved centre 300 ms after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return controller;
    }

    private static Area reload(Area area) {
        // Reads the stored row again so changes the activity wrote are seen.
        return new Select().from(Area.class).where("areaid = ?", area.areaid).executeSingle();
    }

    /**
     * Draws the map and returns the colour of the archive tile it drew, 0 if none yet.
     */
    static int drawnTileColour(MapView mapView) {
        // A one-element array, since the anonymous canvas below can only change a final variable's
        // contents.
        final int[] colour = {0};
        // The canvas matches the map's size, and each drawBitmap overload is replaced by a check
        // of the bitmap's centre pixel, so nothing is actually painted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
            private void see(Bitmap bitmap) {
                int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                // Pixels of any other colour, such as empty or overlay bitmaps, are ignored; when
                // several tiles match, the last one drawn wins.
                if (c == TUR_RED || c == SKI_BLUE) {
                    colour[0] = c;
                }
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                see(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                see(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                see(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                see(bitmap);
            }
        };
        mapView.draw(canvas);
        // Stays 0 when no drawn bitmap had either tile colour, which is what makes the waitFor
        // loops keep drawing until the tiles have loaded.
        return colour[0];
    }
}
