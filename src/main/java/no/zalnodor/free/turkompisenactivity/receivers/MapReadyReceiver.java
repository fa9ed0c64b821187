/*
 * Handles a Parse push whose JSON data names a prepared map file and its download URL. It finds
 * the Area with that filename and starts both a tur and a ski download through the MapDownloader
 * singleton, using the pushed URL as the base. It then clears isPreparing, saves the area and
 * unsubscribes from the push channel named after the file. It always broadcasts the two refresh
 * actions, even when the push could not be parsed.
 */
package no.zalnodor.free.turkompisenactivity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.query.Select;
import com.parse.PushService;

import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class MapReadyReceiver extends BroadcastReceiver {

    /**
     * Must equal MapDownloader's private values 1 and 2, which decide the file suffix and the
     * stored flags.
     */
    private static final int MAPTYPE_TURKART = 1;
    private static final int MAPTYPE_SKIKART = 2;

    private static final String TAG = "MapReadyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Empty defaults mean a JSON error skips the download branch but still sends the
        // broadcasts.
        String filename = "";
        String url = "";

        try {
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.parse.Channel");
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            filename = json.getString("filename");
            url = json.getString("url");
        } catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }

        // url may still be empty if "filename" parsed and "url" then threw.
        if(!filename.equals("")) {
            Area area = new Select().from(Area.class).where("filename = ?", filename).executeSingle();

            MapDownloader mapDownloader = MapDownloader.getInstance();
            mapDownloader.initCustomDownloadFile(area, url, MAPTYPE_TURKART, context);
            mapDownloader.initCustomDownloadFile(area, url, MAPTYPE_SKIKART, context);
            area.isPreparing = false;
            area.save();

            PushService.unsubscribe(context,area.filename);


        }

        Intent updateNavBarIntent = new Intent();
        updateNavBarIntent.setAction("no.zalnodor.UPDATENAVBAR");
        context.sendBroadcast(updateNavBarIntent);

        Intent mapDownloadIntent = new Intent();
        mapDownloadIntent.setAction("no.zalnodor.DOWNLOADMAP");
        context.sendBroadcast(mapDownloadIntent);

    }


}
