/*
 * Covers two dialogs from the map menu and the image upload path from a place pop-up. The upload
 * test taps a place and writes a JPEG of random colour to the cache. shareImage then clicks a
 * pop-up button, picks the file through the share sheet's gallery row and returns the intent that
 * starts UploadImageActivity. That activity is built from the intent and its button is pressed,
 * and the test searches the temporary directory for the backend's stored copy with the same bytes.
 * A second tap checks that the share button of another place carries that place's osm id and name.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import no.zalnodor.free.turkompisenactivity.fragment.OnlineMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legend and share-place dialogs of the map menu, and an image picked for a place in the
 * pop-up, shown in UploadImageActivity and uploaded to the backend.
 */
public class ShareTest extends AppTestBase {

    @Test
    public void menuOpensLegendAndSharePlace() throws Exception {
        Activity activity = PlaceInfoTest.startMap();
        shadowOf(activity).clickMenuItem(R.id.action_legend);
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        assertTrue(PlaceInfoTest.hasText(legend.getWindow().getDecorView(), activity.getString(R.string.legend_title)));

        shadowOf(activity).clickMenuItem(R.id.action_postcard);
        Dialog sharePlace = ShadowDialog.getLatestDialog();
        // The postcard item must open a new dialog, not show the legend again.
        assertNotSame(legend, sharePlace);
        assertTrue(sharePlace.isShowing());
        assertTrue(PlaceInfoTest.hasText(sharePlace.getWindow().getDecorView(), "Del sted"));
        ((OnlineMapFragment) activity.getFragmentManager().findFragmentById(R.id.container)).closeShareDialog();
        // closeShareDialog on the map fragment must dismiss the share dialog.
        assertFalse(sharePlace.isShowing());
    }

    @Test
    public void pickedImageIsUploadedForThePlace() throws Exception {
        Activity activity = PlaceInfoTest.startMap();
        // Tapping at these coordinates opens the pop-up for Ullevålseter; waitFor holds the test
        // until its title shows.
        PlaceInfoTest.tapAt(activity, 60.0039, 10.6942);
        waitFor(PlaceInfoTest.popUpTitle(activity, "Ullevålseter"));
        // A picture of its own colour, so that the stored upload is this run's.
        File picture = new File(activity.getCacheDir(), "tur.jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // ORs a random 24-bit colour with an opaque alpha, so 0x123456 becomes 0xff123456, and the
        // JPEG bytes differ from run to run.
        bitmap.eraseColor(0xff000000 | new Random().nextInt(0xffffff));
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent upload = shareImage(activity, R.id.cameraUpload, picture);
        // The upload intent carries the osm id of the tapped place, 1010 for Ullevålseter.
        assertEquals(1010, upload.getIntExtra("osmid", 0));
        Activity uploadActivity = Robolectric.buildActivity(UploadImageActivity.class, upload).setup().get();
        assertEquals("Ullevålseter", PlaceInfoTest.text(uploadActivity, R.id.upload_image_name));
        ImageView thumbnail = (ImageView) uploadActivity.findViewById(R.id.upload_image_thumbnail);
        // The 800 pixel wide picture is shown as a 400 pixel wide thumbnail, half its width.
        assertEquals(400, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        uploadActivity.findViewById(R.id.upload_image_button).performClick();
        final String done = uploadActivity.getString(R.string.upload_image_done);
        // The upload finishes later, so the test waits for the done toast before searching for the
        // stored file.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The backend keeps each upload in its temporary folder under the osm id.
        byte[] bytes = Files.readAllBytes(picture.toPath());
        boolean stored = false;
        // Every temporary folder is checked, and a match needs a backend-upload folder holding a
        // file named 1010 with exactly the picture's bytes, so an upload left by an earlier run
        // with another colour does not count.
        for (File dir : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
            File file = new File(dir, "1010");
            stored |= dir.getName().startsWith("backend-upload") && file.isFile()
                    && Arrays.equals(bytes, Files.readAllBytes(file.toPath()));
        }
        assertTrue(stored);

        // "DEL BILDE" of a place without an image shares under that place, not the one before.
        PlaceInfoTest.tapAt(activity, 59.9847, 10.669);
        waitFor(PlaceInfoTest.popUpTitle(activity, "Utsiktspunkt"));
        // This time the picture is shared through the pop-up's show-more button.
        upload = shareImage(activity, R.id.miniPopUpShowMoreButton, picture);
        assertEquals(1009, upload.getIntExtra("osmid", 0));
        assertEquals("Tryvannstårnet", upload.getStringExtra("name"));
    }

    // Opens the share sheet from the button, picks the picture from the gallery and returns the
    // upload screen's intent.
    private static Intent shareImage(Activity activity, int button, File picture) {
        activity.findViewById(button).performClick();
        // The share sheet's rows are the first AdapterView found in the dialog's view tree.
        AdapterView<?> sheet = adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The sheet's first row picks from the gallery.
        sheet.performItemClick(null, 0, sheet.getItemIdAtPosition(0));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Handing the gallery result back to the activity makes it start the upload screen, which
        // is then read as the next started activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        return upload;
    }

    /**
     * Depth-first search that returns the first AdapterView found, or null if the tree has none.
     */
    private static AdapterView<?> adapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
