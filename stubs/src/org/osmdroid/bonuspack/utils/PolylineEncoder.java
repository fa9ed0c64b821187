// Stand-in for osmbonuspack (not served by any registry): the encoded polyline format. Precision 10 is
// the standard 1E5 polyline (coordinates times 1E6 / precision); is3D adds an altitude per point.
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class PolylineEncoder {

    public static ArrayList<GeoPoint> decode(String encodedPath, int precision, boolean is3D) {
        double factor = 1E6 / precision;
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        int[] index = {0};
        int lat = 0, lon = 0, alt = 0;
        while (index[0] < encodedPath.length()) {
            lat += decodeValue(encodedPath, index);
            lon += decodeValue(encodedPath, index);
            if (is3D) {
                alt += decodeValue(encodedPath, index);
                points.add(new GeoPoint(lat / factor, lon / factor, alt / 100.0));
            } else {
                points.add(new GeoPoint(lat / factor, lon / factor));
            }
        }
        return points;
    }

    public static String encode(ArrayList<GeoPoint> points, int precision) {
        double factor = 1E6 / precision;
        StringBuilder encoded = new StringBuilder();
        long prevLat = 0, prevLon = 0;
        for (GeoPoint p : points) {
            long lat = Math.round(p.getLatitude() * factor);
            long lon = Math.round(p.getLongitude() * factor);
            encodeValue(lat - prevLat, encoded);
            encodeValue(lon - prevLon, encoded);
            prevLat = lat;
            prevLon = lon;
        }
        return encoded.toString();
    }

    private static int decodeValue(String encoded, int[] index) {
        int result = 0, shift = 0, b;
        do {
            b = encoded.charAt(index[0]++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        value = value < 0 ? ~(value << 1) : (value << 1);
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }
}
