/*
 * A singleton that starts map downloads through DownloadManager and records each one as a
 * MapDownloadDBObject row. initDownloadFile builds the base URL from screen density and the map
 * provider setting; initCustomDownloadFile takes it from the caller. Both store the Context and
 * base URL in shared fields, then check connectivity and free space before startDownloadFile
 * enqueues the file, saves a row and prefetches a preview image. Because the single instance keeps
 * this state between calls, each start call overwrites the Context and URL used by the next
 * download.
 */
package no.zalnodor.free.turkompisenactivity.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;

public class MapDownloader  {
    /**
     * These must match the values MapReadyReceiver passes in; only 1 and 2 produce a URL.
     */
    private static final int MAPTYPE_TURKART = 1;
    private static final int MAPTYPE_SKIKART = 2;
    private DownloadManager downloadManager;
    /**
     * Holds only the most recently enqueued id; the receiver matches ids through the stored rows,
     * not this field.
     */
    private long downloadId;
    /**
     * getScreenWidth casts this to Activity, so the non-custom image path needs an Activity
     * Context here.
     */
    private Context mainActivity;
    private String baseURL;

    /**
     * Created on the first call to getInstance and shared by every caller after that.
     */
    private static MapDownloader instance = null;

    protected MapDownloader() {
        // Exist only to defeat instantiation.
    }

    public static MapDownloader getInstance() {
        if(instance == null) {
            instance = new MapDownloader();
        }
        return instance;
    }

    /**
     * The given URL is used as it is; startDownloadFile appends the area filename and the map
     * suffix to it.
     */
    public void initCustomDownloadFile(Area area, String baseURL, int maptype, Context context){
        this.mainActivity = context;
        this.baseURL = baseURL;
        checkConnectionBeforeDownload(area,maptype);
    }


    public void initDownloadFile(Area area, int maptype, Context context){

        this.mainActivity = context;

        DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
        // density times 160 gives dpi, for example 2.0 gives 320, which takes the high-definition
        // folder, while 1.5 gives 240, which takes the normal one.
        int dpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor editor = settings.edit();
        String mapType;

        String mapSource = settings.getString("pref_mapProvider", "kartverket");
        // Any provider setting other than "kartverket" selects the "osm" folder.
        if(mapSource.equals("kartverket")) mapType="kartverket";
        else mapType="osm";

        if(dpi > 300){
            baseURL = mainActivity.getResources().getString(R.string.base_url) + "/mbtiles_"+mapType+"_highdef_unzipped/";
        }else{
            baseURL = mainActivity.getResources().getString(R.string.base_url) + "/mbtiles_"+mapType+"_unzipped/";
        }

        checkConnectionBeforeDownload(area,maptype);
    }

    /**
     * Cancels every download for the area: each row with its area id is removed from
     * DownloadManager and from the database. The nav bar is then told to refresh.
     */
    public void cancel(Area area, Context context) {
        this.mainActivity = context;
        downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        List<MapDownloadDBObject> mapDownloadDBObjects = new Select().from(MapDownloadDBObject.class).execute();

        for(Iterator<MapDownloadDBObject> i = mapDownloadDBObjects.iterator();i.hasNext();){
            MapDownloadDBObject mapDownloadDBObject = i.next();

            if(mapDownloadDBObject.getDownloadAreaId() == area.areaid) {
                downloadManager.remove(mapDownloadDBObject.getDownloadId());
                mapDownloadDBObject.delete();
                mapDownloadDBObject.save();
            }
        }

        Intent updateNavBarIntent = new Intent();
        updateNavBarIntent.setAction("no.zalnodor.UPDATENAVBAR");
        mainActivity.sendBroadcast(updateNavBarIntent);
    }

    /**
     * True if any stored row has this area id, whatever its tur or ski flags say.
     */
    public boolean isAreaDownloading(Area area){

        boolean isDownloading = false;

        List<MapDownloadDBObject> mapDownloadDBObjects = new Select().from(MapDownloadDBObject.class).execute();

        for(Iterator<MapDownloadDBObject> i = mapDownloadDBObjects.iterator();i.hasNext();){
            MapDownloadDBObject mapDownloadDBObject = i.next();

            if(mapDownloadDBObject.getDownloadAreaId() == area.areaid) {
                isDownloading = true;
            }
        }

        return isDownloading;
    }

