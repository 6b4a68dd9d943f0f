/*
 * Mirrors one stored map row as a mutable bean filled through setters. Its flag-like fields
 * (issolved, isdraft) and its type and mission are plain ints, so they default to zero and take
 * any value. The one non-zero default is the id.
 */
package org.norvalio.pushbox.model;

/**
 * One row of push_box_table. An id of -1 means the row is not stored yet.
 */
public class PushBoxMapBean {

	/**
	 * The initializer runs before any setter can, so a bean stays at -1 until setId is called
	 * explicitly.
	 */
	private int id = -1;
	private String name;
	private int type;
	private int issolved;
	/**
	 * Any string is kept as given; the bean does not check that the file exists.
	 */
	private String mapFileName;
	/**
	 * An int, not a boolean, so the bean accepts any value and starts at 0.
	 */
	private int isdraft;
	private int missionid;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getIssolved() {
		return issolved;
	}
	public void setIssolved(int issolved) {
		this.issolved = issolved;
	}
	public String getMapFileName() {
		return mapFileName;
	}
	public void setMapFileName(String mapFileName) {
		this.mapFileName = mapFileName;
	}
	public int getIsdraft() {
		return isdraft;
	}
	public void setIsdraft(int isdraft) {
		this.isdraft = isdraft;
	}
	public int getMissionid() {
		return missionid;
	}
	public void setMissionid(int missionid) {
		this.missionid = missionid;
	}
}
