/*
 * Holds the fields of one map entry as a mutable bean with getters and setters and no behaviour of
 * its own, so a caller fills it field by field and reads it back. The counts are kept as strings,
 * so any arithmetic on them needs the caller to parse them first.
 */
package org.norvalio.pushbox.model;

import android.graphics.Bitmap;

import java.util.Date;

public class NetPushBoxMapBean{

	private int id;
	private Date uploadDate;
	private String uploader;
	private String resolvedCount;
	
	/**
	 * Defaults to false and changes only through setMyresolved.
	 */
	private boolean isMyresolved; 
	
	/**
	 * Holds the Android Bitmap in memory alongside the data, and the setter keeps the reference it
	 * is given.
	 */
	private Bitmap bitmap;
	
	/**
	 * eggCount and flowerCount start as the text "0", while rplyCount, resolvedCount and ps start
	 * as null until they are set.
	 */
	private String eggCount="0";
	private String flowerCount="0";
	private String rplyCount;
	
	private int uploaderId;
	
	public int getUploaderId() {
		return uploaderId;
	}

	public void setUploaderId(int uploaderId) {
		this.uploaderId = uploaderId;
	}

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

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public String getResolvedCount() {
		return resolvedCount;
	}

	public void setResolvedCount(String resolvedCount) {
		this.resolvedCount = resolvedCount;
	}
	
	

	public boolean isMyresolved() {
		return isMyresolved;
	}

	public void setMyresolved(boolean isMyresolved) {
		this.isMyresolved = isMyresolved;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}


	private String ps;
	
	

	public String getPs() {
		return ps;
	}

	public void setPs(String ps) {
		this.ps = ps;
	}

	public String getEggCount() {
		return eggCount;
	}

	public void setEggCount(String eggCount) {
		this.eggCount = eggCount;
	}

	public String getFlowerCount() {
		return flowerCount;
	}

	public void setFlowerCount(String flowerCount) {
		this.flowerCount = flowerCount;
	}

	public String getRplyCount() {
		return rplyCount;
	}

	public void setRplyCount(String rplyCount) {
		this.rplyCount = rplyCount;
	}

}
