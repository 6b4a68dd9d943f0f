/*
 * Holds one comment on a map as a plain mutable bean: id, nick, time and text. Setters fill it and
 * getters read it back, with no checks. It implements LastTimeIdInterface.
 */
package org.norvalio.pushbox.model;

import java.util.Date;

/**
 * One comment on a map.
 */
public class MessageBoardBean implements LastTimeIdInterface {

	private int id;
	private String nickName;
	/**
	 * Null until setTime runs; getTime hands back the very Date object that was stored.
	 */
	private Date time;
	private String content;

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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
