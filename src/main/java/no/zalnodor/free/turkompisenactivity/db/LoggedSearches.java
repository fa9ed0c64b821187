/*
 * ActiveAndroid model for the LoggedSearches table: one logged search result with name, fylke,
 * kommune, type, coordinates, osmId, zoom and a unixtime stamp held as a long.
 */
package no.zalnodor.free.turkompisenactivity.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "LoggedSearches")
public class LoggedSearches extends Model {
	
	@Column(name = "name")
	public String name;
	
	@Column(name = "fylke")
	public String fylke;
	
	@Column(name = "kommune")
	public String kommune;
	
	@Column(name = "unixtime")
	public long unixTime;
	
	@Column(name = "type")
	public String type;
	
	@Column(name = "lat")
	public double lat;
	
	@Column(name = "lon")
	public double lon;
	
	@Column(name = "osmId")
	public int osmId;
	
	@Column(name = "zoom")
	public int zoom;
}
