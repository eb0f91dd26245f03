/*
 * Sends form, raw and multipart POST requests and returns the status and the UTF-8 body as an
 * HttpResult. Each public doPost builds its body in memory first. Then open prepares a POST
 * connection with timeouts, and send writes the body with a fixed length and reads either the
 * normal or the error stream. Any exception along the way is logged and turned into an error
 * result by error.
 */
package com.velderex.cloud.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP POST helpers, all UTF-8. They never return null: a request that cannot be made gives
 * HttpResult(HttpResult.RESULT_ERROR, message).
 */
public class HttpClientUtils {
	private static final String TAG = "HttpClientUtils";
	private static final String CHARSET = "UTF-8";
	/**
	 * Ten seconds to connect and thirty to read, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 10;
	private static final int READ_TIMEOUT = 1000 * 30;
	private static final String LINE_END = "\r\n";

	/**
	 * 表单提交（application/x-www-form-urlencoded）
	 */
	public static HttpResult doPost(String url, Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// The '&' goes only between pairs. A map iterating a=1 then b="x y" gives
					// "a=1&b=x+y", because URLEncoder turns a space into '+'.
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
					String value = entry.getValue();
					// A null value is sent as "key=", not as the text null.
					sb.append(URLEncoder.encode(value == null ? "" : value, CHARSET));
				}
			}
			// The connection is opened only after the body is fully built, so an exception while
			// encoding never leaves a connection behind.
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			return send(conn, sb.toString().getBytes(CHARSET));
		} catch (Exception e) {
			return error(url, e);
		}
	}

	/**
	 * 带请求头提交原始数据
	 */
	public static HttpResult doPost(String url, Map<String, String> headers, byte[] body) {
		try {
			HttpURLConnection conn = open(url);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					// This overload sets no Content-Type itself, so the caller's headers must
					// supply it.
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			return send(conn, body);
		} catch (Exception e) {
			return error(url, e);
		}
	}

	/**
	 * 文件上传（multipart/form-data），files 为字段名到文件路径
	 */
	public static HttpResult doPost(String url, Map<String, String> fields, Map<String, String> files) {
		try {
			// The boundary is "----" followed by the 32 hex digits of a random UUID, which makes a
			// clash with field or file content unlikely.
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			if (fields != null) {
				for (Map.Entry<String, String> entry : fields.entrySet()) {
					String value = entry.getValue() == null ? "" : entry.getValue();
					out.write(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END
							+ value + LINE_END).getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (Map.Entry<String, String> entry : files.entrySet()) {
					File file = new File(entry.getValue());
					out.write(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
							+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes(CHARSET));
					// Each file is read whole into the in-memory body. A missing path throws
					// FileNotFoundException, which error turns into a RESULT_ERROR result.
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					out.write(LINE_END.getBytes(CHARSET));
				}
			}
			// The closing delimiter adds two dashes after the boundary to end the multipart body.
			out.write(("--" + boundary + "--" + LINE_END).getBytes(CHARSET));
			out.flush();
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			return send(conn, bos.toByteArray());
		} catch (Exception e) {
			return error(url, e);
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		return conn;
	}

	private static HttpResult send(HttpURLConnection conn, byte[] body) throws Exception {
		try {
			// Content-Length is fixed to exactly body.length, so body must not be null and is
			// written in one piece.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int code = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream. When that stream is null,
			// the result carries an empty body.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, bos);
				in.close();
			}
			return new HttpResult(code, new String(bos.toByteArray(), CHARSET));
		} finally {
			// Runs whether the request succeeded or threw, so the connection is released on both
			// paths.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	private static HttpResult error(String url, Exception e) {
		Log.w(TAG, "post " + url + " failure: " + e);
		// String.valueOf turns a null message into the text "null" instead of passing null on.
		return new HttpResult(HttpResult.RESULT_ERROR, String.valueOf(e.getMessage()));
	}
}
