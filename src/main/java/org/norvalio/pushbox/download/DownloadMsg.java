/*
 * Wraps the server's messaging actions: listing message boxes, paging one box's messages in either
 * direction, and sending a message. Each call builds a form map, posts it through NetTools and
 * returns the raw response. The exception is sendMsg, which passes the response to ParaDownloadMsg
 * to get a success flag.
 */
package org.norvalio.pushbox.download;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.net.NetTools;

public class DownloadMsg {
	private NetTools netTools = new NetTools();
	private Activity context;
	
	public DownloadMsg(Activity context) {
		this.context = context;
	}

	// 读取网络，下拉信箱列表
	public String downMsgBoxStr(String nickName, int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listMsgBox.action", map);
	}

	/**
	 * msgBoxId is sent as senderId. The date is formatted and sent as beginTime only when it is
	 * non-null.
	 */
	public String downEarlyMsgStr(String nickName, int msgBoxId, Date date,
			int pageSize) {
		SimpleDateFormat sdf = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss");
		Map<String, String> map = new HashMap<String, String>();
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		map.put("senderId", String.valueOf(msgBoxId));
		if (date != null) {
			map.put("beginTime", sdf.format(date));
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listEarlyMsg.action", map);
}

	/**
	 * Takes the same parameters and keys as downEarlyMsgStr but posts to the new-message action.
	 */
	public String downNewMsgStr(String nickName, int msgBoxId, Date date,
			int pageSize) {
		SimpleDateFormat sdf = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss");
		Map<String, String> map = new HashMap<String, String>();
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		map.put("senderId", String.valueOf(msgBoxId));
		if (date != null) {
			map.put("beginTime", sdf.format(date));
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listNewMsg.action", map);
	}

	
	/**
	 * The sender's nick name is read from Config.readSelfMessage and dereferenced directly, so a
	 * self message must be stored before this is called. boxId is sent as receiverId, and the
	 * boolean comes from ParaDownloadMsg.isSendMsgSuccess.
	 */
	public boolean sendMsg(int boxId, String msg) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("receiverId", String.valueOf(boxId));
		map.put("content", msg);
		map.put("nickName", Config.readSelfMessage(context).getNickName());
		String ret = netTools.postData(
				"http://www.pushbox.example/pushbox/addMsg.action", map);
		return ParaDownloadMsg.isSendMsgSuccess(ret);
	}
}
