/*
 * Queries SolarWinds for nodes and sorts them into batches using per-entity conditions. For each
 * node it builds records from JSON config files, then either sends them through sdpApiCall or
 * writes them as a workstation XML file. identifyEntity reads an entity file, runs its query and
 * hands batches of node ids to populateData. populateData takes each node through a lookup config,
 * a push config and a fallback config. processJSONFile, constructSubTag and setAttributes recurse
 * over config specs, reading per-table rows cached in SolarwindsQueryConstructor's resultSet and
 * filtered to the current node id. The singleton keeps the current node id, the id field name, the
 * output type and product-type values in fields, so these must be set before populateData runs.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SolarwindsHandler {

    /**
     * Single shared instance created by getInstance; all of the per-node state below lives on it.
     */
    private static SolarwindsHandler solarwindsHandler = null;
    private String primaryKey = null;
    /**
     * Id of the node currently being pushed, as a string; set per node in populateData and read by
     * filterById calls, the machine-name map and the output file name.
     */
    private String keyValue = null;
    /**
     * Output kind of the matched condition: "api" pushes records and "xml" writes a file;
     * identifyEntity sets it right before each populateData call.
     */
    private String fileType = null;
    private DocumentBuilder builder = null;
    private Document xmlDoc = null;
    /**
     * Holds product_type and product_type_name from the latest api lookup; values persist on the
     * shared instance across nodes and entities.
     */
    private JSONObject globalValue = new JSONObject();

    /**
     * Disables external general and parameter entities on the parser factory, then creates one
     * empty DOM document whose only use here is as the factory for elements built by
     * convertJsonToXml; those elements are never appended to it.
     */
    private SolarwindsHandler() throws Exception {

        DocumentBuilderFactory buildFactory = DocumentBuilderFactory.newInstance();
        buildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        buildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder = buildFactory.newDocumentBuilder();
        this.xmlDoc = builder.newDocument();
    }

    /**
     * Lazily creates the single shared instance; synchronized so two first callers cannot both
     * construct one. A constructor exception propagates and leaves the field null, so a later call
     * retries.
     */
    public static synchronized SolarwindsHandler getInstance() throws Exception {
        if (solarwindsHandler == null) {
            solarwindsHandler = new SolarwindsHandler();
        }
        return solarwindsHandler;
    }

    /**
     * For each entity, runs its query and assigns every result node to the first condition whose
     * values contain the node's value for that condition's key, collecting node ids per condition
     * index in keyValues. A batch goes to populateData when it reaches the entity's threshold or
     * when the last node is reached; leftovers are pushed afterwards. Example with threshold 2 and
     * ids 1, 2, 3 all matching condition 0: [1,2] is pushed at node 2, then [3] at node 3 because
     * it is the last result.
     */
    public void identifyEntity(String fileName) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "Entity identification started");
        JSONObject entityIdentification = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
        JSONArray entities = entityIdentification.getJSONArray("entities");
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            // thresholdLimit lives on the util singleton, so each entity overwrites it; a missing
            // "threshold" gives batches of one node.
            SolarwindsConnectorUtil.getInstance().thresholdLimit = entity.optInt("threshold", 1);

            // Entities without conditions are skipped before their query runs, so no SolarWinds
            // call is made for them.
            if (!entity.has("condition")) {
                SolarwindsConnector.logger.log(Level.INFO, entity + " has no condition");
                continue;
            }
            String query = entity.getString("query");
            JSONArray conditions = entity.getJSONArray("condition");
            JSONObject resultObj = SolarwindsConnectorUtil.getInstance().solarwindsApiCall(query);
            // The full query result is stored under "identification" in the shared resultSet,
            // where it stays until resultSet is replaced after the first batch.
            SolarwindsQueryConstructor.getInstance().resultSet.put("identification", resultObj);
            JSONArray results = resultObj.getJSONArray("results");
            // primaryKey names the id field in each result row; filterById later uses it to pick
            // this node's rows from other tables.
            primaryKey = entity.getString("foreign_key");
            HashMap<Integer, ArrayList<String>> keyValues = new HashMap<>();
            SolarwindsConnector.logger.log(Level.INFO, "Found {0} nodes in solarwinds", results.length());
            for (int j = 0; j < results.length(); j++) {
                JSONObject node = results.getJSONObject(j);
                SolarwindsConnector.logger.log(Level.INFO, "Processing {0}", node.toString());
                SolarwindsConnector.logger.log(Level.INFO, "Processing NODE ID : {0}", node.get(primaryKey));

                // A node is batched under the first condition it matches
                for (int k = 0; k < conditions.length(); k++) {
                    JSONObject conditionObj = conditions.getJSONObject(k);
                    String key = conditionObj.getString("key");
                    String condition = conditionObj.getString("condition");
                    List<String> values = new ArrayList<>();

                    // "equal" takes a single string value and "in" takes an array; any other
                    // condition leaves values empty, so no node can match it.
                    if (condition.equalsIgnoreCase("equal")) {
                        values.add(conditionObj.getString("values"));
                    } else if (condition.equalsIgnoreCase("in")) {
                        values = SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(conditionObj.getJSONArray("values"));
                    }

                    // fileType is set before the match test, but because of the break below, the
                    // value populateData sees is always that of the matched condition.
                    fileType = conditionObj.getString("type");
                    // optString turns a missing key into an empty string, which matches only if
                    // the configured values include "".
                    String nodeValue = node.optString(key);

                    if (!values.contains(nodeValue)) {
                        continue;
                    }

                    ArrayList<String> foreignKeyValues = new ArrayList<>();

                    if (keyValues.containsKey(k)) {
                        foreignKeyValues = keyValues.get(k);
                    }

                    // Ids are compared as the string of node.getLong, so a non-numeric id throws
                    // here. The size check stops a batch from growing past the threshold, and the
                    // contains check drops duplicate ids.
                    if (foreignKeyValues.size() < SolarwindsConnectorUtil.getInstance().thresholdLimit && !foreignKeyValues.contains(String.valueOf(node.getLong(primaryKey)))) {
                        foreignKeyValues.add(String.valueOf(node.getLong(primaryKey)));
                        keyValues.put(k, foreignKeyValues);
                    }

                    // Flushes on threshold or on the last result. The last-result test flushes
                    // only this condition's batch, so other conditions' batches wait for the loop
                    // after the node loop. keyValues and the condition index are published on
                    // SolarwindsQueryConstructor before populateData, which may call its
                    // constructQueryAndPopulateData.
                    if ((foreignKeyValues.size() == SolarwindsConnectorUtil.getInstance().thresholdLimit) || ((results.length() - 1) == j)) {
                        SolarwindsConnector.logger.log(Level.INFO, "Threshold Reached for the list of NodeIDs {0}", keyValues);
                        SolarwindsQueryConstructor.getInstance().keyValues = keyValues;
                        SolarwindsQueryConstructor.condition = k;
                        populateData(conditionObj.getString("config_file"), foreignKeyValues);
                        // The batch is emptied in keyValues and resultSet is replaced, so tables
                        // cached for these ids are not reused for the next batch; lookups fetch a
                        // table only when its name is absent.
                        foreignKeyValues = new ArrayList<>();
                        keyValues.put(k, foreignKeyValues);
                        SolarwindsQueryConstructor.getInstance().resultSet = new HashMap<>();
                    }
                    // Stops at the first matching condition, so a node that satisfies several
                    // conditions is batched only once.
                    break;
                }
            }
            // Flush any batches still pending after all nodes are processed
            for (int k = 0; k < conditions.length(); k++) {
                // Any condition with ids left over is pushed here with its own type and config
                // file, mirroring the flush above.
                ArrayList<String> foreignKeyValues = new ArrayList<>();
                if (keyValues.containsKey(k)) {
                    foreignKeyValues = keyValues.get(k);
                }
                if (foreignKeyValues.size() > 0) {
                    JSONObject conditionObj = conditions.getJSONObject(k);
                    fileType = conditionObj.getString("type");
                    SolarwindsQueryConstructor.getInstance().keyValues = keyValues;
                    SolarwindsQueryConstructor.condition = k;
                    populateData(conditionObj.getString("config_file"), foreignKeyValues);
                    foreignKeyValues = new ArrayList<>();
                    keyValues.put(k, foreignKeyValues);
                    SolarwindsQueryConstructor.getInstance().resultSet = new HashMap<>();
                }
            }
        }
    }

    /**
     * Pushes each node id in turn, setting keyValue so filters, file names and the success and
     * failure records refer to that node. fileName holds comma-separated config names: index 0 is
     * the lookup, index 1 the push used when an "api" lookup yields product_type, and index 2 the
     * fallback used when it does not. Errors are caught and recorded in failedInfo per node, so
     * one failing node does not stop the rest.
     */
    private void populateData(String fileName, ArrayList<String> nodeIds) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "data push invoked for ids {0}", nodeIds);

        for (int i = 0; i < nodeIds.size(); i++) {

            // Totals count attempts per type, and any fileType other than "api" counts as a
            // workstation. The failed counts logged below are these totals minus the successes.
            if (fileType.equalsIgnoreCase("api")) {
                SolarwindsConnector.totalSnmpCount++;
            } else {
                SolarwindsConnector.totalWorkstationCount++;
            }
            try {
                keyValue = nodeIds.get(i);
                String[] fileNames = fileName.split(",");
                JSONObject result = populateData(fileNames[0]);

                JSONObject productTypeObj = null;
                // For "api", the lookup's product_type object and its name go into globalValue,
                // where global_value fields and field conditions read them while the push config
                // is built.
                if (result != null && result.has("product_type") && fileType.equalsIgnoreCase("api")) {
                    productTypeObj = result.getJSONObject("product_type");
                    globalValue.put("product_type", productTypeObj);
                    globalValue.put("product_type_name", productTypeObj.getString("name"));
                    populateData(fileNames[1]);
                    SolarwindsConnector.logger.log(Level.INFO, "API Data pushed for : {0}", keyValue);
                    SolarwindsConnector.snmpCount++;
                    SolarwindsConnectorUtil.successList.add(keyValue);
                } else if (result != null && fileType.equalsIgnoreCase("xml")) {
                    // The lookup result's DocRoot object becomes the root element. A missing
                    // DocRoot yields null and the exception below, which is caught and recorded as
                    // a failure for this node.
                    Element rootNode = convertJsonToXml(result.optJSONObject("DocRoot"), "DocRoot");
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    // Empty strings in these JAXP attributes allow no protocol for external DTD or
                    // stylesheet access during the transform.
                    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                    if (rootNode == null) {
                        throw new Exception("Workstation xml construction failed for " + keyValue);
                    }
                    DOMSource domSource = new DOMSource(rootNode);
                    // The file is written to a scannedxmls folder next to the working directory
                    // and named from the node id after removeDirectoryTraversalChars, giving one
                    // file per id.
                    String xmlFileName = System.getProperty("user.dir") +  File.separator + ".." +  File.separator + "scannedxmls" + File.separator + "workstation_"+SolarwindsConnectorUtil.getInstance().removeDirectoryTraversalChars(keyValue) +"_Solarwinds.xml";

                    StreamResult streamResult = new StreamResult(new File(xmlFileName));
                    transformer.transform(domSource, streamResult);
                    SolarwindsConnector.workstationCount++;
                    SolarwindsConnectorUtil.successList.add(keyValue);
                } else {
                    // A null or product_type-less "api" lookup pushes the third config and then
                    // records the node in failedInfo with the unknown-OID reason. Other types with
                    // a null result add nothing to either record.
                    if (fileType.equalsIgnoreCase("api")) {
                        SolarwindsConnector.logger.log(Level.INFO, "OID not found for nodeId {0}", keyValue);
                        populateData(fileNames[2]);
                        SolarwindsConnectorUtil.failedInfo.put(keyValue, "OID not found for nodeId, So added to unknow OID table");
                    }
                }
            } catch (Exception e) {
                SolarwindsConnector.logger.log(Level.INFO, "Exception while processing pushing data --> ", e);
                SolarwindsConnectorUtil.failedInfo.put(keyValue, e.getMessage());
            }
            SolarwindsConnector.logger.log(Level.INFO, "Totally  {0} Workstations and {1} SNMP devices processed", new Object[]{SolarwindsConnector.totalWorkstationCount, SolarwindsConnector.totalSnmpCount});
            SolarwindsConnector.logger.log(Level.INFO, "Totally {0}  Workstations and {1} Network devices are integrated successfully", new Object[]{SolarwindsConnector.workstationCount, SolarwindsConnector.snmpCount});
            SolarwindsConnector.logger.log(Level.INFO, "Totally {0} Workstations and {1} Network devices are failed", new Object[]{SolarwindsConnector.totalWorkstationCount - SolarwindsConnector.workstationCount, SolarwindsConnector.totalSnmpCount - SolarwindsConnector.snmpCount});

        }
    }

    /**
     * Loads a JSON config by name and evaluates it. setAttributes also calls it recursively for
     * fields that name an "entity" config.
     */
    private JSONObject populateData(String fileName) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "Processing : {0} file for data pushing", fileName);
        JSONObject configFile = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
        return processJSONFile(configFile);
    }

    /**
     * With send_data_to, looks up an existing record by GET, through apiHandler, a built body or a
     * bare path, and treats it as absent when hasData finds nothing under tag_name. If the spec
     * has "fields", an absent record is created by POST with an Add body. A present one is changed
     * by PUT with an Update body only when is_update_allowed is true. Without send_data_to it
     * makes no call and returns the body built from the spec itself.
     */
    private JSONObject processJSONFile(JSONObject jsonObj) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "Processing : {0} object for data pushing", jsonObj.toString());
        String path = null;
        String version = null;
        String element = null;
        JSONObject response = null;
        if (jsonObj.has("send_data_to")) {
            SolarwindsConnector.logger.log(Level.INFO, "Has send data field");
            JSONObject sendDataTo = jsonObj.getJSONObject("send_data_to");
            path = sendDataTo.getString("path");
            element = sendDataTo.getString("tag_name");
            version = sendDataTo.getString("version");
            JSONObject inputData;

            if (sendDataTo.has("handler")) {
                response = apiHandler(sendDataTo);
            } else if (sendDataTo.has("body")) {
                JSONArray body = sendDataTo.getJSONArray("body");
                JSONObject bodyJson = constructSubTag(body, "GET", null, null);
                response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, bodyJson, "GET", sendDataTo.getString("tag_name"), version);
            } else {
                response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, null, "GET", sendDataTo.getString("tag_name"), version);
            }
            if (!SolarwindsConnectorUtil.getInstance().hasData(response, element)) {
                response = null;
            }

            String keyString = jsonObj.optString("key", null);
            String tagName = jsonObj.optString("tag_name", null);
            if (jsonObj.has("fields")) {

                if (response == null) {
                    SolarwindsConnector.logger.log(Level.INFO, "No previous data found, so trying to add new data");
                    inputData = constructSubTag(new JSONArray().put(jsonObj), "Add", null, null);
                    // After a POST, return fields are read from the created record under the
                    // spec's own tag_name rather than the lookup's.
                    if (jsonObj.has("tag_name")) {
                        element = jsonObj.getString("tag_name");
                    }
                    response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, inputData, "POST", tagName, version);
                } else if (jsonObj.has("is_update_allowed") && jsonObj.getBoolean("is_update_allowed")) {
                    SolarwindsConnector.logger.log(Level.INFO, "previous data found, so trying to update old data");
                    // The existing record and its tag are passed so result_mapping fields in the
                    // Update body can read current values.
                    inputData = constructSubTag(new JSONArray().put(jsonObj), "Update", response, element);
                    response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, inputData, "PUT", jsonObj.getString("tag_name"), version);

                }
            }
            // return_fields reduce the response to mapped values; with a top-level key they are
            // wrapped under it, e.g. key "asset" and a field mapped to id give {"asset":{"id":7}}.
            if (response != null && jsonObj.has("return_fields")) {
                JSONObject returnData = constructResponse(jsonObj.getJSONArray("return_fields"), response, element);
                if (keyString != null) {
                    return new JSONObject().put(keyString, returnData);
                }
                return returnData;
            }
            // Without return_fields the raw response is returned, which is null when no record was
            // found and none was created.
            return response;
        } else {
            SolarwindsConnector.logger.log(Level.INFO, "No send data field");
            return constructSubTag(new JSONArray().put(jsonObj), null, null, null);
        }
    }

    /**
     * Reads the record under element, taking the first entry when it is an array, and copies each
     * return field's field_mapping value to its key. Fields missing from the record are left out,
     * a response without element gives an empty object, and an empty array under element throws.
     */
    private JSONObject constructResponse(JSONArray returnFields, JSONObject response, String element) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "Response construction started");
        JSONObject res = new JSONObject();
        if (response.has(element)) {
            JSONObject addedData = response.optJSONObject(element);
            if (addedData == null) {
                addedData = response.getJSONArray(element).getJSONObject(0);
            }
            for (int i = 0; i < returnFields.length(); i++) {
                JSONObject returnField = returnFields.getJSONObject(i);
                String fieldMapping = returnField.getString("field_mapping");
                if (addedData.has(fieldMapping)) {
                    res.put(returnField.getString("key"), addedData.get(fieldMapping));
                }
            }
        }
        return res;
    }

    /**
     * Builds one flat object for a spec's "fields", resolving each field from the first source it
     * defines: a field_mapping column (from the given row, or from a group table filtered to the
     * current node), a result_mapping in the existing record, an "entity" config evaluated
     * recursively, or a global_value. The value is then transformed, cut to max_len, and replaced
     * by the default when empty. A mandatory field with no value and no default throws, which
     * aborts the current node.
     */
    private JSONObject setAttributes(JSONObject body, JSONObject result, JSONObject response, String operation) throws Exception {
        JSONArray fields = body.getJSONArray("fields");
        JSONObject res = new JSONObject();
        String parentKey = res.optString("key", null);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject fieldObj = fields.getJSONObject(i);
            String column = fieldObj.optString("field_mapping", null);
            String group = fieldObj.optString("group", null);
            String entity = fieldObj.optString("entity", null);
            String defaultValue = fieldObj.optString("default", null);
            String transformerName = fieldObj.optString("transformer", null);
            String condition = fieldObj.optString("condition", null);
            String global = fieldObj.optString("global_value", null);
            boolean isMandatory = fieldObj.optBoolean("is_mandatory", false);
            boolean isEditable = fieldObj.optBoolean("is_editable", true);
            String key = fieldObj.optString("key", null);
            String resultMapping = fieldObj.optString("result_mapping", null);
            String maxLen = fieldObj.optString("max_len", null);

            // Non-editable fields are omitted from Update bodies only; Add and GET bodies still
            // include them.
            if (!isEditable && operation.equalsIgnoreCase("Update")) {
                continue;
            }
            Object value = null;
            JSONObject currRes = result;
            // A field with a condition is used only when the stored product_type_name equals it,
            // ignoring case; otherwise it is skipped, or it fails the node if mandatory.
            // globalValue must already hold product_type_name, or getString throws.
            if (condition != null) {
                String nodeValue = globalValue.getString("product_type_name");
                if (!nodeValue.equalsIgnoreCase(condition)) {
                    if (isMandatory) {
                        SolarwindsConnector.logger.log(Level.INFO, "Mandatory value cannot be empty or null  key: {0} field object : {1}", new Object[]{key, fieldObj});
                        throw new Exception("Mandatory value cannot be empty or null");
                    }
                    continue;
                }
            }
            // field_mapping "-" means no column, so the field falls through to the other sources.
            if (column != null && !column.equalsIgnoreCase("-")) {
                // A grouped field reads from its own table's first row for this node; when that
                // table has no row for the node, currRes keeps the row passed in and the value is
                // read from it.
                if (group != null) {
                    if (!SolarwindsQueryConstructor.getInstance().resultSet.containsKey(group)) {
                        SolarwindsConnector.logger.log(Level.INFO, "Data not found so fetching from SW{0}", group);
                        SolarwindsQueryConstructor.getInstance().constructQueryAndPopulateData(group);
                    }
                    JSONArray resultArray = filterById(SolarwindsQueryConstructor.getInstance().resultSet.get(group).getJSONArray("results"), primaryKey, keyValue);
                    if (resultArray != null && resultArray.length() > 0) {
                        currRes = resultArray.getJSONObject(0);
                    }
                }
                if (currRes != null) {
                    value = currRes.opt(column);
                }
            } else if (resultMapping != null && response != null) {
                currRes = response;
                value = currRes.opt(resultMapping);
            } else if (entity != null) {
                String entityKey = fieldObj.optString("entity_key", null);
                // An entity field takes the named key from the entity's result, else entity_key,
                // else the whole result object.
                JSONObject ret = populateData(entity);
                if (ret != null && ret.has(key)) {
                    value = ret.get(key);
                } else if (ret != null && ret.has(entityKey)) {
                    value = ret.get(entityKey);
                } else {
                    value = ret;
                }
            } else if (global != null) {
                value = globalValue.opt(global);
            }

            if (transformerName != null) {
                value = handleTransformer(column, value, transformerName, currRes);
            }
            // max_len truncates the string form: "abcdef" with max_len 4 becomes "abcd", while
            // "ab" stays "ab" because max drops to the length. A null value is skipped because
            // JSONObject.NULL.equals(null) is true, and a non-numeric max_len is only logged.
            if (maxLen != null && !JSONObject.NULL.equals(value)) {
                try {
                    int max = Integer.parseInt(maxLen);
                    max = value.toString().length() < max ? value.toString().length() : max;
                    value = value.toString().substring(0, max);
                } catch (NumberFormatException e) {
                    SolarwindsConnector.logger.log(Level.INFO, "Max length field is not Numeric, key: {0} field object: {1}", new Object[]{key, fieldObj});
                }
            }
            // An empty string or the text "null" in any case counts as missing, as does
            // JSONObject.NULL, whose toString is "null".
            if (value == null || value.toString().equalsIgnoreCase("") || value.toString().equalsIgnoreCase("null")) {
                if (defaultValue != null) {
                    res.put(key, defaultValue);
                } else if (isMandatory) {
                    SolarwindsConnector.logger.log(Level.INFO, "Mandatory value cannot be empty or null  key: {0} field object : {1}", new Object[]{key, fieldObj});
                    throw new Exception("Mandatory value cannot be empty or null");
                }

            } else {
                res.put(key, value);
            }

        }
        if (res.has(parentKey) && res.optJSONObject(parentKey) != null) {
            return new JSONObject().put(parentKey, res);
        }

        return res;
    }

    /**
     * Builds a request body from tag specs, keyed by each spec's key. A spec with
     * is_sub_tag_available recurses on its fields. Otherwise setAttributes fills its fields from
     * the rows of its "table" that belong to the current node: one entry per row when is_array is
     * true, else from the first row. When a built object already wraps itself under the same key,
     * the inner object is used so the key is not nested twice.
     */
    private JSONObject constructSubTag(JSONArray arrObj, String operation, JSONObject response, String element) throws Exception {
        SolarwindsConnector.logger.log(Level.INFO, "-------------------------Printing constructed object-------------------------");
        SolarwindsConnector.logger.log(Level.INFO, "Field object {0}", arrObj);
        JSONObject res = new JSONObject();
        JSONArray responseArray = null;
        JSONArray resultArray = null;
        // When the existing record sits in an array under element, its first entry becomes the
        // record read by result_mapping fields.
        if (response != null) {
            if (element != null) {
                responseArray = response.optJSONArray(element);
                if (responseArray != null && responseArray.length() > 0) {
                    response = responseArray.getJSONObject(0);
                }
            }
        }
        for (int i = 0; i < arrObj.length(); i++) {
            JSONObject bodyObj = arrObj.getJSONObject(i);
            String key = bodyObj.optString("key", null);
            JSONObject result = null;
            if (bodyObj.has("is_sub_tag_available") && bodyObj.getBoolean("is_sub_tag_available")) {
                // Nested specs are built without the existing record, so result_mapping fields
                // inside sub tags have no record to read.
                result = constructSubTag(bodyObj.getJSONArray("fields"), operation, null, null);
                if (result.has(key) && result.optJSONObject(key) != null) {
                    res.put(key, result.getJSONObject(key));
                } else {
                    res.put(key, result);
                }
            } else {
                String tableName = bodyObj.optString("table", null);
                JSONArray fields = bodyObj.getJSONArray("fields");
                resultArray = null;
                // A table missing from the shared resultSet is fetched through the query
                // constructor. It is then reused by later specs and nodes until resultSet is
                // replaced.
                if (tableName != null && !SolarwindsQueryConstructor.getInstance().resultSet.containsKey(tableName)) {
                    SolarwindsConnector.logger.log(Level.INFO, "Data not found so fetching from SW{0}", tableName);
                    SolarwindsQueryConstructor.getInstance().constructQueryAndPopulateData(tableName);
                }
                if (tableName != null) {
                    JSONObject groupResult = SolarwindsQueryConstructor.getInstance().resultSet.get(tableName);
                    resultArray = filterById(groupResult.getJSONArray("results"), primaryKey, keyValue);
                }

                // If the table has no rows for the node, is_array yields an empty array under the
                // key.
                if (resultArray != null && bodyObj.optBoolean("is_array", false)) {
                    JSONArray innerRes = new JSONArray();
                    for (int k = 0; k < resultArray.length(); k++) {
                        result = resultArray.getJSONObject(k);
                        result = setAttributes(bodyObj, result, response, operation);
                        if (result.has(key) && result.optJSONObject(key) != null) {
                            innerRes.put(result.getJSONObject(key));
                        } else {
                            innerRes.put(result);
                        }
                    }
                    res.put(key, innerRes);
                } else {
                    // A non-array spec with no row for the node passes null to setAttributes, so
                    // its column fields resolve only through a group table or stay empty.
                    if (resultArray != null && resultArray.length() > 0) {
                        result = resultArray.getJSONObject(0);
                    }
                    result = setAttributes(bodyObj, result, response, operation);
                    if (result.has(key) && result.optJSONObject(key) != null) {
                        res.put(key, result.getJSONObject(key));
                    } else {
                        res.put(key, result);
                    }
                }

            }
        }

        SolarwindsConnector.logger.log(Level.INFO, "------------------------------------------------------------------------------");
        return res;
    }

    /**
     * Only the "search_fields" handler is recognised; any other name returns null, which callers
     * treat as no existing record. It builds the GET body, reads the searched key from the first
     * field of the first field of the first body spec, and reads its value from
     * list_info.search_fields. It then keeps only response entries whose value for that key equals
     * it, ignoring case.
     */
    private JSONObject apiHandler(JSONObject sendDataTo) throws Exception {
        JSONObject response = null;
        String handlerName = sendDataTo.getString("handler");
        SolarwindsConnector.logger.log(Level.INFO, "Hanlder Input{0}", sendDataTo.toString());
        if (handlerName.equalsIgnoreCase("search_fields")) {
            String path = sendDataTo.getString("path");
            String element = sendDataTo.getString("tag_name");
            JSONArray body = sendDataTo.getJSONArray("body");
            JSONObject bodyJson = constructSubTag(body, "GET", null, null);
            String key = body.getJSONObject(0).getJSONArray("fields").getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("key");
            String value = bodyJson.getJSONObject("list_info").getJSONObject("search_fields").getString(key);
            // Keys containing "oid" in any case are compared with a leading dot, so value "1.2.3"
            // is matched as ".1.2.3".
            if (key.toLowerCase().contains("oid")) {
                value = "." + value;
            }
            response = SolarwindsConnectorUtil.getInstance().sdpApiCall(path, bodyJson, "GET", element, sendDataTo.getString("version"));
            if (response != null && response.has(element)) {
                JSONArray res = new JSONArray();
                JSONArray resultSet = response.getJSONArray(element);
                for (int i = 0; i < resultSet.length(); i++) {
                    JSONObject result = resultSet.getJSONObject(i);
                    if (result.has(key) && result.getString(key).equalsIgnoreCase(value)) {
                        res.put(result);
                    }
                }
                // Matches are returned wrapped under element. With no match on a "sysoid" key, the
                // value is added once to unknown_oids and null is returned, which sends
                // populateData to its fallback config. For other keys the unfiltered response is
                // returned.
                if (res.length() > 0) {
                    return new JSONObject().put(element, res);
                } else if (key.equalsIgnoreCase("sysoid")) {
                    SolarwindsConnector.logger.log(Level.INFO, "OID not found. Input data => {0}", value);
                    if (!SolarwindsConnector.unknown_oids.contains(value)) {
                        SolarwindsConnector.unknown_oids.add(value);
                    }
                    return null;
                }
            }
        }
        return response;
    }

    /**
     * key is the field's field_mapping. The combining transformers treat it as two comma-separated
     * column names in obj, the row the field was read from, and ignore value. Monitor_Resolution
     * gives "(1920x1080)" from width 1920 and height 1080, or falls through to the value handling
     * below when either is missing or "null".
     */
    private String handleTransformer(String key, Object value, String transformerName, JSONObject obj) throws Exception {
        if (transformerName.equals("Monitor_Resolution")) {
            String screenWidth = key.split(",")[0].trim();
            String screenHeight = key.split(",")[1].trim();
            if (obj != null && obj.has(screenWidth) && obj.has(screenHeight) && !obj.get(screenWidth).toString().equalsIgnoreCase("null") && !obj.get(screenHeight).toString().equalsIgnoreCase("null")) {
                return "(" + obj.getLong(screenWidth) + "x" + obj.getLong(screenHeight) + ")";
            }
        } else if (transformerName.equals("NetworkInterface_IpAddress")) {
            String ip = key.split(",")[0].trim();
            String ipv6 = key.split(",")[1].trim();
            String ipAddress = null;

            if (obj != null && obj.has(ip) && obj.get(ip) != null && !obj.get(ip).toString().equalsIgnoreCase("null") && !obj.getString(ip).equals("")) {
                ipAddress = obj.getString(ip);
            }
            if (obj != null && obj.has(ipv6) && obj.get(ipv6) != null && !obj.get(ipv6).toString().equalsIgnoreCase("null") && !obj.get(ipv6).toString().equals("")) {
                if (ipAddress == null) {
                    ipAddress = obj.get(ipv6).toString();
                } else {
                    ipAddress = ipAddress + "-" + obj.get(ipv6).toString();
                }
            }
            return ipAddress;
        } else if (transformerName.equals("machineNameTransformer")) {
            String sysName = key.split(",")[0].trim();
            String IPAddress = key.split(",")[1].trim();
            String machineName = null;
            if (obj != null && obj.has(sysName) && !obj.optString(sysName).equals("")) {
                machineName = obj.getString(sysName);
            } else if (obj != null && obj.has(IPAddress) && !obj.optString(IPAddress).equals("")) {
                machineName = obj.getString(IPAddress);
            }
            if (machineName != null && (!SolarwindsConnectorUtil.computerName.containsValue(machineName) && !SolarwindsConnectorUtil.computerName.containsKey(keyValue))) {
                SolarwindsConnectorUtil.computerName.put(keyValue, machineName);
            }
            return machineName;
        } else if (transformerName.equals("AuditToken")) {
            return SolarwindsConnectorUtil.getInstance().auditID;
        }
        // The remaining transformers work on the value's string and return null for a null or
        // "null" value; an unknown transformer name returns the string unchanged.
        if (value != null && !value.toString().equals("null")) {
            String valueStr = value.toString();
            if (transformerName.equals("Software_InstallDate")) {
                // Keeps the first ten characters and drops the dashes, so "YYYY-MM-DD..." becomes
                // "YYYYMMDD"; a shorter string throws.
                String[] dateValues = (valueStr.substring(0, 10)).split("-");
                return String.join("", dateValues);
            } else if (transformerName.equals("LogicDrive_Name")) {
                // Removes every backslash, e.g. "C:\" becomes "C:".
                return valueStr.replaceAll("\\\\", "");
            } else if (transformerName.equals("NetworkInterface_DHCPEnabled")) {
                // Any non-empty value, even "false", maps to "true".
                return valueStr.equalsIgnoreCase("") ? "false" : "true";
            } else if (transformerName.equals("NetworkInterface_DNSServers")) {
                // Splits on a double pipe and joins with a dash, so "a||b" becomes "a-b".
                return String.join("-", valueStr.split("\\|\\|"));
            } else if (transformerName.equalsIgnoreCase("BytesToMB")) {
                // Byte counts become megabytes as a double string: 1048576 gives "1.0" and 1572864
                // gives "1.5".
                return ("" + (Double.parseDouble(valueStr) / (1024.0 * 1024.0)));
            } else if (transformerName.equals("OperatingSystem_Memory")) {
                // Integer division by 1024 drops the remainder: 2048 gives "2" and 2047 gives "1".
                return ("" + (Long.parseLong(valueStr) / 1024));
            } else if (transformerName.equals("oidTransformer")) {
                return "." + valueStr;
            }
            return valueStr;
        }
        return null;
    }

    /**
     * Turns a JSON object into an element named parentKey. Scalar entries become attributes,
     * nested objects become child elements, and arrays become a wrapper element holding one child
     * per entry named key_1, key_2 and so on. Children with neither attributes nor child nodes are
     * dropped. Example: {"CPU":[{"speed":2}]} under DocRoot gives <DocRoot><CPU><CPU_1
     * speed="2"/></CPU></DocRoot>. Array entries must be objects, as getJSONObject throws
     * otherwise, and null input returns null.
     */
    private Element convertJsonToXml(JSONObject obj, String parentKey) {
        if(obj != null) {
            Element parentNode = xmlDoc.createElement(parentKey);
            for (String key : obj.keySet()) {
                Object object = obj.get(key);
                if (object instanceof JSONObject) {
                    Element childNode = convertJsonToXml(obj.getJSONObject(key), key);
                    if ((childNode != null && childNode.hasChildNodes()) || childNode.hasAttributes()) {
                        parentNode.appendChild(childNode);
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray arr = (JSONArray) object;
                    Element node = xmlDoc.createElement(key);
                    for (int i = 0; i < arr.length(); i++) {
                        Element childNode = convertJsonToXml(arr.getJSONObject(i), key + "_" + (i + 1));
                        if ((childNode != null && childNode.hasChildNodes()) || childNode.hasAttributes()) {
                            node.appendChild(childNode);
                        }
                    }
                    if ((node != null && node.hasChildNodes()) || node.hasAttributes()) {
                        parentNode.appendChild(node);
                    }
                } else {
                    parentNode.setAttribute(key, obj.get(key).toString());
                }
            }
            return parentNode;
        }
        return null;
    }

    /**
     * Keeps rows whose filterKey value, in string form, equals filterValue, so a numeric id 42
     * matches "42". The result is an empty array, not null, when nothing matches.
     */
    private JSONArray filterById(JSONArray inp, String filterKey, String filterValue) {
        JSONArray res = new JSONArray();
        for (int i = 0; i < inp.length(); i++) {
            JSONObject obj = inp.getJSONObject(i);
            Object rowValue = obj.get(filterKey);
            if (obj.has(filterKey) && rowValue.toString().equals(filterValue)) {
                res.put(obj);
            }
        }
        return res;
    }

}