    private void checkConnectionBeforeDownload(Area area, int maptype){

        AppInternetStatus internetStatus = AppInternetStatus.getInstance(mainActivity);

        if(internetStatus.isOnline(mainActivity)) {
            // Needs mounted external storage and more than 200 MB free; either failure shows the
            // same no_sdcard toast.
            if (isExternalStorageWritable() && getAvailableSpaceInMB() > 200) {
                startDownloadFile(area, maptype);
            } else {
                Toast.makeText(mainActivity, R.string.no_sdcard, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(mainActivity, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public, so a direct call skips the connectivity and space checks and uses whatever Context
     * and baseURL an earlier init call left.
     */
    public void startDownloadFile(Area area, int maptype) {

        Toast.makeText(mainActivity, "Laster ned " + area.name, Toast.LENGTH_SHORT).show();
        downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        String url = "";
        String fileEnd = "";
        String description = "";

        // A maptype other than 1 or 2 leaves url, fileEnd and description empty.
        if(maptype == MAPTYPE_TURKART){
            fileEnd = "_tur.mbtiles";
            url = baseURL + area.filename + fileEnd;
            description = "Turkart";
        }else if(maptype == MAPTYPE_SKIKART){
            fileEnd = "_ski.mbtiles";
            url = baseURL + area.filename + fileEnd;
            description = "Skikart";
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Zalnodor - " + area.name + " " +description);
        // DownloadManager writes into the app's external "mbtiles" directory under the area
        // filename plus suffix, the same path checked below.
        request.setDestinationInExternalFilesDir(mainActivity, "mbtiles", area.filename+fileEnd);

        // An existing file at that path is deleted before enqueueing, so the old copy does not
        // stay at the destination.
        if (isFileExists (mainActivity.getExternalFilesDir(
                "mbtiles") + "/" + area.filename+fileEnd)) {
            deleteFile(mainActivity.getExternalFilesDir(
                    "mbtiles") + "/" + area.filename+fileEnd);
        }

        // MapDownloadReceiver later matches this id against the broadcast's EXTRA_DOWNLOAD_ID.
        downloadId = downloadManager.enqueue(request);
        // For maptype 1 or 2 exactly one of the two flags is true, which is what the receiver
        // reads to mark tur or ski as downloaded.
        MapDownloadDBObject mapDownloadDBObject = new MapDownloadDBObject(downloadId,area.areaid,maptype==MAPTYPE_TURKART?true:false, maptype==MAPTYPE_SKIKART?true:false);
        mapDownloadDBObject.save();

        cacheAreaImage(area);
    }

    /**
     * fetch() loads the image into Picasso's cache without showing it.
     */
    public void cacheAreaImage(Area area) {

        if(!area.isCustomMap) {
            // Asks the backend's convert endpoint for the area's first image at screen width, as a
            // JPEG at quality 50.
            String url = mainActivity.getResources().getString(R.string.backend_url) + "/convert/?url=" + area.imageOneUrl + "&width=" + Integer.toString(getScreenWidth()) + "&format=jpg&quality=50";
            Picasso.with(mainActivity)
                    .load(url)
                    .fetch();

        }else{
            // A GeoJSON polygon over the area's bounding box, with points in lon, lat order. The
            // fifth point repeats the first to close the ring.
            String geojson = "{\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {" + "\"fill-opacity\": 0.1, " + "\"stroke-width\": 4, " + "\"stroke\": \"#2196F3\"}," +
                    "      \"geometry\": {\n" +
                    "        \"type\": \"Polygon\",\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              " + area.minLon +",\n" +
                    "              " + area.minLat + "\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              " + area.minLon + ",\n" +
                    "              " + area.maxLat + "\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              " + area.maxLon + ",\n" +
                    "              " + area.maxLat + "\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              " + area.maxLon + ",\n" +
                    "              " + area.minLat + "\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              " + area.minLon + ",\n" +
                    "              " + area.minLat + "\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ]\n" +
                    "      }" +
                    "}";

            // Removes all whitespace so the GeoJSON placed in the URL is compact; no value in the
            // template contains spaces.
            geojson = geojson.replaceAll("\\s+","");

            // The URL-encoded GeoJSON goes inside geojson(...) in the path, with auto framing at
            // 600x400@2x.
            String mapURL = "http://api.tiles.mapbox.com/v4/exampleuser.mapid/geojson(" + URLEncoder.encode(geojson) +")/auto/600x400@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

            Picasso.with(mainActivity)
                    .load(mapURL)
                    .fetch();
        }
    }

    /* Checks if external storage is mounted */
    public static boolean isSdPresent() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private int getScreenWidth() {
        // Throws ClassCastException if mainActivity is not an Activity.
        Display display = ((Activity)mainActivity).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Measures free space on the external storage root, not the app's own directory. For example,
     * 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, and integer division by 1,048,576
     * yields 3906 MB.
     */
    public static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace = -1L;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying so the product does not overflow int.
        availableSpace = (long) stat.getAvailableBlocks() *
                (long) stat.getBlockSize();
        return availableSpace/SIZE_MB;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable, unlike isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns false if the file could not be deleted; startDownloadFile ignores the result.
     */
    private boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }
}
