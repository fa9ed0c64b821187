package no.zalnodor.free.turkompisenactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.adapter.OfflineTripAdapter;
import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.fragment.OfflineMapsFragment;
import no.zalnodor.free.turkompisenactivity.util.OfflineTrip;

/**
 * Shows the saved trips above the downloaded offline maps. A trip chosen here goes back to the
 * caller as the "tripId" String extra, a map's open button as the "areaid" String extra.
 */
public class OfflineContentActivity extends ActionBarActivity implements OfflineMapsFragment.onOfflineMapsFragmentInteraction {

    /**
     * Request code OfflineTripAdapter starts the trip detail view with.
     */
    private static final int SHOW_OFFLINE_TRIP = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_content);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.offline_content_title);

        ListView tripList = (ListView) findViewById(R.id.offline_trips_list);
        tripList.setEmptyView(findViewById(R.id.offline_trips_empty));

        // The adapter removes deleted rows from this list, so it must be a modifiable list.
        List<Trips> trips = new Select().from(Trips.class).execute();
        List<OfflineTrip> offlineTrips = new ArrayList<OfflineTrip>(trips.size());
        for (int i = 0; i < trips.size(); i++) {
            Trips trip = trips.get(i);
            offlineTrips.add(new OfflineTrip(trip.getId(), trip.routeGeom, trip.startPointName, trip.endPointName, trip.isRoundTrip));
        }
        tripList.setAdapter(new OfflineTripAdapter(this, R.layout.offline_content_trip_row, offlineTrips));

        // OfflineMapsFragment is a framework fragment. On re-creation the fragment manager
        // restores it, so it is only added the first time.
        if (findViewById(R.id.offline_maps_container) != null && savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.offline_maps_container, new OfflineMapsFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail view's open button returns the trip id as a String. It is passed on to this
        // activity's caller under the same key, as the list's own open button does.
        if (requestCode == SHOW_OFFLINE_TRIP && resultCode == RESULT_OK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("tripId", data.getStringExtra("tripId"));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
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

    @Override
    public void onOfflineMapsFragmentInteraction(int position) {

    }
}
