package org.norvalio.pushbox.model;

import java.util.Date;

/**
 * One user who solved a shared map. Its time is the date the map was solved.
 */
public class ResovedMapUserBean implements LastTimeIdInterface {

	private int id;
	private Date uploadDate;
	private String resovler;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Date getUploadDate() {
		return uploadDate;
	}
	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
	public String getResovler() {
		return resovler;
	}
	public void setResovler(String resovler) {
		this.resovler = resovler;
	}
	public Date getTime() {
		return uploadDate;
	}
}
