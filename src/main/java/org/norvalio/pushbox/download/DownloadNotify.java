/*
 * Fetches notices from the server and returns the raw response text, sending the nick name and the
 * begin-time string only when each is non-null.
 */
package org.norvalio.pushbox.download;

import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.net.NetTools;

public class DownloadNotify {
	private NetTools netTools = new NetTools();

	// 读取通知
	public String readNotify(String nickName, String dateTime) {
		Map<String, String> map = new HashMap<String, String>();
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		if (dateTime != null) {
			map.put("beginTime", dateTime);
		}
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listNotice.action", map);
	}
}
