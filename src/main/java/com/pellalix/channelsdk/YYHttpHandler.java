/*
 * Builds signed GET requests, runs them off the calling thread and reports back through a
 * callback. GetMap turns the map entries, in key order, into a URL-encoded query. It signs the raw
 * values with an MD5 hex digest and passes the final URL to Get. Get reads the response body on a
 * new thread. It then posts the result code and text to the UI thread through ActivityManager's
 * activity.
 */
package com.pellalix.channelsdk;

import android.os.Handler;
import android.text.TextUtils;

import com.pellalix.android.ActivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.TreeMap;

public class YYHttpHandler extends Handler {

	public interface HttpCallback {
		public void httpCallback(int resultCode, String resultStr);
	};

	private static final String YY_KEY = "YOUR_YY_KEY";

	private static final char s_hexDigits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String bin2hex(byte[] data) {
		char hex[] = new char[data.length * 2];
		for (int i = 0, j = 0; i < data.length; ++i) {
			byte b = data[i];
			// Each byte becomes two lowercase hex digits, high nibble first; masking after the
			// shift drops the sign bits, so byte -93 (0xA3) gives "a3".
			hex[j++] = s_hexDigits[b >>> 4 & 0x0f];
			hex[j++] = s_hexDigits[b & 0x0f];
		}
		return String.valueOf(hex);
	}

	private String MD5(String str) {
		String hashtext = "";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes());
			// If hashing throws, the empty string is returned.
			hashtext = bin2hex(m.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashtext;
	}

	public void Get(final String strUrl, final HttpCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				String retStr = "";
				// Stays -1 after an exception or a non-200 status; becomes 0 only on HTTP 200.
				int resultCode = -1;
				try {
					URL url = new URL(strUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestMethod("GET");
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						resultCode = 0;
						InputStreamReader in = new InputStreamReader(conn
								.getInputStream());
						BufferedReader buffer = new BufferedReader(in);
						String inputLine = null;
						while ((inputLine = buffer.readLine()) != null) {
							// Lines are joined with no separator, so line breaks are lost.
							retStr += inputLine;
						}
					} else {
						retStr = "错误码：" + code;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final int finalResultCode = resultCode;
				final String finalResultStr = retStr;
				// Deliver the result on the UI thread
				ActivityManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != callback) {
							callback.httpCallback(finalResultCode,
									finalResultStr);
						}
					}
				});
			}
		}).start();
	}

	public void GetMap(String url, TreeMap<String,String> map, HttpCallback callback) {
		if (TextUtils.isEmpty(url)) {
			// This path calls the callback directly on the caller's thread, not through the UI
			// thread.
			callback.httpCallback(-1, "url 为空");
			return;
		}
		String allValues = "";
		String keyValues = "";
		try {
			for (String key : map.keySet()) {
				String value = map.get(key);
				// Skipped entries are left out of both the query and the signature.
				if ((key == null)||key.trim().length()<=0||(value==null)) {
					continue;
				}
				if (keyValues.equals("")) {
					keyValues += key+"="+URLEncoder.encode(value, "UTF-8");
				} else{
					keyValues += "&" + key+"="+URLEncoder.encode(value, "UTF-8");
				}
				// The signature uses the raw, unencoded values without keys: {a=1, b=x y} gives
				// query "a=1&b=x+y" and signs "1x y" plus the key.
				allValues += value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sign is the MD5 of all values in key order followed by the key
		String sign = MD5(allValues + YY_KEY);
		// With no usable entries, the query begins "?&sign=".
		url += "?" + keyValues + "&sign=" + sign;
		Get(url, callback);
	}
}
