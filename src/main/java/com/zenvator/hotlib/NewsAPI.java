/*
 * Fetches news groups, news lists, news details and news totals from a remote XML endpoint by POST
 * and keeps responses in files. The three item getters first call processGetCache on a path built
 * from their arguments, with a freshness window in seconds, and send a request only when no usable
 * cache is found; getNewsTotal always sends a request. Each request goes to getCurrentAPILink. The
 * response is read whole into a string and parsed by a SAX handler that fills the caller's list or
 * object and the APIResult, and only after that is it written to the cache. Failures come back as
 * a Status instead of being thrown.
 */
package com.zenvator.hotlib;

import android.util.Log;
import android.util.Xml;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.hotlib.api.NewsDetailParser;
import com.zenvator.hotlib.api.NewsGroupParser;
import com.zenvator.hotlib.api.NewsListParser;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.unit.NewsGroup;
import com.zenvator.unit.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class NewsAPI 
		extends API {

	/**
	 * Prefix for every log line written by this class.
	 */
	private static String classTag = NewsAPI.class.getSimpleName();
	/**
	 * Cache freshness window for news lists: 300 seconds.
	 */
	private static int NEWS_LIST_BUFFER_SECONDS = 60 * 5; 
	/**
	 * Cache freshness window for groups and details: 1800 seconds.
	 */
	private static int NEWS_BUFFER_SECONDS = 60 * 30;
	/**
	 * Static, so a link set here applies to every later request from this class; while it is
	 * empty, requests go to the inherited apiLink.
	 */
	private static String customAPILink = "";
	
	public static String getCustomAPILink() {
		return customAPILink;
	}

	public static void setCustomAPILink(String customAPILink) {
		NewsAPI.customAPILink = customAPILink;
	}
	private static String getCurrentAPILink() {
		// A null or empty custom link falls back to apiLink.
		return ((customAPILink != null) && (customAPILink.length() > 0)) ? customAPILink : apiLink;
	}

	/**
	 * The cache for groups is keyed by tab only, so every call for the same tab shares one file.
	 */
	public static Enumeration.Status getNewsGroup(List<NewsGroup> lstNewsGroups, String currentTab, APIResult apiResult) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsGroup()");
		String cacheFilePath = 
				Device.cacheDir(Enumeration.ResourceType.api) +
				"getNewsGroup_" +
				currentTab;
	    Status returnStatus = processGetCache(cacheFilePath, new NewsGroupParser(lstNewsGroups, apiResult), NEWS_BUFFER_SECONDS);
	    // The cache is used only if it exists and its parse added at least one group; an empty
	    // cached result leads to a network fetch.
	    if ((returnStatus != Status.CacheNotExist) && (lstNewsGroups.size() > 0)) {
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsGroup loaded cache returnStatus(" + returnStatus + ")");
			return returnStatus;
	    }
		Map<String, String> params = new HashMap<String,String>();
  		params.put("library", "news");
  		params.put("action", "get_group_news");
  		params.put("platforms", currentTab);
  		params.put("source", "HK");
  		params.put("returnJSON", "0");
  		
		try {
	        URL url = null;
	        HttpURLConnection conn = null;
	      	url = new URL(getCurrentAPILink());
	        conn = (HttpURLConnection)url.openConnection();
			
	        InputStream input = postRequest(conn, params);
	        // postRequest yielding null is reported as Connection_Error after the connection is
	        // released.
	        if (input == null) {
	        	conn.disconnect();
	        	return Status.Connection_Error;
	        }
            String outputResponse = IOUtils.toString(input);
            input.close();
            conn.disconnect();
            if (Constants.keepLog) Log.d(Constants.logTag, classTag + "Response:\r\n" + outputResponse);
            // The response is parsed before it is cached, so one that fails to parse is never
            // stored; this method has no SAXException branch, so such a failure returns
            // General_Error.
            Xml.parse(outputResponse, new NewsGroupParser(lstNewsGroups, apiResult));

            processWriteCache(cacheFilePath, outputResponse);
	    } catch (IOException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsGroup() @ " + e.toString());
			return Status.IO_Error;
	    } catch (Exception e) {
	        Log.e(Constants.logTag, classTag + ": getNewsGroup() @ " + e.toString());
	        return Status.General_Error;
	    }
	    
	    return Status.Success;
	}

	public static Enumeration.Status getNewsList(
			int startAt,	
			int itemCount,
			List<News> lstNews, 
            String strNewsGroupID, 
            String currentTab,
    		APIResult apiResult) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsList() : "+ strNewsGroupID);
		
		// Every paging argument is part of the path, so each page of each group and tab gets its
		// own file, such as getNewsList_tab_0_20_5 for startAt 0, itemCount 20 and group 5.
		String cacheFilePath = 
				Device.cacheDir(Enumeration.ResourceType.api) +
				"getNewsList_" +
				currentTab + "_" +
				startAt + "_" + 
				itemCount + "_" + 
				strNewsGroupID;
	    Status returnStatus = processGetCache(cacheFilePath, new NewsListParser(lstNews, apiResult), NEWS_LIST_BUFFER_SECONDS);
	    if ((returnStatus != Status.CacheNotExist) && (lstNews.size() > 0)) {
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsList loaded cache returnStatus(" + returnStatus + ")");
			return returnStatus;
	    }
	    
		Map<String, String> params = new HashMap<String,String>();
  		params.put("library", "news");
  		params.put("action", "get_news");
  		params.put("news_group", strNewsGroupID);
  	    // startAt is sent as "page" and itemCount as "offset".
  	    params.put("page", Integer.toString(startAt));
  	  	params.put("offset", Integer.toString(itemCount));
		params.put("user_id", User.getUserID());
		params.put("currency", Device.getCurrency());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
  		params.put("platforms", currentTab);
  		params.put("returnJSON", "0");
  		
		try {
	        URL url = null;
	        HttpURLConnection conn = null;
	      	url = new URL(getCurrentAPILink());
	        conn = (HttpURLConnection)url.openConnection();
			
	        InputStream input = postRequest(conn, params);
	        if (input == null) {
	        	conn.disconnect();
	        	return Status.Connection_Error;
	        }
            String outputResponse = IOUtils.toString(input);
            input.close();
            conn.disconnect();
            Xml.parse(outputResponse, new NewsListParser(lstNews, apiResult));

            processWriteCache(cacheFilePath, outputResponse);
	    } catch (SAXException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
			return Status.XML_Error;
	    } catch (IOException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
			return Status.IO_Error;
	    } catch (Exception e) {
	        Log.e(Constants.logTag, classTag + ": getNewsList() @ " + e.toString());
	        return Status.General_Error;
	    }
	    
	    return Status.Success;
	}
	
	public static Enumeration.Status getNewsDetails(News news, String currentTab, APIResult apiResult) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsDetails()");
		
		// The cache is kept per news item
		String cacheFilePath = 
				Device.cacheDir(Enumeration.ResourceType.api) +
				"getNewsDetails_" +
				currentTab + "_" +
				(news != null ? String.valueOf(news.getNewsID()) : "");
	    // Any status other than CacheNotExist is returned at once, even if the parse filled
	    // nothing, unlike the group and list getters.
	    Status returnStatus = processGetCache(cacheFilePath, new NewsDetailParser(news, apiResult), NEWS_BUFFER_SECONDS);
	    if ((returnStatus != Status.CacheNotExist)) {
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsDetails loaded cache returnStatus(" + returnStatus + ")");
			return returnStatus;
	    }

		Map<String, String> params = new HashMap<String,String>();
  		params.put("library", "news");
  		params.put("action", "get_news_detail");
  		// news must be non-null here: getNewsID on null throws NullPointerException outside the
  		// try, so it reaches the caller instead of becoming a Status.
  		params.put("news_id", String.valueOf(news.getNewsID()));
		params.put("user_id", User.getUserID());
		params.put("currency", Device.getCurrency());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
  		params.put("platforms", currentTab);
  		params.put("returnJSON", "0");
  		
		try {
	        URL url = null;
	        HttpURLConnection conn = null;
	      	url = new URL(getCurrentAPILink());
	        conn = (HttpURLConnection)url.openConnection();
			
	        InputStream input = postRequest(conn, params);
	        if (input == null) {
	        	conn.disconnect();
	        	return Status.Connection_Error;
	        }
            String outputResponse = IOUtils.toString(input);
            input.close();
            conn.disconnect();
            if (Constants.keepLog) Log.d(Constants.logTag, classTag + "Response:\r\n" + outputResponse);
            Xml.parse(outputResponse, new NewsDetailParser(news, apiResult));

            processWriteCache(cacheFilePath, outputResponse);
	    } catch (SAXException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
			return Status.XML_Error;
	    } catch (IOException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
			return Status.IO_Error;
	    } catch (Exception e) {
	        Log.e(Constants.logTag, classTag + ": getNewsDetails() @ " + e.toString());
	        return Status.General_Error;
	    }
	    
	    return Status.Success;
	}	
	
	/**
	 * Sends, for each tab, the time of its newest known item and parses the reply into apiResult;
	 * nothing is read from or written to the cache.
	 */
	public static Enumeration.Status getNewsTotal(Map<String, Date> allFrontPages, APIResult apiResult) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getNewsTotal()");
		
		String newsTimeCond = "{";
		// Walks the keys in keySet order; entries whose time is null or not positive are left out.
		// Example: {a: some date, b: null} yields {"a":"<date as yyyy-MM-dd HH:mm:ss>"}; an empty
		// map, or one whose entries are all left out, yields "{}".
		for (int i=0; i < allFrontPages.keySet().size(); i++) {
			String keyTab = (String)allFrontPages.keySet().toArray()[i];
			Date newsTime = allFrontPages.get(keyTab);
			if ((newsTime != null) && (newsTime.getTime() > 0)) {
				// A comma goes in only once something follows the opening brace, so there is never
				// a leading comma.
				if (newsTimeCond.length() > 1) {
					newsTimeCond += ",";  
				}
				newsTimeCond += "\"" + keyTab + "\":\"" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(newsTime) + "\"";
			}
		}
		newsTimeCond += "}";
		
		Map<String, String> params = new HashMap<String,String>();
  		params.put("library", "news");
  		params.put("action", "get_total_news");
  		params.put("news_time", newsTimeCond);
		params.put("user_id", User.getUserID());
		params.put("currency", Device.getCurrency());
		params.put("lang_code", "zh");
		params.put("reg_code", "hk");
		
		try {
	        URL url = null;
	        HttpURLConnection conn = null;
	      	url = new URL(getCurrentAPILink());
	        conn = (HttpURLConnection)url.openConnection();
			
	        InputStream input = postRequest(conn, params);
	        if (input == null) {
	        	conn.disconnect();
	        	return Status.Connection_Error;
	        }
            String outputResponse = IOUtils.toString(input);
            input.close();
            conn.disconnect();
            if (Constants.keepLog) Log.d(Constants.logTag, classTag + "Response:\r\n" + outputResponse);
            // The detail parser gets no News object, so the reply only updates apiResult.
            Xml.parse(outputResponse, new NewsDetailParser(null, apiResult));

	    } catch (SAXException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
			return Status.XML_Error;
	    } catch (IOException e) {
	        Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
			return Status.IO_Error;
	    } catch (Exception e) {
	        Log.e(Constants.logTag, classTag + ": getNewsTotal() @ " + e.toString());
	        return Status.General_Error;
	    }
	    
	    return Status.Success;
	}	
	
}
