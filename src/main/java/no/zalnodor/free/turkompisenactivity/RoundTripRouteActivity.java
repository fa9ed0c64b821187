/*
 * Lets the user pick a round-trip length on a range bar and an activity type and a people type on
 * two spinners, and passes each change to a RoundTripFragment through updateRoutes. The range bar
 * listener also shows the length in km and an estimated time, and it stores the length in the
 * distance field, which the spinner listeners then reuse. Each listener reads the other controls'
 * current positions and maps them to ActivityTypes and PeopleTypes values with the same position
 * tables. When the fragment reports a chosen trip id, the TripDetailViewActivity is started for a
 * result. Its returned id is then handed back as this activity's own result before it finishes.
 */
package no.zalnodor.free.turkompisenactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.rangebar.RangeBar;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.fragment.RoundTripFragment;
import no.zalnodor.free.turkompisenactivity.util.ActivityTypes;
import no.zalnodor.free.turkompisenactivity.util.PeopleTypes;

public class RoundTripRouteActivity extends ActionBarActivity implements View.OnClickListener, RoundTripFragment.OnFragmentInteractionListener {
    private Context context;
    /**
     * Maps a spinner label to the speed factor read by calcRouteTime. Every people type has factor
     * 1, so only the activity type changes the estimate.
     */
    Map<String, Integer> activityTypes = new HashMap<String, Integer>();
    Map<String, Integer> peopleTypes = new HashMap<String, Integer>();
    /**
     * Request code for TripDetailViewActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private final static int SHOW_ROUNDTRIP=9997;
    /**
     * Route length used by the spinner listeners. It starts at 10, where onCreate puts the range
     * bar, until the range bar listener first sets it.
     */
    private int distance=10;
    @Override
    public void onClick(View v) {
        Toast.makeText(context, "Spinner activity", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_round_trip_route);

        // Kept for the toast shown in onClick.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.round_trip_toolbar);
        // The toolbar becomes the action bar only if the layout has it, yet the calls below assume
        // some action bar exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Rundturer");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Get text views to indicate length of route
        //LinearLayout, which contains text views
        LinearLayout layout = (LinearLayout) findViewById(R.id.route_length_linla);
        // Walks down the nested LinearLayouts to reach the two text views; each lookup needs the
        // one before it to have found its view.
        layout = (LinearLayout) layout.findViewById(R.id.route_length_detail_linla);
        layout = (LinearLayout) layout.findViewById(R.id.route_length_textview_linla);
        final TextView distanceKm = (TextView) layout.findViewById(R.id.km);
        final TextView distanceTime = (TextView) layout.findViewById(R.id.time);

        // speed factors used to estimate the route time
        activityTypes.put("Ski", 1);
        activityTypes.put("Gående", 2);
        peopleTypes.put("Barnevogn", 1);
        peopleTypes.put("Småbarn", 1);
        peopleTypes.put("Mosjonist", 1);
        peopleTypes.put("Blodsprek", 1);

        //set up the spinners
        final Spinner spinnerActivityType = (Spinner) findViewById(R.id.filter_activity_type_route);
        final Spinner spinnerPeopleType = (Spinner) findViewById(R.id.filter_people_type_route);
        // The order here fixes positions 0 to 3, which every switch below maps to STROLLER,
        // CHILDREN, NORMAL and FAST. Reordering the labels means changing all three switches to
        // match.
        String[] peopleAlts = {"Barnevogn", "Småbarn", "Mosjonist", "Blodsprek"};
        ArrayAdapter<String> peopleTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, peopleAlts);
        // Position 0 ("Gående") maps to HIKING and position 1 ("Ski") to SKIING in the switches
        // below.
        String[] activityAlts = {"Gående", "Ski"};
        ArrayAdapter<String> activityTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, activityAlts);

        spinnerActivityType.setAdapter(activityTypeAdapter);
        spinnerPeopleType.setAdapter(peopleTypeAdapter);
        // Preselects "Mosjonist", the NORMAL people type, which is also the default the switches
        // fall back to.
        spinnerPeopleType.setSelection(2);

        RangeBar rangebar = (RangeBar) findViewById(R.id.rangebar);
        // Places the pin at 10, matching the starting value of the distance field.
        rangebar.setSeekPinByValue(10);

        // All listeners are wired only when the layout has a fragment container; without it the
        // controls stay inert.
        if (findViewById(R.id.fragment_container) != null) {

            // Create a new Fragment to be placed in the activity layout; after a rotation the
            // fragment manager has already restored it there, and the listeners below use that one.
            final RoundTripFragment roundTripFragment = savedInstanceState != null
                    ? (RoundTripFragment) getFragmentManager().findFragmentById(R.id.fragment_container)
                    : new RoundTripFragment();

            // Arguments are set and the fragment is added only on first creation; a restored
            // fragment keeps its own arguments.
            if (savedInstanceState == null) {
                // In case this activity was started with special instructions from an
                // Intent, pass the Intent's extras to the fragment as arguments
                roundTripFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the 'fragment_container'
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs from the Handler post, so the add transaction is committed after
                        // onCreate has returned.
                        getFragmentManager().beginTransaction().add(R.id.fragment_container, roundTripFragment).commit();
                    }
                });
            }

            // Handle changes in the rangebar seekers
            rangebar.setEnabled(true);
            rangebar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                                  int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // Only the right pin is used; the left pin value and index are ignored here.
                    distanceKm.setText(rightPinValue + " km");
                    String activityTypeString = spinnerActivityType.getSelectedItem().toString();
                    String peopleTypeString = spinnerPeopleType.getSelectedItem().toString();
                    // The time estimate is given the pin's distance, one more than its index.
                    distanceTime.setText(calcRouteTime(activityTypeString, peopleTypeString, rightPinIndex+1));
                    PeopleTypes peopleType = PeopleTypes.NORMAL;
                    // Position-to-enum table shared with the spinner listeners. Any other
                    // position, such as -1 when nothing is selected, keeps NORMAL.
                    switch (spinnerPeopleType.getSelectedItemPosition()) {
                        case 0:
                            peopleType = PeopleTypes.STROLLER;
                            break;

                        case 1:
                            peopleType = PeopleTypes.CHILDREN;
                            break;

                        case 2:
                            peopleType = PeopleTypes.NORMAL;
                            break;

                        case 3:
                            peopleType = PeopleTypes.FAST;
                            break;

                        default:
                            break;
                    }

                    ActivityTypes activityType = ActivityTypes.HIKING;
                    switch (spinnerActivityType.getSelectedItemPosition()) {
                        case 0:
                            activityType = ActivityTypes.HIKING;
                            break;

                        case 1:
                            activityType = ActivityTypes.SKIING;
                            break;

                        default:
                            break;
                    }

                    // Stored so the spinner listeners reuse the last chosen length; for example,
                    // right pin index 4 gives distance 5.
                    distance = rightPinIndex+1;

                    // The fragment is refreshed on every pin change with the current spinner
                    // choices.
                    roundTripFragment.updateRoutes(distance, activityType, peopleType);
                }
            });

            // set listener for the activity spinner
            spinnerActivityType.post(new Runnable() {
                @Override
                public void run() {
                    // Registered inside a posted runnable, so the listener is attached after
                    // onCreate returns rather than during it.
                    spinnerActivityType.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView,
                                                       View selectedItemView, int position, long id) {
                                PeopleTypes peopleType = PeopleTypes.NORMAL;
                                switch (spinnerPeopleType.getSelectedItemPosition()) {
                                    case 0:
                                        peopleType = PeopleTypes.STROLLER;
                                        break;

                                    case 1:
                                        peopleType = PeopleTypes.CHILDREN;
                                        break;

                                    case 2:
                                        peopleType = PeopleTypes.NORMAL;
                                        break;

                                    case 3:
                                        peopleType = PeopleTypes.FAST;
                                        break;

                                    default:
                                        break;
                                }
                                // The activity type comes from this spinner's new position; a
                                // position other than 0 or 1 sends no update.
                                switch (position) {
                                    case 0:
                                        roundTripFragment.updateRoutes(distance, ActivityTypes.HIKING, peopleType);
                                        break;
                                    case 1:
                                        roundTripFragment.updateRoutes(distance, ActivityTypes.SKIING, peopleType);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        }
                    );
                }
            });

            // set listener for the people spinner
            spinnerPeopleType.post(new Runnable() {
                @Override
                public void run() {
                    spinnerPeopleType.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView,
                                                       View selectedItemView, int position, long id) {
                                // The activity type is read from the other spinner, with HIKING
                                // kept for an unknown position.
                                ActivityTypes activityType = ActivityTypes.HIKING;
                                switch (spinnerActivityType.getSelectedItemPosition()) {
                                    case 0:
                                        activityType = ActivityTypes.HIKING;
                                        break;

                                    case 1:
                                        activityType = ActivityTypes.SKIING;
                                        break;

                                    default:
                                        break;
                                }

                                // Each of the four positions sends one update with its people
                                // type; any other position sends none.
                                switch (position) {
                                    case 0:
                                        roundTripFragment.updateRoutes(distance, activityType, PeopleTypes.STROLLER);
                                        break;
                                    case 1:
                                        roundTripFragment.updateRoutes(distance, activityType, PeopleTypes.CHILDREN);
                                        break;
                                    case 2:
                                        roundTripFragment.updateRoutes(distance, activityType, PeopleTypes.NORMAL);
                                        break;
                                    case 3:
                                        roundTripFragment.updateRoutes(distance, activityType, PeopleTypes.FAST);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        }
                    );
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so it spans the activity's
        // visible lifetime.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Divides the distance by the product of the two speed factors, with integer division that
     * drops the remainder. For 10 km of "Gående" with "Mosjonist" it gives 10/(2*1) = 5, so "ca 5
     * timer"; for 5 km it gives 2. Both labels must be keys of the maps, because a missing key
     * yields null, which fails when unboxed to int.
     */
    private String calcRouteTime(String activityType, String peopleType, int distance) {
        int iActivityType = activityTypes.get(activityType);
        int iPeopleType = peopleTypes.get(peopleType);

        int time_spent = distance/(iActivityType*iPeopleType);

        return "ca " + Integer.toString(time_spent) + " timer";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the detail view finishes without result data, data is null; the exception is caught
        // and printed, and this activity stays open.
        if(requestCode==SHOW_ROUNDTRIP) { // Returning from route view, with route id
            try {
                long resultMessage=data.getLongExtra("roundTripId",0);

                Intent returnIntent = new Intent();
                // The id is passed on under the same "roundTripId" key to the activity that
                // started this one.
                returnIntent.putExtra("roundTripId",resultMessage);
                setResult(RESULT_OK, returnIntent);
                finish(); //Close this activity
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            onBackPressed();
        } else if (id == R.id.action_settings) {

            // The settings item is consumed without any action.
            ret = true;
        }

        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    /**
     * Called by the fragment with the id of the chosen round trip; the reply arrives in
     * onActivityResult under SHOW_ROUNDTRIP.
     */
    @Override
    public void onFragmentInteraction(long id) {
        // start trip detail view
        Intent intent = new Intent(this, TripDetailViewActivity.class);
        intent.putExtra("roundTripId", id);
        startActivityForResult(intent, SHOW_ROUNDTRIP);

    }
}
