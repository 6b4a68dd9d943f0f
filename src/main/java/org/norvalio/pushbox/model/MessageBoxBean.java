/*
 * Describes one inbox conversation as a plain mutable bean filled through setters. It holds the
 * other user's nick, the latest time, two counts and a summary line, and implements
 * LastTimeIdInterface.
 */
package org.norvalio.pushbox.model;

import java.util.Date;

/**
 * One conversation of the inbox: the other user's nick, the counts and the latest message.
 */
public class MessageBoxBean implements LastTimeIdInterface {

	private int id;
	private String nickName;
	private Date time;
	/**
	 * Nothing here ties totalCount to unreadCount; each setter stores any int as given, so the
	 * bean does not enforce unread being at most total.
	 */
	private int totalCount;
	private int unreadCount;
	/**
	 * Set on its own and not derived here from any message.
	 */
	private String summary;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
}
