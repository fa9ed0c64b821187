/*
 * An in-memory record that pairs a DownloadManager id with the Area being fetched and the map
 * kind, tur or ski. The constructor fills every field except downloadAreaId, which stays 0 unless
 * code in the same package assigns it.
 */
package no.zalnodor.free.turkompisenactivity.util;

import no.zalnodor.free.turkompisenactivity.db.Area;

public class MapDownloadObject {

    Area area;
    boolean isDownloadingTurkart = false;
    boolean isDownloadingSkikart = false;
    long downloadId;
    int downloadAreaId;

    public MapDownloadObject(long downloadId, Area area, boolean isDownloadingTurkart, boolean isDownloadingSkikart){
        this.downloadId = downloadId;
        this.area = area;
        this.isDownloadingSkikart = isDownloadingSkikart;
        this.isDownloadingTurkart = isDownloadingTurkart;
    }

    public long getDownloadId(){
        return this.downloadId;
    }

    public Area getArea(){
        return this.area;
    }

    public boolean isDownloadingTurkart(){
        return this.isDownloadingTurkart;
    }

    public boolean isDownloadingSkikart(){
        return this.isDownloadingSkikart;
    }
}
