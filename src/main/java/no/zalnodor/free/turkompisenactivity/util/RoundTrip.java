/*
 * Holds one round trip's summary: its distance, climb and descent, start point, bounding box,
 * walking time, elevation string and encoded route geometry. The full constructor copies every
 * argument into its field and then derives imageURL, a static map image URL. That URL draws the
 * route path and puts a single pin at the start coordinates. The empty constructor sets nothing,
 * so imageURL stays null until it is assigned.
 */
package no.zalnodor.free.turkompisenactivity.util;

import java.net.URLEncoder;

public class RoundTrip {
    public long id;
    public double distance;
    public int heightUp;
    public int heightDown;
    public double startLat;
    public double startLon;
    public int hours;
    public int minutes;
    public String startPointName;
    public String imageURL;
    public String routeGeometry;
    public String elevation;
    public double maxLat;
    public double minLat;
    public double maxLon;
    public double minLon;
    public float lineArea;

    public RoundTrip() {
    }

    public RoundTrip(long id, double distance, int heightUp, int heightDown, String routeGeometry, double startLat, double startLon, String startPointName, String elevation, double maxLat, double minLat, double maxLon, double minLon, int hours, int minutes) {


        this.id = id;
        this.distance = distance;
        this.heightUp = heightUp;
        this.heightDown = heightDown;
        this.startLat = startLat;
        this.startLon = startLon;
        this.routeGeometry = routeGeometry;
        this.startPointName = startPointName;
        this.elevation = elevation;
        this.maxLat = maxLat;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.minLon = minLon;
        this.hours = hours;
        this.minutes = minutes;

        // The pin takes startLon before startLat, and routeGeometry is URL-encoded, so it must be
        // non-null here.
        this.imageURL = "http://api.tiles.mapbox.com/v4/YOUR_MAPBOX_MAP_ID/path-3+f44+f44("
                + URLEncoder.encode(routeGeometry) + "),pin-m-circle-stroked+03A9F4("
                + Double.toString(startLon) + "," + Double.toString(startLat) + ")/auto/600x400.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
    }
}
