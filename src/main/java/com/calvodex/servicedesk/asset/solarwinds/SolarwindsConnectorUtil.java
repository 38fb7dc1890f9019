/*
 * Holds one process-wide connector: setParameters loads the connection details, solarwindsApiCall
 * runs SWQL queries as HTTP GETs with Basic authentication, and sdpApiCall sends form-encoded
 * requests to the service desk with an authtoken header. The static startTime, successList,
 * failedInfo and computerName are shared by the whole pass. updateSummary reads them, together
 * with counters kept as statics on SolarwindsConnector, and writes them out. setParameters must
 * run before any call, because the URLs, credentials and key start as null. readSrcFile and
 * updateSummary resolve paths from the parent of user.dir, so a run from root/bin reads and writes
 * inside root.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton. Holds the connection details of one pass, calls SolarWinds and the service desk, and
 * records the pass's lists and summary.
 */
public class SolarwindsConnectorUtil {
	
	/**
	 * Created lazily by getInstance, which is synchronized so two threads cannot each create an
	 * instance.
	 */
	private static SolarwindsConnectorUtil connectorUtil = null;
	/**
	 * Stays 0 unless code outside this class sets it, and it goes into the summary unchanged.
	 */
	public static long startTime = 0L;
	/**
	 * These collections are static, so they outlive the instance and grow for the whole JVM;
	 * nothing in this class clears them. A repeated id in failedInfo replaces its earlier reason.
	 */
	public static ArrayList<String> successList = new ArrayList<String>();
	public static HashMap<String,String> failedInfo = new HashMap<String,String>();
	public static HashMap<String,String> computerName = new HashMap<String,String>();
	/**
	 * Public and mutable; it starts at 1 until something outside this class assigns it.
	 */
	public int thresholdLimit = 1;
	public String auditUrl = null;
	public String auditID = null;
	private String solarwindsUrl = null;
	private String userName = null;
	private String password = null;
	private String apiKey = null;
	/**
	 * One client is shared by both APIs and reused on every call.
	 */
	private HttpClient httpClient = HttpClient.newHttpClient();
	private SolarwindsConnectorUtil()
	{
	}
	public static synchronized SolarwindsConnectorUtil getInstance()
	{
		if(connectorUtil == null)
		{
			connectorUtil = new SolarwindsConnectorUtil();
		}
		return connectorUtil;
	}
	
	/**
	 * getString throws if a key is missing or not a string, so all six keys are required; fields
	 * set before the failing key keep their new values.
	 */
	public void setParameters(JSONObject serverDetails)
	{
		solarwindsUrl = serverDetails.getString("solarwinds_url");
		userName = serverDetails.getString("username");
		password = serverDetails.getString("password");
		auditUrl = serverDetails.getString("audit_url");
		apiKey = serverDetails.getString("api_key");
		auditID = serverDetails.getString("audit_id");
	}
	
	// Runs one SWQL query on the Information Service. A refusal or failure is logged and gives null.
	public JSONObject solarwindsApiCall(String query)
	{
		try
		{
			// The credentials are rebuilt on every call, so a later setParameters takes effect on
			// the next query.
			String credentials = Base64.getEncoder().encodeToString((userName+":"+password).getBytes(StandardCharsets.UTF_8));
			// The query is URL-encoded into the query parameter and the path is appended straight
			// to solarwindsUrl, so a trailing slash there gives a double slash.
			HttpRequest request = HttpRequest.newBuilder(URI.create(solarwindsUrl+"/SolarWinds/InformationService/v3/Json/Query?query="+URLEncoder.encode(query, StandardCharsets.UTF_8))).header("Authorization", "Basic "+credentials).GET().build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			// Only exactly 200 counts: any other status, including other 2xx, is logged and gives
			// null.
			if(response.statusCode() == 200)
				return new JSONObject(response.body());
			SolarwindsConnector.logger.log(Level.WARNING,"Solarwinds refused the query {0} with status {1}: {2}",new Object[] {query,response.statusCode(),response.body()});
		}
		catch(Exception e)
		{
			// Network failures, interruption and an unparseable 200 body all end here and give
			// null.
			SolarwindsConnector.logger.log(Level.WARNING,"Solarwinds query failed: "+query,e);
		}
		return null;
	}
	
	public boolean checkConnection()
	{
		// A NodeID of 0 only tests reachability and credentials; an empty result is still a
		// non-null object, so only a refusal or a failure gives false.
		return solarwindsApiCall("SELECT NodeID FROM Orion.Nodes WHERE NodeID = 0") != null;
	}
	
