/*
 * Sends a form as a URL-encoded UTF-8 HTTP POST and returns the reply body. postDataStream does
 * the work and returns raw bytes; postData wraps it and decodes those bytes as UTF-8 text. The
 * connect timeout, read timeout and read buffer size all come from Config.
 */
package org.norvalio.pushbox.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.norvalio.pushbox.config.Config;

/**
 * Posts a form to the game server. Every failure, and any reply other than 200, gives null.
 * Holds no state, so threads may share one.
 */
public class NetTools {

	public String postData(String url, Map<String, String> params) {
		byte[] data = postDataStream(url, params);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] postDataStream(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with a null value are dropped from the form, so that key never reaches
				// the server. An empty map sends an empty body.
				if (entry.getValue() == null) {
					continue;
				}
				// The ampersand goes before every pair but the first, so {a=1, b=x y} becomes
				// a=1&b=x+y, since URLEncoder turns a space into a plus.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Config.httpTimeOut);
			conn.setReadTimeout(Config.httpSoTimeOut);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Any status other than 200 returns null here, before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[Config.httpBufferSize];
			int len;
			// read gives -1 only at end of stream, so the loop copies the whole body however many
			// chunks it arrives in.
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			is.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every exit, including the null returns and exceptions, so the connection is
			// released each time.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
