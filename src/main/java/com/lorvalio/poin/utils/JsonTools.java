package com.lorvalio.poin.utils;

import com.google.gson.Gson;

/**
 * The one Gson instance that turns backend answers into models.
 */
public class JsonTools {

	public static Gson gson = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}
}
