package no.zalnodor.free.turkompisenactivity.util;

/**
 * Transform between latitude/longitude and the spherical Mercator projection of the map tiles.
 * SearchPlacenameActivity only creates it; the search bounds it sends are plain latitudes and
 * longitudes.
 */
public class MercatorTransform {

    public MercatorTransform() {
    }
}
