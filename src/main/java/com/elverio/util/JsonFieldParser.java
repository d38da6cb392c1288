/*
 * Pulls a fixed set of keys out of JSON object text into a map of strings, all or nothing.
 */
package com.elverio.util;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonFieldParser {
	
	private String json;
	private String[] keys;
	private int count;

	/**
	 * The key array is cloned, so later changes to the caller's array do not affect parsing.
	 */
	public JsonFieldParser(String json, String[] parseKeys) {
		this.json = json;
		this.keys = parseKeys.clone();
		this.count = this.keys.length;
	}

	private boolean isValid() {
		if (this.json == null || keys.length <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns null for null text, an empty key list, invalid JSON or any missing key. Otherwise
	 * the map holds one entry per key.
	 */
	public HashMap parseFields() {
		if (this.isValid() == false) {
			return null;
		}
		HashMap map = new HashMap();
		AppLog.debug("JSONパース:開始 --- 対象文字列: " + json);
		try {
			JSONObject obj = new JSONObject(json);
			for (int i = 0; i < this.count; i++) {
				map.put(keys[i], obj.getString(keys[i]));
				AppLog.debug(keys[i] + "パース: " + obj.getString(keys[i]));
			}
			
		} catch (Exception e) {
			map = null;
			AppLog.error("JSONデータパース時に例外発生: " + e.getMessage());
			System.out.print(e.getMessage());
		}
		return map;
	}
	
}
