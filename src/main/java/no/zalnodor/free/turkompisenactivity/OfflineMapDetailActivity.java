package no.zalnodor.free.turkompisenactivity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import no.zalnodor.free.turkompisenactivity.fragment.MapDownloadFragment;

/**
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link no.zalnodor.free.turkompisenactivity.fragment.MapDownloadFragment}.
 */
public class OfflineMapDetailActivity extends ActionBarActivity
	implements MapDownloadFragment.OnFragmentInteractionListener {
    long tripId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_detail_view);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null ) {

            // A missing "areaid" extra falls back to 0, which is then handed to newInstance.
            int areaid = getIntent().getIntExtra("areaid",0);
            MapDownloadFragment mapDownloadFragment =  MapDownloadFragment.newInstance(areaid);
            // Flags the fragment as showing an offline map; it is set before the commit below, so
            // the flag is already in place when the fragment is created.
            mapDownloadFragment.setIsOfflineMap(true);
            mapDownloadFragment.setArguments(getIntent().getExtras());

            // This uses the framework fragment manager, so MapDownloadFragment has to be a
            // framework fragment, not a support one.
            getFragmentManager().beginTransaction().add(R.id.fragment_container, mapDownloadFragment).commit();

        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;

        switch (id) {
            case android.R.id.home:
                // The Up button behaves like the Back button here.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }
}
