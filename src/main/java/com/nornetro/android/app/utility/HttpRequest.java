/*
 * Performs one HTTP GET or POST through HttpURLConnection and copies the response into an
 * OutputStream. Progress and cancellation go through a DownloadCallback, or a no-op one when null
 * is passed. downloadTo records the response code, headers and charset in fields. getContent reads
 * those fields after its own downloadTo call, so they reflect the most recent transfer.
 */
package com.nornetro.android.app.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.nornetro.android.app.callback.DownloadCallback;

public class HttpRequest {

	private Map<String, List<String>> responseHeaders;

	private String url;
	private String body;
	private String encoding;
	private DownloadCallback listener;
	private String originalUrl;
	private boolean post;
	private Map<String, String> headers;
	private int responseCode;
	private String charset;
	private boolean decodeRedirects;
	
	/**
	 * Stands in for a missing listener, so the transfer code can call the callback without null
	 * checks; it never cancels.
	 */
	private class NullProgressListener implements DownloadCallback {

		@Override
		public void onContentLength(HttpRequest request, int length) {}

		@Override
		public void onBytesRead(HttpRequest request, int totalRead) {}

		@Override
		public boolean isCancelled(HttpRequest request) {
			return false;
		}

	}

	public HttpRequest(String originalUrl, DownloadCallback listener, boolean post, String url, Map<String, String> headers, String body, String encoding) {
		this(originalUrl, listener, post,  url, headers, body, encoding, true);
	}
	
	public HttpRequest(String originalUrl, DownloadCallback listener, boolean post, String url, Map<String, String> headers, String body, String encoding, boolean decode) {
		this.post = post;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.encoding = encoding;
		this.listener = listener;
		this.decodeRedirects = decode;
		if(this.listener == null){
			this.listener = new NullProgressListener();
		}
		this.originalUrl = originalUrl;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns null if the transfer was cancelled or decoding fails. A failed transfer that set no
	 * charset also leads to null.
	 */
	public String getContent() {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		
		// Read response into a buffered stream
		this.downloadTo(content);
		String responseString = null;

		try {
			// Content is decoded only when no cancel was asked for. If an error occurs the result is null.
			if (listener.isCancelled(this) == false) {
				responseString = new String(content.toByteArray(), charset);

			}
		} catch (Exception e) {

		}
		return responseString;
	}
	
	public boolean downloadTo(OutputStream content){
		return downloadTo(content, 0);
	}
	
	/**
	 * A maxTransferSize of 0 or less means no limit. Returns true only if the copy finished
	 * without an IOException and without a cancel.
	 */
	public boolean downloadTo(OutputStream content, int maxTransferSize) {
		boolean success = false;
		HttpURLConnection conn = null;
		try {
			conn = openConnection(post, url, headers, body, encoding);
			if (conn == null)
				return success;

			if (listener.isCancelled(this)) {
				return success;
			}

			conn.connect();
			responseCode = conn.getResponseCode();

			responseHeaders = conn.getHeaderFields();

			// Check for redirect and handle it
			if (responseCode / 100 == 3) {// it tends to be a 301,302,303 but
											// we handle all 3xx
				String location = conn.getHeaderField("Location");
				if (decodeRedirects && location != null) {
					// Each char is cut to its low byte, and the bytes are decoded as UTF-8. The
					// result goes to UrlEncoder.encodeExcept with ':' and '/' excluded.
					byte[] strbytes =
							new byte[location.length()];
					for (int i = 0; i < strbytes.length; i++) {
						strbytes[i] = (byte) location.charAt(i);
					}
					String utfstring = new String(strbytes, "UTF-8");
					location = UrlEncoder.encodeExcept(utfstring, new char[] {
							':', '/' });
				}
				conn.disconnect();
				// The redirect is requested with the same method, headers and body as the first
				// request.
				conn = openConnection(post, location, headers, body, encoding);
				if (conn == null)
					return success;
				conn.connect();
				responseCode = conn.getResponseCode();

				responseHeaders = conn.getHeaderFields();
			}

			// For "text/html; charset=ISO-8859-1" the charset is "ISO-8859-1". With no charset
			// part, or no content type at all ("null"), it falls back to "utf-8".
			String[] contentTypeString = String.valueOf(conn.getContentType())
					.split(";");
			String charsetTemp = "";
			for (String typeStringElement : contentTypeString) {
				typeStringElement = typeStringElement.trim();
				if (typeStringElement.toLowerCase(Locale.getDefault())
						.startsWith("charset=")) {
					charsetTemp = typeStringElement.substring("charset="
							.length());
					break;
				}
			}

			charset = charsetTemp.equals("") ? "utf-8" : charsetTemp;

			InputStream response = conn.getInputStream();
			int contentLength = conn.getContentLength();
			if(maxTransferSize > 0 && maxTransferSize < contentLength){
				contentLength = maxTransferSize;
			}
			// An unknown length (-1) is reported as 100.
			this.listener.onContentLength(this, contentLength > -1 ? contentLength : 100);
			byte[] buffer = new byte[1024];
			int bytesRead;
			int total=0;
			// Copy the input stream, stopping at maxTransferSize or when the listener cancels
			while ((bytesRead = response.read(buffer)) > 0) {
				// Example with a limit of 1500: the first read brings total to 1024. The second
				// 1024-byte read is cut to 476, total reaches 1500, and the loop stops.
				if(maxTransferSize > 0 && total + bytesRead > maxTransferSize){
					bytesRead = maxTransferSize - total;
				}
				total += bytesRead;
				content.write(buffer, 0, bytesRead);
				this.listener.onBytesRead(this, total);
				content.flush();
				if(listener.isCancelled(this) || (maxTransferSize > 0 && maxTransferSize == total)) {
					break;
				}
			}

			// A cancel seen at any point, including after the last read, makes the result false.
			success = !this.listener.isCancelled(this);
		}  catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

		}

		return success;
	}
	
	/**
	 * Returns null when the URL is malformed or an IOException occurs. For POST, the body is sent
	 * here, before connect(), and must be non-null.
	 */
	private HttpURLConnection openConnection(boolean isPost, String url, Map<String,String> headers, String body, String encoding){
		HttpURLConnection conn = null;
		try {
			URL url_ = new URL(url);
			conn = (HttpURLConnection) url_.openConnection();
			conn.setInstanceFollowRedirects(false);

			conn.setRequestMethod(isPost ? "POST" : "GET");

			if(headers !=null){
				for(String key: headers.keySet()){
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			// Both timeouts are 60 seconds.
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);

			if (isPost && !this.body.equals("")) {
				conn.setDoOutput(true);
				java.io.OutputStream os = conn.getOutputStream();
				os.write(this.body.getBytes(Charset.forName(this.encoding)));
				os.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			conn = null;
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null)
				conn.disconnect();
			conn = null;
		}

		return conn;
	}
}
