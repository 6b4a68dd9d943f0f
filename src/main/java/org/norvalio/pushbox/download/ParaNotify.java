/*
 * Parses XML notification replies. One method reads the timestamp in the first t element; the
 * other turns each v element into a NotifyBean from its id and ty children. Both build a fresh DOM
 * per call, log failures and return null instead of throwing.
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

import org.norvalio.pushbox.model.NotifyBean;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParaNotify {
	public static Date paraLastDate(String content) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		try {
			
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			// Only the first t element anywhere in the document counts. A missing or empty t, or
			// text not in the pattern above, gives null.
			NodeList elementList = doc.getElementsByTagName("t");
			Node n = elementList.item(0);// 只会有一个
			String hv = n.getFirstChild().getNodeValue();
			return sdf.parse(hv);

		} catch (Exception e) {
			Log.e(ParaNotify.class.getName(), "", e);
		}

		return null;
	}

	public static List<NotifyBean> paraNotifyBean(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		List<NotifyBean> retList = new ArrayList<NotifyBean>();
		try {
			// 设置文档输入
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);

			NodeList elementList = doc.getElementsByTagName("v");
			for (int i = 0; i < elementList.getLength(); i++) {
				NotifyBean nb = new NotifyBean();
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
						// The id is kept as text, while ty is parsed to an int, so a non-numeric
						// ty makes the whole list null.
						nb.setId(value);
						continue;
					}
					if ("ty".equals(name)) {
						int ty = Integer.parseInt(value);
						nb.setType(ty);
						continue;
					}
				}
				// A record with neither id nor ty is still added, holding the bean's defaults.
				retList.add(nb);
			}
			in.close();
		} catch (Exception e) {
			Log.e(ParaDownloadRetValue.class.getName(), "", e);
			return null;
		}
		return retList;
	}

}
