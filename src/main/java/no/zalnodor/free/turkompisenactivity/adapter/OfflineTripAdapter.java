/*
 * Binds saved trips to list rows, each with a map image, a title, and delete and open buttons.
 * Tapping the image opens TripDetailViewActivity for the trip with a request code. The open button
 * returns the trip id to the calling activity and finishes it. Delete removes the trip from the
 * database and from the list after confirmation. Each row's progress bar stays visible until
 * Picasso reports that the image has loaded.
 */
package no.zalnodor.free.turkompisenactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.TripDetailViewActivity;
import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.util.OfflineTrip;

public class OfflineTripAdapter extends ArrayAdapter<OfflineTrip> {

    /**
     * Request code sent with the detail screen's intent, so the calling activity can recognise the
     * result that comes back.
     */
    private static final int SHOW_OFFLINE_TRIP = 9999;
    int layoutResId;
    Context context;
    List<OfflineTrip> data = null;
    /**
     * Holds the bar of the most recently inflated row; the bar each row uses while loading is kept
     * in its holder.
     */
    ProgressBar progressBar = null;

    public OfflineTripAdapter(Context context, int layoutResId, List<OfflineTrip> data) {
        super(context, layoutResId, data);
        this.layoutResId = layoutResId;
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        OfflineTripHolder holder = null;
        final OfflineTrip offlineTrip = data.get(position);
        // Inflation and view lookup happen only for a new row; the holder then travels in the
        // row's tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            // Show progressbar while image loads
            progressBar = (ProgressBar) row.findViewById(R.id.map_progressbar);
            progressBar.setVisibility(View.VISIBLE);

            holder = new OfflineTripHolder();
            holder.progressBar = progressBar;
            holder.image = (ImageView) row.findViewById(R.id.roundTripImage);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.deleteButton = (ImageButton) row.findViewById(R.id.delete);
            holder.openButton = (ImageButton) row.findViewById(R.id.open);

            row.setTag(holder);
        } else {
            holder = (OfflineTripHolder) row.getTag();
        }

        // Listeners are bound on every call so recycled rows act on their current trip
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen treats any non-zero tripId as a saved trip. Its button returns
                // tripId as a String, the same form the open button here sends.
                Intent intent = new Intent(context, TripDetailViewActivity.class);
                intent.putExtra("tripId", offlineTrip.id);
                ((Activity) context).startActivityForResult(intent, SHOW_OFFLINE_TRIP);

            }
        });

        final OfflineTripAdapter adapter = this;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Alert before deleting trip
                AlertDialog.Builder deleteAlertBuilder = new AlertDialog.Builder(context, R.style.WhiteBackgroundAlert);
                deleteAlertBuilder.setTitle(R.string.delete_trip_title);
                deleteAlertBuilder.setMessage(R.string.delete_trip_text);
                deleteAlertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                deleteAlertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row is deleted first. Then the entry at the position
                        // captured when the row was bound is removed from the list, and the list
                        // is redrawn.
                        new Delete().from(Trips.class).where("Id = ?", offlineTrip.id).execute();
                        data.remove(position);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(context, R.string.delete_trip_confirm, Toast.LENGTH_SHORT).show();
                    }
                });
                AlertDialog deleteAlert = deleteAlertBuilder.create();
                deleteAlert.show();
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The id is returned as a String under tripId with RESULT_OK, matching the extra
                // the detail screen returns for saved trips.
                returnIntent.putExtra("tripId", String.valueOf(offlineTrip.id));
                ((Activity) context).setResult(Activity.RESULT_OK, returnIntent);
                ((Activity)context).finish();

            }
        });

        // Round trips have no destination, so their title names only the start point.
        if (offlineTrip.isRoundTrip) {
            holder.title.setText("Rundtur fra " + offlineTrip.startPointName);
        } else {
            holder.title.setText(offlineTrip.startPointName + " til " + offlineTrip.endPointName);
        }

        //Set image
        final ImageView image = holder.image;
        // A recycled row shows its own bar again until the new trip's image loads
        holder.progressBar.setVisibility(View.VISIBLE);

        Picasso.with(context)
                .load(offlineTrip.imageURL)
                .fit()
                .centerCrop()
                .into(holder.image, new ImageLoadedCallback(holder.progressBar) {
                    // Inside this anonymous subclass, progressBar resolves to the field inherited
                    // from ImageLoadedCallback, which holds this row's bar rather than the
                    // adapter's field. On a load error nothing hides the bar.
                    @Override
                    public void onSuccess() {
                        image.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
        return row;
    }

    static class OfflineTripHolder {
        ImageView image;
        TextView title;
        ImageButton deleteButton;
        ImageButton openButton;
        ProgressBar progressBar;
    }

    /**
     * Base callback with empty handlers that stores a progress bar for subclasses to use; getView
     * overrides only onSuccess.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;

        public ImageLoadedCallback(ProgressBar progBar) {
            progressBar = progBar;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {
        }
    }
}
