package no.zalnodor.free.turkompisenactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import no.zalnodor.free.turkompisenactivity.fragment.SearchPlaceNameFragment;

/**
 * Place search. The text typed in the toolbar is searched by SearchPlaceNameFragment, and the
 * place picked there goes back to the caller as the extras lat, lon, zoom, name, your_position and
 * osmid.
 */
public class SearchPlaceActivity extends ActionBarActivity implements SearchPlaceNameFragment.OnSearchFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place);

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_place_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (savedInstanceState == null) {
            SearchPlaceNameFragment fragment = new SearchPlaceNameFragment();
            // The route field extras (route_search_from, route_search_to and the
            // *_has_your_position flags) decide whether the fragment offers "your position".
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.search_place_container, fragment)
                    .commit();
        }

        EditText searchText = (EditText) toolbar.findViewById(R.id.search_place_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SearchPlaceNameFragment fragment = (SearchPlaceNameFragment) getFragmentManager().findFragmentById(R.id.search_place_container);
                String query = s.toString().trim();
                // Every change searches again; an empty box brings back the start view.
                if (query.length() > 0) {
                    fragment.newSearch(query);
                } else {
                    fragment.showNoSearch();
                }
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

    @Override
    public void onSearchFragmentInteraction(double lat, double lon, int zoom, String placeName, boolean isYourPosition, int osmId, String resultType) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("lat", lat);
        returnIntent.putExtra("lon", lon);
        returnIntent.putExtra("zoom", zoom);
        returnIntent.putExtra("name", placeName);
        returnIntent.putExtra("your_position", isYourPosition);
        returnIntent.putExtra("osmid", osmId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
