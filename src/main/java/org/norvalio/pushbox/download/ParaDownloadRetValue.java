/*
 * Parses XML replies from the server into model beans: answers, resolver users, board messages,
 * user statistics and map entries, plus the paging flag for map and resolver lists. Each static
 * method wraps the text in a byte stream, builds a fresh DOM, finds elements by tag name and
 * passes each known child tag's text to a setter. List parsers treat every v element as one
 * record, while single-object parsers read only the first v or r element. No state is shared
 * between calls. Errors are logged under this class name and reported as null or ERROR; the void
 * overload just stops.
 */
package org.norvalio.pushbox.download;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.norvalio.pushbox.model.MessageBoardBean;
import org.norvalio.pushbox.model.NetAnswerBean;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.model.ResovedMapUserBean;
import org.norvalio.pushbox.model.UserInfoBean;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParaDownloadRetValue {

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
	 * Builds one NetAnswerBean per v element: id and upid as ints, upor as text, upd as a date in
	 * the pattern below, and step into the count. It returns an empty list when no v is present
	 * and null when any record fails to parse.
	 */
	public static List<NetAnswerBean> paraAnswer(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<NetAnswerBean> retList = new ArrayList<NetAnswerBean>();
		try {
			// A new formatter is made on each call, so SimpleDateFormat, which is not thread-safe,
			// is never shared. It uses the device's default time zone and ignores any text after a
			// matching prefix.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				NetAnswerBean na = new NetAnswerBean();
				Node n = elementList.item(i);
				NodeList nl = n.getChildNodes();
				int nlSize = nl.getLength();
				// 遍历一个下
				for (int j = 0; j < nlSize; j++) {
					Node subn = nl.item(j);
					String name = subn.getNodeName();
					// Text nodes such as indentation whitespace have no children, so they are
					// skipped along with empty elements, and the bean field keeps its default.
					Node thenode = subn.getFirstChild();
					if (thenode == null)
						continue;
					String value = thenode.getNodeValue();

					if ("id".equals(name)) {
						// A non-numeric id or upid, or a date that does not parse, aborts every
						// record and not just this one, because the catch wraps the whole loop.
						na.setId(Integer.parseInt(value));
						continue;
					}
					if ("upor".equals(name)) {
						na.setUpor(value);
						continue;
					}
					if ("upd".equals(name)) {
						Date d = sdf.parse(value);
						na.setUploadDate(d);
						continue;
					}
					if ("step".equals(name)) {
						na.setCount(Integer.parseInt(value));
						continue;
					}
					if ("upid".equals(name)) {
						na.setUserId(Integer.parseInt(value));
						continue;
					}

				}

				// The bean is added even when none of its child tags was recognised, so a bare v
				// gives a default-filled entry.
				retList.add(na);
			}
			in.close();

		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}

		return retList;
	}

	/**
	 * Logs the raw reply at info level, then builds one ResovedMapUserBean per v element from id,
	 * t and ni, with ni passed to setResovler.
	 */
	public static List<ResovedMapUserBean> paraResovedUser(String content) {
		Log.i("content", content);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<ResovedMapUserBean> retList = new ArrayList<ResovedMapUserBean>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			// The parser uses the DocumentBuilderFactory defaults, so the reply must be one
			// well-formed XML document. Any parse error lands in the catch and gives null.
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				ResovedMapUserBean ru = new ResovedMapUserBean();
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

					if ("id".equals(name)) {
						ru.setId(Integer.parseInt(value));
						continue;
					}
					if ("t".equals(name)) {
						Date d = sdf.parse(value);
						ru.setUploadDate(d);
						continue;
					}
					if ("ni".equals(name)) {
						ru.setResovler(value);
						continue;
					}

				}

				retList.add(ru);
			}
			in.close();

		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
		return retList;
	}

	/**
	 * Uses the same tags and mapping as paraMessage in ParaDownloadMsg (id, ni, t and c), but
	 * fills MessageBoardBean records.
	 */
	public static List<MessageBoardBean> paraMessageBoardBean(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<MessageBoardBean> retList = new ArrayList<MessageBoardBean>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				MessageBoardBean mb = new MessageBoardBean();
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
					// 留言的内容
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
	 * Reads only the first r element and copies its rt, mu, mr, mnu and mnr texts as strings, with
	 * no number or date parsing, so any text is accepted. It returns null if r is missing, because
	 * item(0) then yields null and the child lookup throws.
	 */
	public static UserInfoBean paraUserInfo(String content) {
		UserInfoBean ub = new UserInfoBean();
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("r");
			// 只有一个
			Node n = elementList.item(0);
			NodeList nl = n.getChildNodes();
			int nlSize = nl.getLength();
			// 遍历一个下
			for (int j = 0; j < nlSize; j++) {
				Node subn = nl.item(j);
				String name = subn.getNodeName();
				// 取出那个值
				Node thenode = subn.getFirstChild();
				if (thenode == null)
					continue;
				String value = thenode.getNodeValue();
				// Blank text is skipped, so the field keeps what it already had. In the overload
				// below, this means a value already in the passed bean survives.
				if (value == null || value.equals(""))
					continue;
				if ("rt".equals(name)) {
					ub.setRegtime(value);
					continue;
				}
				if ("mu".equals(name)) {
					ub.setMyUploadCount(value);
					continue;
				}
				if ("mr".equals(name)) {
					ub.setMyResolvedCount(value);
					continue;
				}

				if ("mnu".equals(name)) {
					ub.setMyQuesstionCount(value);
					continue;
				}

				if ("mnr".equals(name)) {
					ub.setMyAnswerCount(value);
					continue;
				}

			}
			in.close();
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
		return ub;
	}

	/**
	 * Fills the caller's bean in place, using the same tag mapping. Nothing signals failure: after
	 * an error the bean keeps whatever fields were set before it, and with no r element the bean
	 * is left unchanged.
	 */
	public static void paraUserInfo(String content, UserInfoBean ub) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("r");
			// 只有一个
			Node n = elementList.item(0);
			NodeList nl = n.getChildNodes();
			int nlSize = nl.getLength();
			// 遍历一个下
			for (int j = 0; j < nlSize; j++) {
				Node subn = nl.item(j);
				String name = subn.getNodeName();
				// 取出那个值
				Node thenode = subn.getFirstChild();
				if (thenode == null)
					continue;
				String value = thenode.getNodeValue();
				if (value == null || value.equals(""))
					continue;
				if ("rt".equals(name)) {
					ub.setRegtime(value);
					continue;
				}
				if ("mu".equals(name)) {
					ub.setMyUploadCount(value);
					continue;
				}
				if ("mr".equals(name)) {
					ub.setMyResolvedCount(value);
					continue;
				}

				if ("mnu".equals(name)) {
					ub.setMyQuesstionCount(value);
					continue;
				}

				if ("mnr".equals(name)) {
					ub.setMyAnswerCount(value);
					continue;
				}

			}
			in.close();
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
		}
	}

	/**
	 * Builds one NetPushBoxMapBean per v element from id, upor, upd, rc and mr. rc stays text. mr
	 * becomes a flag that is true only for the exact text 1, so 0, 2 or spaces around the 1 give
	 * false, and an empty mr leaves the bean's default.
	 */
	public static List<NetPushBoxMapBean> paraNetMap(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<NetPushBoxMapBean> retList = new ArrayList<NetPushBoxMapBean>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				NetPushBoxMapBean mb = new NetPushBoxMapBean();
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
					if ("id".equals(name)) {
						mb.setId(Integer.parseInt(value));
						continue;
					}
					if ("upor".equals(name)) {
						mb.setUploader(value);
						continue;
					}
					if ("upd".equals(name)) {
						Date d = sdf.parse(value);
						mb.setUploadDate(d);
						continue;
					}
					if ("rc".equals(name)) {
						mb.setResolvedCount(value);
						continue;
					}
					if ("mr".equals(name)) {
						if ("1".equals(value))
							mb.setMyresolved(true);
						else
							mb.setMyresolved(false);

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
	 * Reads only the first v element into a single bean, adding uporid, ps, fl, egg and rpl to the
	 * tags the list parser uses. With no v the lookup throws and null is returned, as for any
	 * parse error.
	 */
	public static NetPushBoxMapBean paraNetMapDetail(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			NetPushBoxMapBean mb = new NetPushBoxMapBean();
			Node n = elementList.item(0);
			NodeList nl = n.getChildNodes();
			int nlSize = nl.getLength();
			// 遍历一个下
			for (int j = 0; j < nlSize; j++) {
				Node subn = nl.item(j);
				String name = subn.getNodeName();
				// 这里分情况，某些情况可能是没赋值
				Node thenode = subn.getFirstChild();
				if (thenode == null)
					continue;
				String value = thenode.getNodeValue();
				if ("id".equals(name)) {
					mb.setId(Integer.parseInt(value));
					continue;
				}
				if ("upor".equals(name)) {
					mb.setUploader(value);
					continue;
				}
				if ("uporid".equals(name)) {
					// uporid is parsed as an int, so non-numeric text makes the whole method
					// return null.
					mb.setUploaderId(Integer.parseInt(value));
					continue;
				}
				if ("upd".equals(name)) {
					Date d = sdf.parse(value);
					mb.setUploadDate(d);
					continue;
				}
				if ("rc".equals(name)) {
					mb.setResolvedCount(value);
					continue;
				}
				if ("mr".equals(name)) {
					if ("1".equals(value))
						mb.setMyresolved(true);
					else
						mb.setMyresolved(false);
					continue;

				}
				if ("ps".equals(name)) {
					mb.setPs(value);
					continue;
				}
				if ("fl".equals(name)) {
					mb.setFlowerCount(value);
					continue;
				}
				if ("egg".equals(name)) {
					mb.setEggCount(value);
					continue;
				}
				if ("rpl".equals(name)) {
					mb.setRplyCount(value);
					continue;
				}

			}
			in.close();
			return mb;
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
	}

	/**
	 * Returns the integer text of the first h element, normally HASMORE or NOTHASMORE. A missing
	 * or non-numeric h gives ERROR, while a null content throws before the try.
	 */
	public static int isHasMoreNetMap(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		int has;
		try {

			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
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
	 * Reads the h flag exactly as isHasMoreNetMap does, here for resolver lists.
	 */
	public static int isHasMoreResovedUser(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		int has;
		try {

			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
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

}
