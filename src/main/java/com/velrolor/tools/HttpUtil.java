/*
 * Sends a form-encoded POST with HttpURLConnection and returns the trimmed UTF-8 response body.
 * Any exception returns "", including a timeout, a refused connection, or an HTTP error status,
 * since getInputStream throws on those.
 */
package com.velrolor.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * 发送 POST 请求，返回响应内容 (失败时为空串，不会返回 null)
	 */
	public static String post(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			// Connecting and each read are each limited to 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(params.getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[1024];
				int len;
				// Stops when read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
					body.write(buf, 0, len);
				}
			}
			return body.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
