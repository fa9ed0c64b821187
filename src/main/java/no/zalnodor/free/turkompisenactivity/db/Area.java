/*
 * ActiveAndroid model for the Areas table, one row per map area. A row holds the area's centre,
 * bounding box, zoom range, current map type, download and state flags, text and image URLs. The
 * no-argument constructor leaves every field at its Java default. The eleven-argument constructor
 * fills identity, position, size, bounds and the first image URL, and gives every other column a
 * fixed default.
 */
package no.zalnodor.free.turkompisenactivity.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Areas")
public class Area extends Model {
	
	/**
	 * Values for currentMaptype; a new outline starts with MAPTYPE_TURKART, which is 1.
	 */
	private static final int MAPTYPE_TURKART = 1;
	private static final int MAPTYPE_SKIKART = 2;

	/**
	 * areaid and filename are both declared unique, so no two rows of this table may share either
	 * value.
	 */
	@Column(name = "areaid", unique = true)
	public int areaid;
	
	@Column(name = "name")
	public String name;
	
	@Column(name = "filename", unique = true)
	public String filename;
	
	@Column(name = "latitude")
	public double lat;
	
	@Column(name = "longitude")
	public double lon;
	
	@Column(name = "minlat")
	public double minLat;
	
	@Column(name = "minlon")
	public double minLon;
	
	@Column(name = "maxlat")
	public double maxLat;
	
	@Column(name = "maxlon")
	public double maxLon;
	
	@Column(name = "size")
	public int size;
	
	@Column(name = "zoomlevel")
	public int zoomlevel;
	
	@Column(name = "maxZoomlevel")
	public int maxZoomlevel;
	
	@Column(name = "currentMaptype")
	public int currentMaptype;
	
	@Column(name = "date")
	public String date;
	
	@Column(name = "downloadedTurkart")
	public boolean downloadedTurkart;
	
	@Column(name = "downloadedSkikart")
	public boolean downloadedSkikart;
	
	@Column(name = "isViewed")
	public boolean isViewed;
	
	@Column(name = "isCustomMap")
	public boolean isCustomMap;
	
	@Column(name = "isPreparing")
	public boolean isPreparing;
	
	@Column(name = "overviewMap")
	public boolean overviewMap;
	
	@Column(name = "comment")
	public String comment;
	
	@Column(name = "description")
	public String description;
	
	@Column(name = "imageOneUrl")
	public String imageOneUrl;
	
	@Column(name = "imageTwoUrl")
	public String imageTwoUrl;
	
	@Column(name = "imageThreeUrl")
	public String imageThreeUrl;
	
	@Column(name = "imageSkiMapUrl")
	public String imageSkiMapUrl;
	
	@Column(name = "imageHikingMapUrl")
	public String imageHikingMapUrl;
	
	@Column(name = "isActive")
	public boolean isActive;

	public Area() {
		super();
	}
	
	// Create just the outline
	public Area(int areaid, String name, String filename, double lat, double lon, int size, double minLat, double minLon, double maxLat, double maxLon, String imageOneUrl) {
		this.areaid = areaid;
		this.name = name;
		this.filename = filename;
		this.lat = lat;
		this.lon = lon;
		this.minLat = minLat;
		this.minLon = minLon;
		this.maxLat = maxLat;
		this.maxLon = maxLon;
		this.size = size;
		this.zoomlevel = 12;
		this.maxZoomlevel = 15;
		this.currentMaptype = MAPTYPE_TURKART;
		
		this.date = "20. februar";
		this.downloadedTurkart = false;
		this.downloadedSkikart = false;
		this.isViewed = false;
		this.isCustomMap = false;
		this.isPreparing = false;
		this.overviewMap = false;
		this.comment = "";
		this.description = "";
		this.imageOneUrl = imageOneUrl;
		this.imageTwoUrl = "";
		this.imageThreeUrl = "";
		this.imageSkiMapUrl = "";
		this.imageHikingMapUrl = "";
		this.isActive = true;
	}

	public String getName() {
		return this.name;
	}
	
}