	// Calls <auditUrl>/api/<version>/<path>; the body goes as input_data. An error status throws
	// with the server's answer.
	public JSONObject sdpApiCall(String path, JSONObject body, String method, String tagName, String version) throws Exception
	{
		// Parts are joined as given; for example, version "v3" and path "assets" give
		// <auditUrl>/api/v3/assets.
		String url = auditUrl+"/api/"+version+"/"+path;
		// A null body gives an empty string, so a GET then ends with a bare "?".
		String inputData = body == null ? "" : "input_data="+URLEncoder.encode(body.toString(), StandardCharsets.UTF_8);
		HttpRequest.Builder builder = HttpRequest.newBuilder().header("authtoken", apiKey);
		// GET carries input_data in the query string; any other method name is passed to method()
		// with a form-encoded body.
		if(method.equalsIgnoreCase("GET"))
			builder.uri(URI.create(url+"?"+inputData)).GET();
		else
			builder.uri(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(inputData));
		SolarwindsConnector.logger.log(Level.INFO,"{0} {1} for {2} with {3}",new Object[] {method,url,tagName,body});
		HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// Statuses below 400, including redirects, are parsed as JSON, so a non-JSON body throws
		// JSONException.
		if(response.statusCode() >= 400)
			throw new Exception(method+" "+path+" failed with status "+response.statusCode()+": "+response.body());
		return new JSONObject(response.body());
	}
	
	/**
	 * For example, {"assets":[]} gives false, {"asset":{}} gives true, and a string value gives
	 * false because both opt lookups return null.
	 */
	public boolean hasData(JSONObject response, String element)
	{
		if(response == null || !response.has(element))
			return false;
		JSONArray records = response.optJSONArray(element);
		return records == null ? response.optJSONObject(element) != null : records.length() > 0;
	}
	
	public JSONObject readSrcFile(String fileName) throws Exception
	{
		// With user.dir at <root>/bin and fileName "entity_identification", this reads
		// <root>/bin/../integration/solarwinds/conf/entity_identification.json.
		return CommonUtil.getInstance().readJSONFile(System.getProperty("user.dir")+File.separator+".."+File.separator+"integration"+File.separator+"solarwinds"+File.separator+"conf"+File.separator+fileName+".json");
	}
	
	public ArrayList<String> jsonArrayToArrayList(JSONArray array)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Each element is added as its toString, so numbers become their text and nested objects
		// their JSON; a null array throws NullPointerException.
		for(int i=0;i<array.length();i++)
			list.add(array.get(i).toString());
		return list;
	}
	
	public String removeDirectoryTraversalChars(String value)
	{
		// The removals run in this order: "../a/b" becomes "/a/b" and then "ab", and "..." becomes
		// ".".
		return value.replace("..", "").replace("/", "").replace("\\", "");
	}
	
	/**
	 * Writes the summary of the pass and its lists into the two folders under conf/SolarwindsAudit.
	 * A failure to write is only logged, since this also runs while a failed pass is reported.
	 */
	public void updateSummary(boolean isSuccess, Exception exception)
	{
		// Files.write does not create folders, so both subfolders must already exist; if one is
		// missing, the catch below only logs a warning.
		String auditDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"SolarwindsAudit"+File.separator;
		JSONObject summary = new JSONObject();
		summary.put("status", isSuccess ? "success" : "failed");
		summary.put("start_time", startTime);
		summary.put("end_time", System.currentTimeMillis());
		summary.put("total_workstations", SolarwindsConnector.totalWorkstationCount);
		summary.put("success_workstations", SolarwindsConnector.workstationCount);
		summary.put("total_network_devices", SolarwindsConnector.totalSnmpCount);
		summary.put("success_network_devices", SolarwindsConnector.snmpCount);
		if(exception != null)
			summary.put("message", exception.getMessage());
		JSONObject failed = new JSONObject();
		// JSONObject.wrap turns a null reason into JSON null, so every failed id still appears as
		// a key.
		failedInfo.forEach((id, reason) -> failed.put(id, JSONObject.wrap(reason)));
		// org.json converts the list and the map into a JSON array and a JSON object.
		JSONObject lists = new JSONObject().put("successList", successList).put("failedInfo", failed).put("computerName", computerName).put("unknown_oids", SolarwindsConnector.unknown_oids);
		try
		{
			// The default options create or truncate, so each pass replaces the previous files;
			// toString(4) indents by four spaces.
			Files.write(Paths.get(auditDir+"solarwindsSummary"+File.separator+"solarwindsSummary.json"), summary.toString(4).getBytes(StandardCharsets.UTF_8));
			// The summary is written first; if that write throws, the lists file is not written at
			// all.
			Files.write(Paths.get(auditDir+"solarwindsInternal"+File.separator+"solarwindsInternal.json"), lists.toString(4).getBytes(StandardCharsets.UTF_8));
			SolarwindsConnector.logger.log(Level.INFO,"Summary updated: {0}",new Object[] {summary});
		}
		catch(Exception e)
		{
			SolarwindsConnector.logger.log(Level.WARNING,"Summary could not be written",e);
		}
	}
}
