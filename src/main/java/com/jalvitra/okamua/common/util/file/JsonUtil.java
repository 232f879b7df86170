/*
 * Converts objects to and from JSON with Gson, building a fresh Gson per call with HTML escaping
 * off so characters such as < and = appear literally; both directions log the full JSON.
 */
package com.jalvitra.okamua.common.util.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.log4j.Logger;

public class JsonUtil {
	private static final Logger logger = Logger.getLogger(JsonUtil.class);

	public static <T> String toJson(T oJson){
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String json = gson.toJson(oJson);
		logger.info("JsonUtil toJson, json="+json);
		return json;
	}

	public static <T> T toObject(String json, Class<T> classOfT){
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		T obj = gson.fromJson(json, classOfT);
		logger.info("JsonUtil toObject, json="+json);
		return obj;
	}

}
