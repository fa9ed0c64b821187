/*
 * Holds a saved trip's id, place names and round-trip flag, and on construction builds a static
 * map image URL from the encoded route geometry. The constructor decodes the polyline only to read
 * its first and last points. The encoded string itself goes URL-encoded into the path part of the
 * URL, and the points become pins: one at the start for a round trip, and a second at the end
 * otherwise. The empty constructor leaves every field at its default, with imageURL null.
 */
package no.zalnodor.free.turkompisenactivity.util;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

public class OfflineTrip {
    public long id;
    public String startPointName;
    public String endPointName;
    public boolean isRoundTrip;
    public String imageURL;

    public OfflineTrip() {
    }

    public OfflineTrip(long id, String routeGeometry, String startPointName, String endPointName, boolean isRoundTrip) {

        this.id = id;
        this.startPointName = startPointName;
        this.endPointName = endPointName;
        this.isRoundTrip = isRoundTrip;

        PolylineEncoder polylineEncoder = new PolylineEncoder();
        // The geometry must decode to at least one point, or get(0) fails.
        ArrayList<GeoPoint> polyline = polylineEncoder.decode(routeGeometry, 10, false);
        GeoPoint p = polyline.get(0);
        Double startLat = p.getLatitude();
        Double startLon = p.getLongitude();
        p = polyline.get(polyline.size() - 1);
        Double endLat = p.getLatitude();
        Double endLon = p.getLongitude();

        if (isRoundTrip) {
            // Pin coordinates are written longitude first, then latitude, which is the reverse of
            // GeoPoint's order.
            this.imageURL = "http://api.tiles.mapbox.com/v4/YOUR_MAPBOX_MAP_ID/path-3+f44+f44("
                    + URLEncoder.encode(routeGeometry) + "),pin-m-circle-stroked+03A9F4("
                    + Double.toString(startLon) + "," + Double.toString(startLat) + ")/auto/600x400.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        } else {
            // The same image with a second pin at the last point, where the trip ends.
            this.imageURL = "http://api.tiles.mapbox.com/v4/YOUR_MAPBOX_MAP_ID/path-3+f44+f44("
                    + URLEncoder.encode(routeGeometry) + "),pin-m-circle-stroked+03A9F4("
                    + Double.toString(startLon) + "," + Double.toString(startLat) + "),pin-m-circle-stroked+03A9F4("
                    + Double.toString(endLon) + "," + Double.toString(endLat) + ")/auto/600x400.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        }
    }
}
