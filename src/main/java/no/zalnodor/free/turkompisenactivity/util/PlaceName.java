/*
 * Plain data holder for one place search result: placeName, kommune and fylke strings, a type,
 * lat/lon coordinates, a zoom level, an osmId and a resultType. Both constructors only assign
 * fields; the empty one leaves the strings null and the numbers zero.
 */
package no.zalnodor.free.turkompisenactivity.util;

public class PlaceName {
    public String placeName;
    public String kommune;
    public String fylke;
    public String type;
    public double lat;
    public double lon;
    public int zoom;
    public int osmId;
    public String resultType;

    public PlaceName() {
    }

    public PlaceName(String placeName, String kommune, String fylke, String type, double lat, double lon, int zoom, int osmId, String resultType) {
        this.placeName = placeName;
        this.kommune = kommune;
        this.fylke = fylke;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.osmId = osmId;
        this.resultType = resultType;
    }
}
