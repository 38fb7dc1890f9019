/*
 * Builds, for each table, the columns to select and the join criterion by walking JSON
 * configuration files recursively, then turns one table's entry into a SELECT ... IN query sent
 * through SolarwindsConnectorUtil. processIdentificationFile reads each config file named in the
 * entities' conditions once. The constructQuery overloads descend through send_data_to bodies,
 * groups, fields and nested entity files, merging columns into the shared query object keyed by
 * table name. constructQueryAndPopulateData later combines that object with the id list in
 * keyValues under the static condition index and stores the response in resultSet. All of this
 * state lives in one lazily created singleton.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolarwindsQueryConstructor {
	
	private static SolarwindsQueryConstructor queryConstructor = null;
	/**
	 * Maps each table name to an object holding columns, criteria and optionally
	 * additional_criteria.
	 */
	JSONObject query = null;
	/**
	 * Maps each table name to the latest API response for that table; a new successful call
	 * replaces the old entry.
	 */
	HashMap<String,JSONObject> resultSet = null;
	/**
	 * Maps a condition index to the id strings placed in the IN list. It is package-private and is
	 * not filled in this class.
	 */
	HashMap<Integer,ArrayList<String>> keyValues = null;
	/**
	 * Static selector that chooses which keyValues list constructQueryAndPopulateData uses.
	 */
	public static int condition = 0;
	/**
	 * Config file names already processed by processIdentificationFile, used to avoid building
	 * from the same file twice.
	 */
	ArrayList<String> configFiles = new ArrayList<String>();
	private SolarwindsQueryConstructor()
	{
		query = new JSONObject();
		resultSet = new HashMap<String,JSONObject>();
		keyValues = new HashMap<Integer,ArrayList<String>>();
	}
	public static synchronized SolarwindsQueryConstructor getInstance()
	{
		if(queryConstructor == null)
		{
			queryConstructor = new SolarwindsQueryConstructor();
		}
		return queryConstructor;
	}
	
	/**
	 * Files reached through nested entity references are not recorded in configFiles, so a file
	 * reached by two paths is read again. The column merge below keeps repeated columns out of the
	 * list.
	 */
	private void constructQuery(String fileName) throws Exception
	{
		SolarwindsConnector.logger.log(Level.INFO, "Processing {0} for query construction",new Object[] {fileName});
		JSONObject configFile = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
		constructQuery(configFile);
	}
	
	private void constructQuery(JSONObject obj) throws Exception
	{
		JSONObject tableJson = new JSONObject();
		List<String> columns = new ArrayList<String>();
		String tableName = "";
		// The send_data_to body and groups are processed in addition to the table branch below,
		// not instead of it.
		if(obj.has("send_data_to"))
		{
			JSONObject sendDataTo = obj.getJSONObject("send_data_to");
			SolarwindsConnector.logger.log(Level.INFO, "QueryConstructor:68 Has send data to field");
			if(sendDataTo.has("body"))
			{
				JSONArray body = obj.getJSONObject("send_data_to").getJSONArray("body");
				SolarwindsConnector.logger.log(Level.INFO, "QueryConstructor:71 Has body field");

				constructQuery(body);
			}	
			
		}
		if(obj.has("groups"))
		{
			SolarwindsConnector.logger.log(Level.INFO, "Has groups");
			JSONArray groups = obj.getJSONArray("groups");
			constructQuery(groups);
		}
		
		// When sub-tags are on, each field is handled as a whole object (or an entity file) and
		// this object's own table is ignored.
		if(obj.has("is_sub_tag_available") && obj.getBoolean("is_sub_tag_available")) {
			SolarwindsConnector.logger.log(Level.INFO, "is_sub_tag_available field is set to true");
			JSONArray fields = obj.getJSONArray("fields");
			constructQuery(fields);
		}else {
			
				SolarwindsConnector.logger.log(Level.INFO, "is_sub_tag_available field is set to false");
				if(obj.has("table"))
				{
					tableName = obj.getString("table");
					SolarwindsConnector.logger.log(Level.INFO,"Table : {0}",new Object[] {tableName});
					// Reusing the existing entry lets several configs for the same table
					// accumulate columns. criteria and additional_criteria are overwritten, so the
					// last config processed wins.
					if(query.has(tableName))
					{
						tableJson = query.getJSONObject(tableName);
					}
					if(obj.has("criteria"))
					{
						SolarwindsConnector.logger.log(Level.INFO,"Has additional criteria");
						tableJson.put("additional_criteria", obj.getString("criteria"));
					}
					if(tableJson.has("columns"))
					{
						columns = SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(tableJson.getJSONArray("columns"));
					}
					if(obj.has("foreign_key"))
					{
						String foreignKey =	obj.getString("foreign_key");
						// A value of "-" means there is no foreign key. Otherwise the key becomes
						// the IN-clause column and is also selected.
						if(foreignKey!=null && !foreignKey.equals("-"))
						{
							tableJson.put("criteria", foreignKey);
							if(!columns.contains(foreignKey))
								columns.add(foreignKey);
						}
					}
					// Returning here skips the put at the end, so a table seen only in configs
					// without fields gets no new entry in query.
					if(!obj.has("fields")) {
						return;
					}
					JSONArray fields = obj.getJSONArray("fields");
					for(int i=0;i<fields.length();i++) {
						JSONObject field = fields.getJSONObject(i);
						// Fields carrying a group are skipped here. A field with field_mapping and
						// no group never descends into an entity, even if it has one.
						if(field.has("field_mapping") && !field.has("group")) {
							String fieldMapping = field.getString("field_mapping");
							if(!fieldMapping.equalsIgnoreCase("-")) {
								// For example, "a,b,-" adds a and b and skips the "-".
								if(fieldMapping.contains(",")) {
									SolarwindsConnector.logger.log(Level.INFO,"Multi field found");
									String [] fieldMappingArray = fieldMapping.split(",");
									for(int j=0;j<fieldMappingArray.length;j++) {
										String fieldMappingArrayValue = fieldMappingArray[j];
										if(!fieldMappingArrayValue.equalsIgnoreCase("-")) {
											if(!columns.contains(fieldMappingArrayValue)) {
												columns.add(fieldMappingArrayValue);
											}
										}
									}
								}else {
									if(!columns.contains(fieldMapping))
										columns.add(fieldMapping);
								}
							}
						}else if(field.has("entity"))
						{
							constructQuery(field.getString("entity"));
						}
					}
					tableJson.put("columns", columns);
					query.put(tableName , tableJson);
				}
				else
				{
					// A config with no table contributes only through the entity files its fields
					// reference.
					SolarwindsConnector.logger.log(Level.INFO,"TableLess Entity");
					if(!obj.has("fields")) {
						return;
					}
					JSONArray fields = obj.getJSONArray("fields");
					for(int i=0;i<fields.length();i++) {
						JSONObject field = fields.getJSONObject(i);
						if(field.has("entity"))
						{
							constructQuery(field.getString("entity"));
						}
					}
				}
		}
	}
	
	/**
	 * Each element is either the name of an entity config file or an inline object handled in
	 * place.
	 */
	private void constructQuery(JSONArray array) throws Exception {
		SolarwindsConnector.logger.log(Level.INFO,"Entity is a Array of fields");
		for(int i=0;i<array.length();i++) {
			JSONObject obj = array.getJSONObject(i);
			if(obj.has("entity"))
				constructQuery(obj.getString("entity"));
			else
				constructQuery(obj);
		}
	}
	
	public void processIdentificationFile(String fileName) throws Exception
	{
		SolarwindsConnector.logger.log(Level.INFO,"Processing entity identification file for query construction");
		JSONObject file = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
		JSONArray entities = file.getJSONArray("entities");
		for(int i=0;i<entities.length();i++)
		{
			JSONObject entity = entities.getJSONObject(i);
			if(entity.has("condition"))
			{
				JSONArray conditions = entity.getJSONArray("condition");
				for(int j=0;j<conditions.length();j++)
				{
					JSONObject condition = conditions.getJSONObject(j);
					String configFileName = condition.getString("config_file");
					String [] configFileNames = configFileName.split(",");
					for(int k=0;k<configFileNames.length;k++) {
						configFileName = configFileNames[k];
						// Each config file is processed only once
						if(!configFiles.contains(configFileName)) {
							configFiles.add(configFileName);
							constructQuery(configFileName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The table must already have an entry with criteria, and keyValues must hold a list for
	 * condition. For example, columns [A,B], table T, criteria C and ids ["1","2"] give "SELECT
	 * A,B FROM T WHERE C IN (1,2)", followed by a space and the additional criteria if any. The
	 * ids are joined without quotes.
	 */
	public void constructQueryAndPopulateData(String tableName) throws Exception
	{
		ArrayList<String> foreignnodeIds = keyValues.get(condition);
		JSONObject tableValues = query.getJSONObject(tableName);
		String queryString = "SELECT ";
		List<String> columns = SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(tableValues.getJSONArray("columns"));
		queryString += String.join(",", columns)+" FROM "+tableName + " WHERE "+ tableValues.getString("criteria") +" IN (" + String.join(",", foreignnodeIds) + ")";
		if(tableValues.has("additional_criteria"))
			queryString +=" "+ tableValues.getString("additional_criteria");
		JSONObject response = SolarwindsConnectorUtil.getInstance().solarwindsApiCall(queryString);
		// A null response leaves any earlier result for the table in place.
		if(response!=null)
			resultSet.put(tableName, response);
	}
	
}
