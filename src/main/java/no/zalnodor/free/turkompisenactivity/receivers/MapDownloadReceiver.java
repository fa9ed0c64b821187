/*
 * Handles the system DownloadManager's completion broadcast for map files. It first checks that
 * the broadcast's download id belongs to a stored MapDownloadDBObject row flagged as fetching a
 * tur or ski map, and ignores any other id. For a known id it reads the status and reason from
 * DownloadManager. A failure shows a toast and deletes the matching rows. A success marks the Area
 * as downloaded, may spend one download token in the default SharedPreferences, posts a
 * notification for custom maps, deletes the row and broadcasts UPDATENAVBAR and DOWNLOADMAP.
 */
package no.zalnodor.free.turkompisenactivity.receivers;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.util.List;

import no.zalnodor.free.turkompisenactivity.OfflineContentActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.MapDownloadDBObject;

public class MapDownloadReceiver extends BroadcastReceiver {

    /**
     * Reassigned at the start of every onReceive, so nothing carries over between broadcasts
     * through this field.
     */
    private DownloadManager downloadManager;


    @Override
    public void onReceive(Context ctxt, Intent intent) {

        downloadManager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);

        // Defaults to 0 when the extra is absent, so such a broadcast only matches a row whose
        // stored id is 0.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        Log.d("MainActivity", " Id fra downloadmanager - " + id);

        // Set if at least one row has this id and a tur or ski flag; a row with both flags false
        // never counts, even when its id matches.
        boolean zalnodorId = false;
        // This list is loaded once and reused by every branch below, so the delete loops act on
        // rows as they stood before the query.
        List<MapDownloadDBObject> mapDownloadDBObjects = new Select().from(MapDownloadDBObject.class).execute();
        for(int i=0;i<mapDownloadDBObjects.size();i++){
            if(mapDownloadDBObjects.get(i).isDownloadingSkikart() || mapDownloadDBObjects.get(i).isDownloadingTurkart()) {
                if(mapDownloadDBObjects.get(i).getDownloadId() == id){
                    zalnodorId = true;
                }
            }
        }

        if(!zalnodorId){
            Log.v("DownloadAreasFragment - ","Ingnoring unrelated download " + id);
        }else{

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);

            Cursor cursor = downloadManager.query(q);

            // moveToFirst returns false when DownloadManager has no row for the id, for example
            // after the download was removed. Then nothing is deleted, and the cursor is still
            // closed further down.
            if (!cursor.moveToFirst()) {
                Log.e("DownloadAreasFragment - ","Empty row");
            }else {


                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);
                // The ERROR_* codes are reported in the reason column, not the status column
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);

                // The two specific reasons are tested before the general status check, so they get
                // their own messages instead of the general one.
                if (DownloadManager.ERROR_DEVICE_NOT_FOUND == reason) {
                    Log.w("DownloadAreasFragment - ","Download Failed - no device found");
                    Toast.makeText(ctxt, R.string.download_error_device_not_found, Toast.LENGTH_LONG).show();

                    // Deletes every stored row with this id, so duplicate rows are cleared as
                    // well.
                    for(int i=0;i<mapDownloadDBObjects.size();i++){
                        if(id == mapDownloadDBObjects.get(i).getDownloadId()){
                            mapDownloadDBObjects.get(i).delete();
                        }
                    }


                } else if (DownloadManager.ERROR_INSUFFICIENT_SPACE == reason) {
                    Log.w("DownloadAreasFragment - ","Download Failed - insufficien space");
                    Toast.makeText(ctxt, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show();

                    for(int i=0;i<mapDownloadDBObjects.size();i++){
                        if(id == mapDownloadDBObjects.get(i).getDownloadId()){
                            mapDownloadDBObjects.get(i).delete();
                        }
                    }

                } else if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(statusIndex)) {
                    Log.w("DownloadAreasFragment - ","Download Failed");
                    Toast.makeText(ctxt, R.string.download_error_general, Toast.LENGTH_LONG).show();

                    for(int i=0;i<mapDownloadDBObjects.size();i++){
                        if(id == mapDownloadDBObjects.get(i).getDownloadId()){
                            mapDownloadDBObjects.get(i).delete();
                        }
                    }

                } else {

                    for(int i=0;i<mapDownloadDBObjects.size();i++){
                        if(id == mapDownloadDBObjects.get(i).getDownloadId()){

                            long currentDownloadId = mapDownloadDBObjects.get(i).getDownloadId();

                            // Finds the Area through the row's area id; the flags below decide
                            // which map kind is marked.
                            Area area = new Select().from(Area.class).where("areaid = ?", mapDownloadDBObjects.get(i).getDownloadAreaId()).executeSingle();

                            // When a row has both flags set, only the tur flag is applied.
                            if(mapDownloadDBObjects.get(i).isDownloadingTurkart()){
                                area.downloadedTurkart = true;
                            }else if(mapDownloadDBObjects.get(i).isDownloadingSkikart()){
                                area.downloadedSkikart = true;
                            }

                            area.save();

                            // The current row is still stored, since it is deleted only further
                            // down, so the count includes it. An area fetching both tur and ski
                            // has 2 rows: the first completion sees 2 and keeps the tokens, the
                            // second sees 1 and spends one. The result is one token per area.
                            List<MapDownloadDBObject> mapDownloadsWithAreaId = new Select().from(MapDownloadDBObject.class).where("downloadAreaId = ?", mapDownloadDBObjects.get(i).getDownloadAreaId()).execute();

                            if(mapDownloadsWithAreaId.size() == 1){
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctxt);
                                SharedPreferences.Editor editor = preferences.edit();

                                // Use 3 as the default number of tokens.
                                int tokens = preferences.getInt("downloadTokens", 3);

                                editor.putInt("downloadTokens", tokens-1);
                                // commit writes synchronously, before the broadcasts below go out.
                                editor.commit();
                            }

                            Log.v("MainActivity - ","Lastet ned omr\u00e5de " + area.name);
                            Toast.makeText(ctxt, area.name + " er lastet ned", Toast.LENGTH_LONG).show();

                            // Only custom maps get a system notification; other areas get just the
                            // toast.
                            if(area.isCustomMap) {
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(ctxt)
                                                .setSmallIcon(R.drawable.ic_map_white_18dp)
                                                .setContentTitle("Zalnodor - offline kart").setAutoCancel(true)
                                                .setContentText(area.name + " er n\u00e5 lastet ned.");


                                area.save();

                                Intent resultIntent = new Intent(ctxt, OfflineContentActivity.class);

                                PendingIntent pendingIntent =
                                        PendingIntent.getActivity(ctxt, 0, resultIntent, 0);

                                mBuilder.setContentIntent(pendingIntent);

                                // A fixed id means each new custom-map notification replaces the
                                // previous one instead of stacking.
                                int mNotificationId = 999;

                                NotificationManager mNotificationManager =
                                        (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

                                mNotificationManager.notify(mNotificationId, mBuilder.build());
                            }

                            // Must come after the count above; deleting first would drop the count
                            // by one and change when a token is spent.
                            mapDownloadDBObjects.get(i).delete();

                            Intent updateNavBarIntent = new Intent();
                            updateNavBarIntent.setAction("no.zalnodor.UPDATENAVBAR");
                            ctxt.sendBroadcast(updateNavBarIntent);

                            Intent mapDownloadIntent = new Intent();
                            mapDownloadIntent.setAction("no.zalnodor.DOWNLOADMAP");
                            ctxt.sendBroadcast(mapDownloadIntent);

                        }
                    }
                }
            }
            // Reached whether or not the cursor had a row.
            cursor.close();
        }
    }

}
