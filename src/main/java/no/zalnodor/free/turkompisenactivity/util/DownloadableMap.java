/*
 * A plain mutable holder for one map offered for download: its id, name, image URL and
 * description, plus flags for overview and custom maps. The empty constructor leaves every field
 * at Java defaults.
 */
package no.zalnodor.free.turkompisenactivity.util;

public class DownloadableMap {

    public long id;
    public String name;
    public String imageURL;
    public boolean overviewMap;
    public String description;
    public boolean isCustomMap;

    public DownloadableMap(){

    }

    public DownloadableMap(long id, String name, String imageURL, boolean overviewMap, String description, boolean isCustomMap){
        this.id = id;
        this.name = name;
        this.overviewMap = overviewMap;
        this.description = description;
        this.imageURL = imageURL;
        this.isCustomMap = isCustomMap;
    }
}
