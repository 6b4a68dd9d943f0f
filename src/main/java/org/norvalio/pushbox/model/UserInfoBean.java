/*
 * Holds a user's profile text and per-user counts as strings in a plain bean with getters and
 * setters only.
 */
package org.norvalio.pushbox.model;

public class UserInfoBean {
	
	private String nickName;
	/**
	 * Unknown values default to the text "?", but nickName, myPassCount and myCreateCount start as
	 * null, so readers must handle both cases.
	 */
	private String regtime="?";
	
	private String myPassCount;
	private String myCreateCount;
	private String myUploadCount="?";
	private String myResolvedCount="?";
	
	/**
	 * The counts are strings, so the getter returns whatever text the setter received, with no
	 * numeric check.
	 */
	private String myQuesstionCount="?";
	private String myAnswerCount="?";
	
	
	
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getRegtime() {
		return regtime;
	}
	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}
	
	public String getMyPassCount() {
		return myPassCount;
	}
	public void setMyPassCount(String myPassCount) {
		this.myPassCount = myPassCount;
	}
	public String getMyCreateCount() {
		return myCreateCount;
	}
	public void setMyCreateCount(String myCreateCount) {
		this.myCreateCount = myCreateCount;
	}
	public String getMyUploadCount() {
		return myUploadCount;
	}
	public void setMyUploadCount(String myUploadCount) {
		this.myUploadCount = myUploadCount;
	}
	public String getMyResolvedCount() {
		return myResolvedCount;
	}
	public void setMyResolvedCount(String myResolvedCount) {
		this.myResolvedCount = myResolvedCount;
	}
	public String getMyQuesstionCount() {
		return myQuesstionCount;
	}
	public void setMyQuesstionCount(String myQuesstionCount) {
		this.myQuesstionCount = myQuesstionCount;
	}
	public String getMyAnswerCount() {
		return myAnswerCount;
	}
	public void setMyAnswerCount(String myAnswerCount) {
		this.myAnswerCount = myAnswerCount;
	}
	
	
	
}
