/*
 * Binds a list of downloadable map areas to rows that show a title bar over a map image, with the
 * bar's colour taken from the image. In offline list mode, each row also looks up its Area record
 * and marks areas that are downloaded but not yet viewed as new. Such rows also offer a delete
 * button that removes the area's tile files after confirmation, and an open button that returns
 * the area id to the calling activity. Images come either straight from a custom map's own URL or
 * through the backend's convert endpoint, sized to the screen.
 */
package no.zalnodor.free.turkompisenactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.DownloadableMap;

public class DownloadableMapAdapter extends ArrayAdapter<DownloadableMap> {

    int layoutResId;
    Context context;
    List<DownloadableMap> data = null;
    /**
     * True when the rows represent areas stored on the device. It switches on the database lookup,
     * the delete and open handling, and full-width images.
     */
    boolean offlineMapList;
    ProgressBar progressBar = null;

    /**
     * The context must be an Activity, since getView, the open handler and getScreenWidth all cast
     * it to one.
     */
    public DownloadableMapAdapter(Context context, int layoutResId, List<DownloadableMap> data, boolean offlineMapList) {
        super(context, layoutResId, data);
        this.layoutResId = layoutResId;
        this.context = context;
        this.data = data;
        this.offlineMapList = offlineMapList;

    }

