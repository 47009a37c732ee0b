/*
 * Posts the parameters as a UTF-8 form to the URL held under iSignatureServerURL, then reads the
 * reply as KEY=value lines. The caller names the answers it wants through the keys already in
 * returnMap; each of those keys is overwritten, and gets null if the server did not send it. Any
 * failure ends early and only adds an "error" entry.
 */
package com.kg.commons.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 与签章服务器通讯：以表单POST发送参数(iSignatureServerURL为地址)，应答为KEY=value行。
 * 应答中returnMap已有的键被填入；失败原因放在"error"下。
 */
public class SignatureServerHttpClient {
	private static final Logger logger = Logger.getLogger(SignatureServerHttpClient.class);
	public static final String URL_KEY = "iSignatureServerURL";

	public static void sendMsg(Map<String, String> paraMap, Map<String, Object> returnMap) {
		String url = paraMap.get(URL_KEY);
		Map<String, String> answer = new HashMap<String, String>();
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : paraMap.entrySet()) {
				// The URL entry itself and null values are left out of the form body.
				if (URL_KEY.equals(entry.getKey()) || entry.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			// A null or malformed URL throws here and is reported through the catch below.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Allows 10 seconds to connect and 30 seconds per read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// A status other than 200 stops here, and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				returnMap.put("error", "签章服务器应答错误: HTTP " + conn.getResponseCode());
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int x = line.indexOf('=');
				// x > 0 skips lines without '=' and lines that start with it. The value keeps
				// everything after the first '=', so A=b=c stores b=c under A.
				if (x > 0) {
					answer.put(line.substring(0, x), line.substring(x + 1));
				}
			}
			reader.close();
		} catch (Exception e) {
			logger.error(url, e);
			returnMap.put("error", "无法连接签章服务器: " + e.getMessage());
			return;
		}
		// An ERROR line takes precedence over all other answers and is passed on as is.
		if (answer.containsKey("ERROR")) {
			returnMap.put("error", answer.get("ERROR"));
			return;
		}
		// Only existing keys are written, so the key set being iterated does not grow.
		for (String key : returnMap.keySet()) {
			returnMap.put(key, answer.get(key));
		}
		// If the server sent no HAVEKEY, haveKey falls back to the request's own haveKey value.
		returnMap.put("haveKey", answer.containsKey("HAVEKEY") ? answer.get("HAVEKEY") : paraMap.get("haveKey"));
		// Boolean.valueOf is true only for a case-insensitive "true", so an absent ISV8 gives
		// false.
		returnMap.put("isV8", Boolean.valueOf(answer.get("ISV8")));
	}
}
