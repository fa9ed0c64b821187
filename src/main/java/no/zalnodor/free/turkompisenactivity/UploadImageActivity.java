package no.zalnodor.free.turkompisenactivity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import cz.msebera.android.httpclient.Header;

/**
 * Shows an image picked for a place and uploads it to the backend. Started by
 * OnlineMapFragment.passOnChosenImage with the extras thumbnailPath, imagePath, name and osmid.
 */
public class UploadImageActivity extends ActionBarActivity {

    private String imagePath;
    private int osmid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.upload_image_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.upload_image_title);

        String thumbnailPath = getIntent().getStringExtra("thumbnailPath");
        imagePath = getIntent().getStringExtra("imagePath");
        osmid = getIntent().getIntExtra("osmid", 0);

        ImageView thumbnail = (ImageView) findViewById(R.id.upload_image_thumbnail);
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
        TextView name = (TextView) findViewById(R.id.upload_image_name);
        name.setText(getIntent().getStringExtra("name"));

        Button uploadButton = (Button) findViewById(R.id.upload_image_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadImage();
            }
        });
    }

    /**
     * Posts the image as the multipart file part "image" to backend_url/upload/osmid.
     */
    private void uploadImage() {
        RequestParams params = new RequestParams();
        try {
            params.put("image", new File(imagePath));
        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.upload_image_failed, Toast.LENGTH_LONG).show();
            return;
        }
        String url = getString(R.string.backend_url) + "/upload/" + Integer.toString(osmid);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Toast.makeText(UploadImageActivity.this, R.string.upload_image_done, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(UploadImageActivity.this, R.string.upload_image_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