    @Override
    public View getView (final int position, View row, ViewGroup parent){
        DownloadMapHolder holder = null;
        final DownloadableMap downloadableMap = data.get(position);

        // A new row is inflated only when no recycled one is offered. Its child views are looked
        // up once and kept in a holder attached as the row's tag, so recycled rows reuse them.
        if(row == null){
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new DownloadMapHolder();
            holder.image = (ImageView)row.findViewById(R.id.image);
            holder.title = (TextView)row.findViewById(R.id.title);
            holder.bar = (RelativeLayout)row.findViewById(R.id.bar);
            holder.delete = (ImageButton)row.findViewById(R.id.delete);
            holder.open = (ImageButton)row.findViewById(R.id.open);
            holder.newText = (TextView)row.findViewById(R.id.offline_map_new_text);

            row.setTag(holder);
        }else{
            holder = (DownloadMapHolder)row.getTag();
        }

        if(offlineMapList){
            // Queried on every bind, using the list item's id as the Area row id. The record is
            // captured for the delete and open handlers below.
            final Area area = new Select().from(Area.class).where("Id = ?", downloadableMap.id).executeSingle();

           // The new marker shows only for an area not yet viewed that has at least one map kind
           // downloaded.
           if(area.isViewed == false && (area.downloadedTurkart == true || area.downloadedSkikart == true)){
               holder.newText.setVisibility(View.VISIBLE);
               Log.d("Area navn view vi: ", area.name);
           }else{
               holder.newText.setVisibility(View.GONE);
               Log.d("Area navn view gone: ", area.name);
           }

            holder.delete.setVisibility(View.VISIBLE);
            // Kept in a final local so the dialog's inner listener can call notifyDataSetChanged
            // on this adapter.
            final DownloadableMapAdapter adapter = this;
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Alert before deleting area
                    AlertDialog.Builder deleteAlertBuilder = new AlertDialog.Builder(context, R.style.WhiteBackgroundAlert);
                    deleteAlertBuilder.setTitle(R.string.delete_map_title);
                    deleteAlertBuilder.setMessage(R.string.delete_map_text);
                    // Cancel only dismisses the dialog; nothing is changed.
                    deleteAlertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                            }
                            });
                    deleteAlertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is the one captured when the row was bound. The
                                    // entry leaves the list and the display before deleteArea
                                    // removes the files and resets the record.
                                    data.remove(position);
                                    adapter.notifyDataSetChanged();
                                    deleteArea(area);
                                    Toast.makeText(context, R.string.delete_map_confirm, Toast.LENGTH_SHORT).show();
                                }
                            });
                    AlertDialog deleteAlert = deleteAlertBuilder.create();
                    deleteAlert.show();
                }
            });

            holder.open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    // The area id goes back as a String under areaid with RESULT_OK, and the list
                    // activity finishes.
                    returnIntent.putExtra("areaid", String.valueOf(area.areaid));
                    ((Activity) context).setResult(Activity.RESULT_OK, returnIntent);
                    ((Activity)context).finish();

                }
            });

        }

        // Set data
        holder.title.setText(downloadableMap.name);

        //Set image
        final DownloadMapHolder mapHolder = holder;
        int screenWidth;
        // Offline rows request an image as wide as the screen and other rows half of it, so a
        // display 1080 pixels wide asks for 1080 or 540 pixels.
        if(offlineMapList){
            screenWidth = getScreenWidth();
        } else{
            screenWidth = getScreenWidth() / 2;
        }
        //Set url
        String url;
        // A custom map's image URL is loaded as is. Any other URL is wrapped in the backend
        // convert request with that width, JPEG format and quality 50.
        if (downloadableMap.isCustomMap == true) {
            url = downloadableMap.imageURL;
        } else {
          url = context.getResources().getString(R.string.backend_url) + "/convert/?url=" + downloadableMap.imageURL + "&width=" + Integer.toString(screenWidth) + "&format=jpg&quality=50";
        }
        //Load and fit image according to screen resolution with Picasso
        Picasso.with(context)
                .load(url)
                .fit()
                .centerCrop()
                .into(holder.image, new ImageLoadedCallback(progressBar) {
                    @Override
                    public void onSuccess() {

                        // Runs after Picasso has placed the image. The bitmap is read back from
                        // the image view, and its dark vibrant swatch, if one exists, colours the
                        // title bar and the title text.
                        Bitmap bitmap = ((BitmapDrawable)mapHolder.image.getDrawable()).getBitmap();

                        Palette palette = Palette.generate(bitmap);

                        Palette.Swatch swatch = palette.getDarkVibrantSwatch();

                        if(swatch != null) {
                            mapHolder.bar.setBackgroundColor(swatch.getRgb());
                            mapHolder.title.setTextColor(swatch.getTitleTextColor());
                        }
                    }
                });
        return row;
    }

    /**
     * Callback with empty handlers that only stores a progress bar; getView subclasses it and
     * overrides onSuccess, so load errors do nothing.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;

        public ImageLoadedCallback(ProgressBar progBar){
            progressBar = progBar;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {
        }
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    static class DownloadMapHolder {
            ImageView image;
            TextView title;
            RelativeLayout bar;
            ImageButton delete;
            ImageButton open;
            TextView newText;
        }

    /**
     * Width in pixels of the default display, read through the Activity's window manager.
     */
    private int getScreenWidth(){
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * For each map kind the area has downloaded, the matching tile file in the app's external
     * mbtiles directory is deleted if it is present. For filename area1, the paths end in
     * area1_ski.mbtiles and area1_tur.mbtiles. The record itself is kept, reset to not downloaded
     * and not viewed, and saved.
     */
    public void deleteArea(Area area) {

        if (area.downloadedSkikart == true) {
            //If file exists, delete it. If file do not exist, do nothing
            if (isFileExists(context.getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles")) {
                deleteFile(context.getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles");
            }
        }

        if (area.downloadedTurkart == true) {
            //If file exists, delete it. If file do not exist, do nothing
            if (isFileExists(context.getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles")) {
                deleteFile(context.getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles");
            }
        }

        area.isViewed = false;
        area.downloadedTurkart = false;
        area.downloadedSkikart = false;
        area.save();
    }

    private boolean isFileExists(String Path) {
        File file = new File(Path);
        return file.exists();
    }

    /**
     * Returns whether the delete succeeded; deleteArea ignores the result.
     */
    private boolean deleteFile(String Path) {
        File file = new File(Path);
        return file.delete();
    }
}
