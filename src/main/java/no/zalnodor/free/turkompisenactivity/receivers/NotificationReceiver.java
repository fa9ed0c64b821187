package no.zalnodor.free.turkompisenactivity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.zalnodor.free.turkompisenactivity.OfflineContentActivity;

/**
 * Opens OfflineContentActivity on any broadcast it receives, whatever the intent's action or
 * extras.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctxt, Intent intent) {

        openDownloadStatus(ctxt);

    }

    public void openDownloadStatus(Context ctxt) {
        Intent intent = new Intent(ctxt, OfflineContentActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctxt.startActivity(intent);
    }
}
