/*
 * Turns the XML text of server replies about messages into values: paging flags, lists of message
 * and message-box beans, and a send result. Each static method stands alone. It wraps the string
 * in a byte stream, parses it with a fresh DOM builder, then reads elements by tag name. No state
 * is shared between calls, so they can run in any order. Failures are logged and returned as
 * ERROR, null or false rather than thrown. The exception is a null string: four of the five
 * methods fail on it with a NullPointerException before their try block.
 */
package org.norvalio.pushbox.download;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.norvalio.pushbox.model.MessageBean;
import org.norvalio.pushbox.model.MessageBoxBean;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParaDownloadMsg {
	/**
	 * 表示错误
	 */
	public static final int ERROR = -1;
	/**
	 * 表示还有数据
	 */
	public static final int HASMORE = 1;
	/**
	 * 表示没有更多数据
	 */
	public static final int NOTHASMORE = 0;
	/**
	 * Value inside the single v element that isSendMsgSuccess treats as success. It is the same
	 * number as HASMORE, but it is read from a different tag.
	 */
	public static final int SEND_SUCCESS = 1;

	/**
	 * 分析是否有更多的消息盒子信息
	 * 
	 * @param content
	 * @return
	 */
	public static int isHasMoreMsgBox(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		int has;
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Reads the text of the first h element anywhere in the document and parses it as an
			// int. An h element holding 1 gives HASMORE and one holding 0 gives NOTHASMORE, while
			// any other integer is returned unchanged. A missing h, an empty h or non-numeric text
			// throws, and the catch turns that into ERROR.
			NodeList elementList = doc.getElementsByTagName("h");
			Node n = elementList.item(0);// 只会有一个
			String hv = n.getFirstChild().getNodeValue();
			has = Integer.parseInt(hv);
		} catch (Exception e) {
			has = ERROR;
			Log.e("x", "y", e);
		}
		return has;
	}

	/**
	 * 分析是否有更多的消息信息
	 * 
	 * @param content
	 * @return
	 */
	public static int isHasMoreMsg(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		int has;
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Reads the flag the same way as isHasMoreMsgBox: only the first h element counts, so
			// a reply carrying several returns the first.
			NodeList elementList = doc.getElementsByTagName("h");
			Node n = elementList.item(0);// 只会有一个
			String hv = n.getFirstChild().getNodeValue();
			has = Integer.parseInt(hv);
		} catch (Exception e) {
			has = ERROR;
			Log.e("x", "y", e);
		}
		return has;
	}

	/**
	 * 
	 * 生成消息集合
	 * 
	 * @param content
	 * @return
	 */
	public static List<MessageBean> paraMessage(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<MessageBean> retList = new ArrayList<MessageBean>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			// Every v element in the document becomes one MessageBean, in document order, nested v
			// elements included. A reply with no v gives an empty list, not null.
			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				MessageBean mb = new MessageBean();
				Node n = elementList.item(i);
				NodeList nl = n.getChildNodes();
				int nlSize = nl.getLength();
				// 遍历一个下
				for (int j = 0; j < nlSize; j++) {
					Node subn = nl.item(j);
					String name = subn.getNodeName();
					// Whitespace text between child elements has no first child and is skipped
					// here. An empty element is skipped too, so its field keeps the bean's
					// default.
					Node thenode = subn.getFirstChild();
					if (thenode == null)
						continue;
					String value = thenode.getNodeValue();
					// 收件箱的内容
					if ("id".equals(name)) {
						// A non-numeric id, or a t that does not match the date pattern above,
						// throws. The whole method then returns null and drops the records already
						// built.
						mb.setId(Integer.parseInt(value));
						continue;
					}
					if ("ni".equals(name)) {
						mb.setNickName(value);
						continue;
					}
					if ("t".equals(name)) {
						Date d = sdf.parse(value);
						mb.setTime(d);
						continue;
					}
					if ("c".equals(name)) {
						mb.setContent(value);
						continue;
					}
				}
				retList.add(mb);
			}
			in.close();
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
		return retList;
	}

	/**
	 * 
	 * 生成消息盒子集合
	 * 
	 * @param content
	 * @return
	 */
	public static List<MessageBoxBean> paraMessageBox(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<MessageBoxBean> retList = new ArrayList<MessageBoxBean>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			// Walks the records the same way as paraMessage, with tc, uc and su passed to the
			// total count, unread count and summary setters. Unknown child tags are ignored, and a
			// repeated tag overwrites the earlier value.
			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				MessageBoxBean mb = new MessageBoxBean();
				Node n = elementList.item(i);
				NodeList nl = n.getChildNodes();
				int nlSize = nl.getLength();
				// 遍历一个下
				for (int j = 0; j < nlSize; j++) {
					Node subn = nl.item(j);
					String name = subn.getNodeName();
					Node thenode = subn.getFirstChild();
					if (thenode == null)
						continue;
					String value = thenode.getNodeValue();
					// 收件箱的内容
					if ("id".equals(name)) {
						mb.setId(Integer.parseInt(value));
						continue;
					}
					if ("ni".equals(name)) {
						mb.setNickName(value);
						continue;
					}
					if ("t".equals(name)) {
						Date d = sdf.parse(value);
						mb.setTime(d);
						continue;
					}
					if ("tc".equals(name)) {
						mb.setTotalCount(Integer.parseInt(value));
						continue;
					}
					if ("uc".equals(name)) {
						mb.setUnreadCount(Integer.parseInt(value));
						continue;
					}
					if ("su".equals(name)) {
						mb.setSummary(value);
						continue;
					}
				}
				retList.add(mb);
			}
			in.close();
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
		return retList;
	}

	/**
	 * 分析消息是否发送成功
	 */
	public static boolean isSendMsgSuccess(String content) {
		if (content == null)
			return false;
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Success means the first v element holds exactly 1. Any other number, a missing
			// element or unparsable text gives false.
			NodeList elementList = doc.getElementsByTagName("v");
			Node n = elementList.item(0);// 只会有一个
			String hv = n.getFirstChild().getNodeValue();
			int retValue = Integer.parseInt(hv);
			return retValue == SEND_SUCCESS;

		} catch (Exception e) {
			Log.e("error", "error", e);
		}finally{
			// Closing a ByteArrayInputStream has no effect. This finally block runs whether the
			// try returned or threw.
			try {
				in.close();
			} catch (IOException e) {
				//IGNORE
		}
		}
		return false;
	}

}
