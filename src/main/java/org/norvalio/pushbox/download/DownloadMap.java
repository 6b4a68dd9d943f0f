/*
 * Builds form parameters and posts them through NetTools to the server's list, detail and download
 * actions. Each call returns the raw response text or bytes for other classes to parse. Optional
 * arguments are added only when they are non-null, and dates are formatted as yyyy-MM-dd HH:mm:ss
 * before sending. Map files are cached under Config.getNetBasePath(), so readMapFromNetOrLocal
 * serves a stored copy first and saves whatever it downloads.
 */
package org.norvalio.pushbox.download;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.net.NetTools;
import org.norvalio.pushbox.util.FileUtil;

public class DownloadMap {
	public static int value = 0;

	private Activity context;
	private NetTools netTools = new NetTools();

	public DownloadMap(Activity context) {
		this.context = context;
	}

	public String downloadQuesstionList(String nickName, Date beginTime,
			int pageSize) {
		return null;
	}

	/**
	 * pageSize is always sent, and each of the other three parameters only when it is non-null.
	 * The response is logged, and the text null is logged when the post returned nothing.
	 */
	public String downloadMapListStr(String nickName, Date beginTime,
			String myNickName, int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		if (beginTime != null) {
			map.put("beginTime", sdf.format(beginTime));
		}
		if (myNickName != null) {
			map.put("myNickName", myNickName);
		}

		map.put("pageSize", String.valueOf(pageSize));
		String ret = netTools.postData(
				"http://www.pushbox.example/pushbox/listMapFile.action", map);
		Log.d(this.getClass().getName(), ret == null? "null":ret);
		return ret;
	}

	/**
	 * The begin time is sent under the key seperateTime, not beginTime, so this key must match the
	 * server's parameter name exactly.
	 */
	public String downloadAnswerListStr(int mapId, Date beginTime, int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		map.put("mapId", String.valueOf(mapId));
		if (beginTime != null) {
			map.put("seperateTime", sdf.format(beginTime));
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listAnswer.action", map);
	}
	
	/**
	 * Takes the same parameters and keys as downloadAnswerListStr but posts to the resolved-user
	 * list action.
	 */
	public String downResolvedListStr(int mapId, Date beginTime, int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		map.put("mapId", String.valueOf(mapId));
		if (beginTime != null) {
			map.put("seperateTime", sdf.format(beginTime));
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/listResolvedUser.action", map);
	}
	
	public String downloadEarlyMessageBoardListStr(int mapId,Date beginTime,
			int pageSize) {
				Map<String, String> map = new HashMap<String, String>();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				map.put("mapId", String.valueOf(mapId));
				if (beginTime != null) {
					map.put("beginTime", sdf.format(beginTime));
				}
				map.put("pageSize", String.valueOf(pageSize));
				return netTools.postData("http://www.pushbox.example/pushbox/commentsEarly.action", map);
	}
	
	/**
	 * endTime is sent under the key beginTime, the same key the early-comment request uses, so the
	 * two calls differ only in the action they post to.
	 */
	public String downloadNewestMessageBoardListStr(int mapId,Date endTime,
			int pageSize) {
				Map<String, String> map = new HashMap<String, String>();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				map.put("mapId", String.valueOf(mapId));
				if (endTime != null) {
					map.put("beginTime", sdf.format(endTime));
				}
				map.put("pageSize", String.valueOf(pageSize));
				return netTools.postData("http://www.pushbox.example/pushbox/commentsNewest.action", map);
	}
	
	public String downloadQuesstionMapListStr(String nickName, Date beginTime,
			String myNickName, int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		if (beginTime != null) {
			map.put("beginTime", sdf.format(beginTime));
		}
		if (myNickName != null) {
			map.put("myNickName", myNickName);
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/needAnswerMap.action", map);
	}
	
	/**
	 * Unlike downloadMapListStr, this sends the begin time as seperateTime and never sends
	 * myNickName.
	 */
	public String downloadResolvedMapListStr(String nickName, Date beginTime,
			int pageSize) {
		Map<String, String> map = new HashMap<String, String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (nickName != null) {
			map.put("nickName", nickName);
		}
		if (beginTime != null) {
			map.put("seperateTime", sdf.format(beginTime));
		}
		map.put("pageSize", String.valueOf(pageSize));
		return netTools.postData(
				"http://www.pushbox.example/pushbox/myResolvedMap.action", map);
	}
	
	/**
	 * Returns whatever NetTools.postDataStream yields; readMapFromNetOrLocal treats null as a
	 * failed download.
	 */
	public byte[] readMapFromNet(int id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mapId", String.valueOf(id));
		return netTools.postDataStream(
				"http://www.pushbox.example/pushbox/downloadMapFile.action", map);
	}

	public byte[] readMapFromNetOrLocal(int id) {
	// The cache name depends only on the id: for example, id 42 reads and writes 42.map under the
	// net base path.
	String filePath = Config.getNetBasePath() + File.separator + String.valueOf(id) + ".map";
	File file = new File(filePath);
	if (file.exists()) {
		try {
			return  FileUtil.readFileByPath(filePath);
		} catch (IOException e) {
			//如果失败，不知道原因，那么下载一遍
		}
	}
	// This is reached when there is no cached file or reading it failed. A null download is
	// returned as it is, and nothing is written.
	byte buf [] = readMapFromNet(id);
	if (buf != null) {
		writeFile(buf, filePath);
	}
	return buf;
	}
	
	/**
	 * Replaces any existing file. close runs in finally, so the stream is released even when write
	 * throws. Any exception is swallowed after the delete, so the caller still returns the
	 * downloaded bytes.
	 */
	private void writeFile(byte[] buf, String fileName) {
		try {
			FileOutputStream fos = new  FileOutputStream(fileName);
			try {
				fos.write(buf);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// a partial file would be read back later as the cached map
			new File(fileName).delete();
		}
	}

	/**
	 * Uses the same post-and-return-bytes pattern as readMapFromNet, keyed by answerId, but
	 * answers are never cached.
	 */
	public byte[] readAnswerFromNet(int id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("answerId", String.valueOf(id));
		return netTools.postDataStream(
				"http://www.pushbox.example/pushbox/downloadAnswer.action", map);
	}

	/**
	 * myNickName is added only when Config.readSelfMessage finds a stored self message, so the
	 * request is still sent when none is stored.
	 */
	public String readMapDetailFromNet(int id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("mapId", String.valueOf(id));
		SelfMessage self = Config.readSelfMessage(this.context);
		if (self != null) {
			map.put("myNickName", self.getNickName());
		}
		return netTools.postData(
				"http://www.pushbox.example/pushbox/getNetMapDetail.action", map);
	}


}
