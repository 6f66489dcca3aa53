package com.zenvator.utilities.actionlogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * One logged user action. getLogAction gives the action as one line: type, time (ms), region,
 * user id, connection type and detail, each URL-encoded (UTF-8) and joined by ":"; the line
 * constructor reads it back. The sending string is that line ended by "\n".
 */
public class Action {
    private String[] fields;

    public Action(String type, long time, String region, String userID, String connType, String logAction) {
        fields = new String[] { type, String.valueOf(time), region, userID, connType, logAction };
    }

    public Action(String savedLine) {
        fields = savedLine.split(":", -1);
        for (int i = 0; i < fields.length; i++) {
            try {
                fields[i] = URLDecoder.decode(fields[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    public String getLogAction() {
        String line = "";
        for (int i = 0; i < fields.length; i++) {
            try {
                line += (i > 0 ? ":" : "") + URLEncoder.encode(fields[i] == null ? "" : fields[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return line;
    }

    /** A blank saved line (an empty log file) sends nothing. */
    public String getSendingString() {
        return fields.length < 6 ? "" : getLogAction() + "\n";
    }
}
