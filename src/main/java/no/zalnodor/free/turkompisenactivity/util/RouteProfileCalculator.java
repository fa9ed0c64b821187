/*
 * Parses a JSON array of elevation records, each holding "distance" and "elev" as strings, into
 * chart points and summary heights in one pass inside the constructor. It tracks the lowest and
 * highest elevation and sums every rise and every drop between consecutive records. The getters
 * only return these stored results. RouteCalculator builds one per route and reads its getters and
 * values for the panel and the chart.
 */
package no.zalnodor.free.turkompisenactivity.util;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteProfileCalculator {

    double distance;
    List<PointValue> values = new ArrayList<PointValue>();
    float routeMinHeight;
    float routeMaxHeight;
    float routeHeightUp;
    float routeHeightDown;

    public RouteProfileCalculator(String routeProfile, double distance) {

        this.distance = distance;
        // A string that is not a JSON array leaves this empty array, giving the starting values
        // below and no chart points.
        JSONArray routeElevation = new JSONArray();
        try {
            routeElevation = new JSONArray(routeProfile);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // Starting values: the first parsed elevation below 100000 becomes the minimum, and any
        // above 0 the maximum.
        float maxHeight = 0;
        float minHeight = 100000;
        float accumulatedHeightUp = 0;
        float accumulatedHeightDown = 0;
        float intervalDistance;
        float elev;
        float currentHeight = 0;

        // Priming currentHeight
        try{
            JSONObject record = (JSONObject) routeElevation.get(0);
            currentHeight = Float.parseFloat(record.getString("elev"));
        }catch(JSONException e){
            e.printStackTrace();
        }

        // Looping json array
        for (int i = 0; i < routeElevation.length(); i++ ) {
            try {
                JSONObject record = (JSONObject) routeElevation.get(i);
                // A record missing either key throws here and is skipped whole, before it changes
                // any totals or points.
                intervalDistance = Float.parseFloat(record.getString("distance"));
                elev = Float.parseFloat(record.getString("elev"));
                // Setting max, min value
                if ( elev < minHeight ) {
                    minHeight = elev;
                }
                if ( elev > maxHeight ) {
                    maxHeight = elev;
                }
                // E.g. elevations 100, 150, 120, 130 give 60 m up (50 + 10) and 30 m down.
                if ( elev > currentHeight ) {
                    accumulatedHeightUp = accumulatedHeightUp + (elev - currentHeight);
                } else if ( elev < currentHeight ) {
                    accumulatedHeightDown = accumulatedHeightDown + (currentHeight - elev);
                }
                currentHeight = elev;

                // Routes over 999 m plot x in km, e.g. a record distance of 2500 becomes 2.5,
                // matching RouteCalculator's axis name.
                if (distance > 999) {
                    values.add(new PointValue(intervalDistance / 1000, elev));
                } else {
                    values.add(new PointValue(intervalDistance, elev));
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        routeMinHeight = minHeight;
        routeMaxHeight = maxHeight;
        routeHeightUp = accumulatedHeightUp;
        routeHeightDown = accumulatedHeightDown;
    }

    public double getMinHeight() {
        return routeMinHeight;
    }

    public double getMaxHeight() {
        return routeMaxHeight;
    }

    public double getHeightUp() {
        return routeHeightUp;
    }

    public double getHeightDown() {
        return routeHeightDown;
    }

    public List<PointValue> getValues() {
        return values;
    }
}
