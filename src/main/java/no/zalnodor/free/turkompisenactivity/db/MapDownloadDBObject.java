/*
 * ActiveAndroid model for the MapdownloadDBObject table that ties a download id to an area id,
 * with one flag for each map kind being fetched. The fields are package-private and reached
 * through the getters and setters. Both flags start false unless the four-argument constructor
 * sets them.
 */
package no.zalnodor.free.turkompisenactivity.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MapdownloadDBObject")
public class MapDownloadDBObject extends Model {
	
	@Column(name = "downloadId")
	long downloadId;
	
	@Column(name = "downloadAreaId")
	int downloadAreaId;
	
	@Column(name = "isDownloadingTurkart")
	boolean isDownloadingTurkart = false;
	
	@Column(name = "isDownloadingSkikart")
	boolean isDownloadingSkikart = false;
	
	public MapDownloadDBObject() {
		super();
	}
	
	public MapDownloadDBObject(long downloadId, int downloadAreaId, boolean isDownloadingTurkart, boolean isDownloadingSkikart) {
		this.downloadId = downloadId;
		this.downloadAreaId = downloadAreaId;
		this.isDownloadingSkikart = isDownloadingSkikart;
		this.isDownloadingTurkart = isDownloadingTurkart;
	}

	public int getDownloadAreaId() {
		return this.downloadAreaId;
	}

	public long getDownloadId() {
		return this.downloadId;
	}

	/**
	 * The setters only change the field in memory; the stored row reflects the change once save is
	 * called on this object.
	 */
	public void setIsDownloadingTurkart(boolean isDownloadingTurkart) {
		this.isDownloadingTurkart = isDownloadingTurkart;
	}

	public void setIsDownloadingSkikart(boolean isDownloadingSkikart) {
		this.isDownloadingSkikart = isDownloadingSkikart;
	}

	public boolean isDownloadingTurkart() {
		return this.isDownloadingTurkart;
	}

	public boolean isDownloadingSkikart() {
		return this.isDownloadingSkikart;
	}

}
