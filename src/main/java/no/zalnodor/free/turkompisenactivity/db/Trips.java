/*
 * ActiveAndroid model for the Trips table, one stored route. A row holds start and end names,
 * geometry and elevation profile as strings, bounding box, distance, hours and minutes, and
 * whether the route is a round trip. The four-argument constructor sets isRoundTrip false and the
 * three-argument one sets it true. Neither constructor fills areaid, coordinates, distance or
 * time, so callers assign those before save.
 */
package no.zalnodor.free.turkompisenactivity.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Trips")
public class Trips extends Model {
	
	/**
	 * Unlike areaid in Area, this column is not declared unique.
	 */
	@Column(name = "areaid")
	public int areaid;
	
	@Column(name = "startPointName")
	public String startPointName;
	
	@Column(name = "routeProfile")
	public String routeProfile;
	
	@Column(name = "routeGeom")
	public String routeGeom;
	
	@Column(name = "endPointName")
	public String endPointName;
	
	@Column(name = "startLat")
	public double startLat;
	
	@Column(name = "startLon")
	public double startLon;
	
	@Column(name = "maxLat")
	public double maxLat;
    
    @Column(name = "minLat")
    public double minLat;
    
    @Column(name = "maxLon")
    public double maxLon;
    
    @Column(name = "minLon")
    public double minLon;
	
	@Column(name = "distance")
	public double distance;
	
	@Column(name = "hours")
	public int hours;
	
	@Column(name = "minutes")
	public int minutes;
	
	@Column(name = "isRoundTrip")
	public boolean isRoundTrip;
	
	public Trips() {
		super();
	}
	
	public Trips(String startPointName, String endPointName, String route, String routeProfile) {
		this.startPointName = startPointName;
		this.endPointName = endPointName;
		this.routeGeom = route;
		this.routeProfile = routeProfile;
		this.isRoundTrip = false;
	}
	
	public Trips(String startPointName, String route, String routeProfile) {
		this.startPointName = startPointName;
		this.endPointName = this.endPointName;
		this.routeGeom = route;
		this.routeProfile = routeProfile;
		this.isRoundTrip = true;
	}

}
