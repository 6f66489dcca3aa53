/*
 * Sends a log string with a development flag as form fields and turns each outcome into a Status.
 * When a reply is parsed, the server's result id and message are copied into the caller's
 * APIResult. Network, parse and other failures are logged under the class tag and returned as
 * separate error statuses rather than thrown.
 */
package com.zenvator.utilities.actionlogger;

import android.util.Log;
import android.util.Xml;

import com.zenvator.api.API;
import com.zenvator.api.SimpleParser;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.unit.APIResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Posts the queued action log to Constants.actionLoggerAPI through API's form transport (so the
 * common device fields go along). The reply is read like any simple API reply: result 2000 is
 * Success, another code Success_wError with the message in result.
 */
public class ActionAPI extends API {
    private static final String classTag = "ActionAPI";

    /**
     * result is written only after a reply has been parsed, so on an error status it keeps
     * whatever the caller put in it.
     */
    public static Status sendActionLog(String log, boolean isDevelopment, APIResult result) {
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("log", log);
        postData.put("is_development", isDevelopment ? "1" : "0");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.actionLoggerAPI).openConnection();
            InputStream responseStream = postRequest(connection, postData);
            // A null stream from postRequest counts as a connection failure, and nothing is
            // parsed.
            if (responseStream == null)
                return Status.Connection_Error;

            SimpleParser simpleParser = new SimpleParser();
            Xml.parse(responseStream, Xml.Encoding.UTF_8, simpleParser);
            responseStream.close();
            connection.disconnect();

            result.resultID = simpleParser.getResultID();
            result.resultMsg = simpleParser.getResultMsg();
            // Any code other than 2000, for example 4001, still returns with resultMsg already
            // filled, so the caller can show the server's message.
            if (!result.resultID.equals("2000"))
                return Status.Success_wError;
        } catch (SAXException e) {
            Log.e(Constants.logTag, classTag + ": sendActionLog() @ " + e.toString());
            return Status.XML_Error;
        } catch (IOException e) {
            Log.e(Constants.logTag, classTag + ": sendActionLog() @ " + e.toString());
            return Status.IO_Error;
        } catch (Exception e) {
            // Runtime failures such as a cast or parsing fault end here as General_Error.
            Log.e(Constants.logTag, classTag + ": sendActionLog() @ " + e.toString());
            return Status.General_Error;
        }

        return Status.Success;
    }
}
