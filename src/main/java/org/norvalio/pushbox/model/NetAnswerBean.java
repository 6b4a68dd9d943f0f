/*
 * Describes one uploaded answer to a question map as a plain mutable bean. It holds an id, upor,
 * upload date, step count and a user id, all set through setters without checks.
 */
package org.norvalio.pushbox.model;

import java.util.Date;

/**
 * One answer to a question map: who uploaded it, when, and its step count.
 */
public class NetAnswerBean {

	private int id;
	/**
	 * upor and userId are set separately; nothing here checks that they name the same user.
	 */
	private String upor;
	private Date uploadDate;
	/**
	 * Stored exactly as given; zero until set.
	 */
	private int count;
	private int userId;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUpor() {
		return upor;
	}
	public void setUpor(String upor) {
		this.upor = upor;
	}
	public Date getUploadDate() {
		return uploadDate;
	}
	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
}
