/*
 * A process-wide queue of user action records. It is restored from userlog.dat on first access,
 * pushed through sendViewCount on a background thread after each addition, and written back to the
 * file. Every block that reads or changes logList locks the LogUtilities instance, so addLog, the
 * flush thread and the save thread don't interleave. The file holds one line per record,
 * action:userID:time:misc, passed through Encryptors.xor with LOG_PASSWORD before writing and
 * after reading.
 */
package com.zenvator.utilities;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LogUtilities
{
	private List<UserLog> logList = new ArrayList<UserLog>();
	private static LogUtilities instance = null;
	private static final String LOG_PASSWORD = "vbf327f3jbSCVBEI";

	private LogUtilities()
	{
		loadFromFile();
		sendLogToServer();
	}

	/**
	 * Lazily creates the instance without locking; the constructor loads the file and starts a
	 * first flush.
	 */
	public static LogUtilities sharedInstance()
	{
		if (instance == null)  instance = new LogUtilities();
		return instance;
	}

	public boolean sendLog()
	{

		return false;
	}

	public boolean sendViewCount(final UserLog log)
	{
		// Only logs the record at verbose level and reports success, so every queued record counts
		// as sent.
		Log.v(Constants.logTag, "sendViewCount : Action(" + log.action + ") , misc(" +  log.misc + "), userID(" + log.userID + "), time("
				+ log.time + ")");

		return true;
	}

	public void sendLogToServer()
	{
		new Thread()
        {
        	 public void run()
        	 {
        		 synchronized (LogUtilities.this)
        		{
        			 List<UserLog> tempList = new ArrayList<UserLog>();
        			 // If any record fails, nothing is removed, so records that did go out stay
        			 // queued and are sent again on the next flush.
        			 boolean logSent = true;

        			 for (int i = 0; i < logList.size(); i++)
		     		 {
		     			 UserLog log = logList.get(i);
		     			 //send to server
		     			if (sendViewCount(log))
		     			{
		     				//send success, remove from list
		     				tempList.add(log);
		     			}
		     			else
		     				logSent = false;
		     		 }

        			 //check if success
        			 if (logSent) logList.removeAll(tempList);

        			 // Saves even when nothing was sent; saveAllToFile starts another thread,
        			 // which waits for this lock before reading logList.
        			 saveAllToFile();
        		 }
        	 }
        }.start();
	}

	public void addLog(UserLog log)
	{
		synchronized (LogUtilities.this)
		{
			logList.add(log);
		}

		sendLogToServer();
	}

	private void saveAllToFile()
	{
		new Thread()
		{
			public void run()
			{
				String data = "";
				synchronized (LogUtilities.this)
				{
					//result string identifier as "action:userID:timestamp:misc"
					for (UserLog log : logList)
					{
						// The source field is not written, so a record restored from the file
						// carries the region read when it is loaded.
						data += log.action + ":" + log.userID + ":" + log.time
								+ ":" + log.misc + "\r\n";
					}

					try {
						data = Encryptors.xor(data.getBytes(), LOG_PASSWORD);
						File file = new File(Device.baseDir() + "userlog.dat");
						FileUtils.write(file, data);
					} catch (IOException e) {
						Log.e(Constants.logTag, e.getMessage(),e);
					}
				}
			}
		}.start();
	}

	private void loadFromFile()
	{
		synchronized (LogUtilities.this)
		{
			try
			{
				File file = new File(Device.baseDir() + "userlog.dat");
			    String logDatas = FileUtils.readFileToString(file);
			    logDatas = Encryptors.xor(logDatas.getBytes() , LOG_PASSWORD);
			    String[] logData = logDatas.split("\r\n");

			    for (int index = 0 ; index < logData.length ; index++)
			    {
			    	String[] value = logData[index].split(":");
			    	// Blank or short lines are skipped, and fields past the fourth are ignored.
			    	if (value.length < 4)  continue;
			    	String action = value[0];
			    	String userID = value[1];
			    	String timestamp = value[2];
			    	String misc = value[3];

			    	try
					{
			    		UserLog log = new UserLog();
			    		log.setAction(action);
			    		log.setUserID(userID);
			    		// The stored timestamp replaces the one the constructor set, since time
			    		// has no setter.
			    		log.time = timestamp;
			    		log.setMisc(misc);
			    		logList.add(log);
					} catch (Exception e)
					{ 
						Log.e(Constants.logTag, e.getMessage(),e);
					}
			    }
			}
			catch (IOException ioe)
			{
				// A missing or unreadable file is only logged, leaving the list empty.
				Log.e(Constants.logTag, ioe.getMessage(),ioe);
			}
		}
	}

	public class UserLog
	{
		String action = "", userID = "", time = "", misc = "", source = "";

		public UserLog()
		{
			// Epoch milliseconds as text; source comes from RegionSelector at creation.
			this.time = String.valueOf(new Date().getTime());
			this.source = RegionSelector.getRegionString();
		}
		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
		}
		public String getUserID() {
			return userID;
		}
		public void setUserID(String userID) {
			this.userID = userID;
		}
		public String getTime() {
			return time;
		}
		public String getMisc() {
			return misc;
		}
		public void setMisc(String misc) {
			this.misc = misc;
		}
		public String getSource() {
			return source;
		}
	}
}
