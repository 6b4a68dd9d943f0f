/*
 * Describes one server notification as a numeric type plus a string id, with the type codes as
 * constants. NotifyUtil and UpdateNotifyService switch on this type.
 */
package org.norvalio.pushbox.model;

/**
 * 服务器端进行是否更新检测的内容
 *
 *
 */
public class NotifyBean {
	
	/**
	 * Used both as the Intent extra key and as the status-bar notification tag in
	 * UpdateNotifyService.
	 */
	public static final String NOTIFY_TAG="__NOTIFY_TAG__";
	
	public static final int UPLOAD_NET_MAP = 0;
	public static final int UPLOAD_QUESSTION = 1;
	public static final int NET_MAP_ANSWERD = 2;
	public static final int MAP_FLOWER=3;
	public static final int MAP_EGG=4;
	public static final int NET_MAP_ADDCOMMENT = 5;
	public static final int QUESSTION_ANSWERD=6;
	public static final int QUESSTION_FLOWER=7;
	public static final int QUESSTION_EGG=8;
	public static final int QUESSTION_MAP_ADDCOMMENT=9;
	public static final int MESSAGE_RECEIVE=10;
	public static final int CHANGE_UPDATETIME=11;
	public static final int PUSH_MSG=12;
	
	
	
	private int type;
	private String id; //type对应的id
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	
}
