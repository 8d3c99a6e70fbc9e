package com.dorvero.bigbrother.controllers;

import com.dallaria.utils.CHttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the controllers: one HTTP API request to the device, its reply read into a map.
 */
public class BaseController {

	/**
	 * Downloads path from the device and returns the reply as a map: "response_status_code" and
	 * "response_status" from the HTTP status, then one entry for each "key=value" line. info.js
	 * lines (KEY="value";) lose their quotes and the trailing ";".
	 */
	public Map<String, String> getResponse(String host, int port, String path, String user, String password) {
		Map<String, String> map = new HashMap<String, String>();
		CHttpUtil http = CHttpUtil.getInstance();
		String html;
		// The last code and message belong to this download only while the instance is held.
		synchronized (http) {
			html = http.DownloadHtml(host, port, path, user, password);
			map.put("response_status_code", Integer.toString(http.getLastResponseCode()));
			map.put("response_status", http.getLastResponseMessage());
		}
		if (html == null)
			return map;

		for (String line : html.split("\r?\n")) {
			int pos = line.indexOf('=');
			if (pos < 1)
				continue;
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			if (value.endsWith(";"))
				value = value.substring(0, value.length() - 1);
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			map.put(key, value);
		}
		return map;
	}
}
