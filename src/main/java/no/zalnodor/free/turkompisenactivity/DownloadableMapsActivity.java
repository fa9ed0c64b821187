package no.zalnodor.free.turkompisenactivity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import no.zalnodor.free.turkompisenactivity.fragment.DownloadableMapsFragment;
import no.zalnodor.free.turkompisenactivity.fragment.MapDownloadFragment;

/**
 * Lists the downloadable maps in a {@link DownloadableMapsFragment}; a tapped map opens its
 * {@link MapDownloadFragment} in the same container.
 */
public class DownloadableMapsActivity extends ActionBarActivity
        implements MapDownloadFragment.OnFragmentInteractionListener, DownloadableMapsFragment.OnDownloadableMapsFragmentInteraction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadable_maps);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.downloadable_maps_title);

        // On re-creation the fragment manager restores the shown fragment and its back stack, so
        // the list is only added the first time.
        if (findViewById(R.id.container) != null && savedInstanceState == null) {
            DownloadableMapsFragment downloadableMapsFragment = new DownloadableMapsFragment();
            downloadableMapsFragment.setArguments(getIntent().getExtras());

            // Both fragments are framework fragments, so the framework fragment manager is used.
            getFragmentManager().beginTransaction().add(R.id.container, downloadableMapsFragment).commit();
        }
    }

    @Override
    public void onDownloadableMapSelected(int areaid) {
        // The list goes on the back stack, so Back returns to it from the map's detail.
        MapDownloadFragment mapDownloadFragment = MapDownloadFragment.newInstance(areaid);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, mapDownloadFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Called by MapDownloadFragment when there are no download tokens left. The caller shows the
     * purchase dialog when it reads "show_purchase_dialog".
     */
    public void showPurchaseDialog() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("show_purchase_dialog", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // ActionBarActivity pops only the support back stack, so the list under a map's page is
        // popped here; the list sets back the bar's title and colour that the page changed.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            getSupportActionBar().setTitle(R.string.downloadable_maps_title);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button behaves like the Back button, so from a map's detail it returns
                // to the list.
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
