/*
 * ActiveAndroid model for the Roundtripstemp table. It holds one round trip's start name and
 * position, its route geometry and profile as strings, its bounding box, its distance and its
 * duration split into hours and minutes. Its columns are those of Trips without areaid,
 * endPointName and isRoundTrip.
 */
package no.zalnodor.free.turkompisenactivity.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Roundtripstemp")
public class RoundTripsTemp extends Model {
	
	@Column(name = "startPointName")
	public String startPointName;
	
	@Column(name = "routeProfile")
	public String routeProfile;
	
	@Column(name = "routeGeom")
	public String routeGeom;
	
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
}
