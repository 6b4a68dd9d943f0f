/*
 * Stores the notification settings: an on/off flag held as the string "1" or "0", the polling
 * interval in milliseconds and the last access time as text.
 */
package org.norvalio.pushbox.model;

public class NotifyConfigBean {
	public static String OPENNOTIFY="1";
	public static String UNOPENNOTIFY="0";
	private String isOpenNotify=NotifyConfigBean.OPENNOTIFY;
	private long sleepTime=1800000; //默认：30分钟，以毫秒为单位
	/**
	 * UpdateNotifyService sends this to the server and replaces it with the server's date after
	 * each reply.
	 */
	private String lastAccessTime;
	
	public String getLastAccessTime() {
		return lastAccessTime;
	}
	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	public String getIsOpenNotify() {
		return isOpenNotify;
	}
	public void setIsOpenNotify(String isOpenNotify) {
		this.isOpenNotify = isOpenNotify;
	}
	public long getSleepTime() {
		return sleepTime;
	}
	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}
	
	
	

}
