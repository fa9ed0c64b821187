package no.zalnodor.free.turkompisenactivity.util;

/**
 * The place shown in the map's mini pop-up: its title and position. OnlineMapFragment fills it
 * when the pop-up is updated and reads it when a route to the place is started.
 */
public class MiniPopUpView {

    private String title;
    private double lat;
    private double lon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
