/*
 * Gives one shared CommonUtil through a synchronized, lazily built getInstance; its only helper
 * reads a whole file as UTF-8 and parses it as a single JSON object.
 */
package com.calvodex.servicedesk.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Singleton. Shared file helpers of the service desk connectors.
 */
public class CommonUtil {
	
	private static CommonUtil commonUtil = null;
	private CommonUtil()
	{
	}
	public static synchronized CommonUtil getInstance()
	{
		if(commonUtil == null)
		{
			commonUtil = new CommonUtil();
		}
		return commonUtil;
	}
	
	// A missing or unreadable file throws, with the path in the exception's message.
	public JSONObject readJSONFile(String path) throws Exception
	{
		// The file must hold one JSON object; an array or malformed text throws JSONException.
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}
}
