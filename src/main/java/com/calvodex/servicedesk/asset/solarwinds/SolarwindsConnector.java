/*
 * Runs one integration pass from the command line. It creates the working folders under the parent
 * of the working directory, sets up a timestamped file log and reads the connection JSON, then
 * deletes that file. It passes the JSON to SolarwindsConnectorUtil, and if the connection check
 * succeeds, SolarwindsQueryConstructor builds the table queries and SolarwindsHandler processes
 * the entities. The static counters and the unknown OID list are then logged as a summary. The
 * steps run in a fixed order: folders before the logger, the logger before anything writes to the
 * file, and parameters before the connection check.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;

public class SolarwindsConnector {
	
	/**
	 * Process-wide state that this class reads only when writing the summary. Failed counts are
	 * derived as total minus successful: for example, 10 total and 7 successful workstations log 3
	 * failed.
	 */
	public static ArrayList<String> unknown_oids = new ArrayList<String>();
	public static Long workstationCount = 0L;
	public static Long snmpCount = 0L;
	public static Long totalWorkstationCount = 0L;
	public static Long totalSnmpCount = 0L;
	/**
	 * Shared logger that SolarwindsQueryConstructor also writes through, so its messages end up in
	 * the same run log.
	 */
	public static Logger logger = Logger.getLogger(SolarwindsConnector.class.getName());
	
	public static void main (String [] args)
	{
		try
		{
		SolarwindsConnector connector = new SolarwindsConnector();
		connector.initGlobalDirectories();
		connector.initLogger();
		JSONObject serverDetails = connector.readSwServerDetails();
		logger.log(Level.INFO, "Solarwinds Scheduler Started");
		connector.startIntegration(serverDetails);
		logger.log(Level.INFO, "Solarwinds Scheduler Completed.\n");
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"Problem in Solarwinds Scheduler.",e);
			// If the failure happens before initLogger attaches the file handler, this warning
			// goes to the logger's default handlers instead of the run log.
			SolarwindsConnectorUtil.getInstance().updateSummary(false,e);
		}
	}
	
	private void initLogger() throws Exception
	{
		// The start time is stored in the shared util field and reused for the file name, so the
		// log name matches the run start.
		SolarwindsConnectorUtil.startTime= System.currentTimeMillis();
		DateFormat logNameFormat = new SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss"); 
	    String startlog = logNameFormat.format(SolarwindsConnectorUtil.startTime);
	    File logDir = new File (System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator);
	    if(!logDir.exists())
	    {
	    	// mkdir creates only the last folder level, but initGlobalDirectories has already
	    	// created the folder with mkdirs, so this branch normally does not run.
	    	if(logDir.mkdir())
	    		logger.log(Level.INFO,"Logs directory created successfully");
	    	else
	    	{
	    		   logger.log(Level.INFO,"Logs directory not created");
	    		   throw new Exception("Logs directory creation failed");
	    	}
	    }
	    String fileName = System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator+"solarwindsScannerlog_"+startlog+".log";
	    // Cleanup runs before the new log file exists, so the current run's file is never counted
	    // or deleted.
	    boolean isDirectoryCleaned = checkAndDoLogDirectoryManagement();
	    // Resetting removes the handlers of every logger, including the root console handler, and
	    // disabling parent handlers below keeps records off the root logger. After this, output
	    // goes only to the file.
	    LogManager.getLogManager().reset();
		// Append mode, so a second run started within the same second adds to the existing file.
		FileHandler fh = new FileHandler(fileName,true);
		logger.addHandler(fh);
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		SimpleFormatter formatter = new SimpleFormatter();
		fh.setFormatter(formatter);
		// The cleanup result is kept in a flag and logged only now, because before this point no
		// file handler was attached to record it.
		if(isDirectoryCleaned)
		{
			logger.log(Level.INFO,"log directory is cleaned for the Solarwinds ");
		}
		
	}
	
	// Deletes the oldest log file once five or more entries are present in the log folder.
	private boolean checkAndDoLogDirectoryManagement(){
        File logFolder = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"logs"+File.separator+"SolarwindsLogs"+File.separator);
        File [] listOfLogs = logFolder.listFiles();
        long currTime = System.currentTimeMillis();
        int count=listOfLogs.length;
        // The count includes subdirectories as well, and the method returns true whenever this
        // threshold is met, even if no regular file was found to delete.
        if(count>=5)
        {
            // With 5 entries, the file with the largest currTime minus lastModified (the least
            // recently modified) is removed, so at most one file goes per run.
            int oldestIndex=-1;
            long maxAge=0;
            for(int i=0;i<listOfLogs.length;i++){
                // maxAge == 0 means no file has been seen yet. A file whose age is exactly 0
                // is replaced by the next one.
                if(listOfLogs[i].isFile() && maxAge==0){
                    maxAge=currTime-listOfLogs[i].lastModified();
                    oldestIndex=i;
                }
                else if(listOfLogs[i].isFile()){
                    long diff=currTime-listOfLogs[i].lastModified();
                    if(diff>maxAge){
                        maxAge=diff;
                        oldestIndex=i;
                    }
                }
            }
            if(oldestIndex!=-1){
                listOfLogs[oldestIndex].delete();
            }
            return true;
        }
        return false;
    }
	
	/**
	 * The connection file is consumed: it is deleted after reading, so the next run will not find
	 * it unless it is written again.
	 */
	private JSONObject readSwServerDetails() throws Exception{
		String filePath = System.getProperty("user.dir")+File.separator+".."+File.separator+"integration"+File.separator+"solarwinds"+File.separator+"attachments";
		JSONObject res = CommonUtil.getInstance().readJSONFile(filePath+File.separator+"SolarwindsConnection.json");
		File file = new File(filePath+File.separator+"SolarwindsConnection.json");
		if(file.exists())
			file.delete();
		return res;
	}
	
	private void startIntegration(JSONObject serverDetails) throws Exception
	{
		 logger.log(Level.INFO,"Configuration file is already available, so starting integration.....");
		 // Parameters must be set first, because the audit URL logged below and checkConnection
		 // both read the util singleton's state.
		 SolarwindsConnectorUtil.getInstance().setParameters(serverDetails);
		logger.log(Level.INFO,"Configuration files is getting loaded, please wait........");
		logger.log(Level.INFO, "Solarwinds Scheduler Started and will report to {0}", new Object[]{SolarwindsConnectorUtil.getInstance().auditUrl});
		if(SolarwindsConnectorUtil.getInstance().checkConnection())
		{
		// Queries are built into the query-constructor singleton before entity identification
		// runs. Both steps are given the same identification file name.
		SolarwindsQueryConstructor.getInstance().processIdentificationFile("entity_identification");
		logger.log(Level.INFO, "------------------------------------------------------------------------------------");
		logger.log(Level.INFO,"                             Integration Started");
		logger.log(Level.INFO, "--------------------------------------------------------------------------------------");
		SolarwindsHandler.getInstance().identifyEntity("entity_identification");
		logger.log(Level.INFO,"                             Integration Ended");
		logger.log(Level.INFO, "-------------------------------------------------------------------------------------");
		logger.log(Level.INFO,"-----------------------------------Integration summary-------------------------------");
		logger.log(Level.INFO,"-------------------------------------------------------------------------------------");
		logger.log(Level.INFO,"Totally {0} Workstations and {1} Network devices are integrated successfully",new Object[]{workstationCount,snmpCount});
		logger.log(Level.INFO,"Totally {0} Workstations and {1} Network devices are failed",new Object[]{totalWorkstationCount - workstationCount,totalSnmpCount - snmpCount});
		if (unknown_oids.size()>0)
		{
			logger.log(Level.INFO,"Below are the list of unknown oids that are not available in SDP/AE");
			for(int i=0;i<unknown_oids.size();i++)
				  logger.log(Level.INFO,unknown_oids.get(i));
		}
		// Success is reported only on this path. A failed connection check reports failure with a
		// newly created exception instead of throwing.
		SolarwindsConnectorUtil.getInstance().updateSummary(true,null);
		}
		else
		{
			logger.log(Level.INFO,"Incorrect configuration details found");
			SolarwindsConnectorUtil.getInstance().updateSummary(false,new Exception("Incorrect configuration details found"));
		}
	}	
	
	/**
	 * mkdirs creates any missing parents, and its result is not checked, so a folder that cannot
	 * be created surfaces later when it is used.
	 */
	private void initGlobalDirectories() {
		File logFolder = new File(System.getProperty("user.dir") + File.separator + ".."+File.separator+"logs"+File.separator+"SolarwindsLogs");
		File listFolder = new File(System.getProperty("user.dir") + File.separator + ".."+File.separator+"conf"+File.separator+"SolarwindsAudit"+File.separator+"solarwindsInternal");
		File summaryFolder = new File(System.getProperty("user.dir") + File.separator + ".."+File.separator+"conf"+File.separator+"SolarwindsAudit"+File.separator+"solarwindsSummary");
		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}
		if (!listFolder.exists()) {
			listFolder.mkdirs();
		}
		if(!summaryFolder.exists())
		{
			summaryFolder.mkdirs();
		}
	}
	}
