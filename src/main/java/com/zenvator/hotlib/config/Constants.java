/*
 * Holds app-wide settings as static fields: API and terms endpoints, logging switches, contact
 * details, keys and push options. Fields not marked final start empty, false or with a default,
 * and can be reassigned at runtime.
 */
package com.zenvator.hotlib.config;

public class Constants {
    public final static int viewerVer = 28;
    /**
     * Not final; MainFragment sends its current value when it requests news groups.
     */
    public static String platform = "24Reader Hot";

    public final static String baseAPI = "https://api.service.example/api/API.php";

    public final static boolean keepLog = true;
    public final static String logTag = "24Reader Express";
    public final static String advBanner = "";

    public final static String hotline = "(+000) 00000000";
    public final static String email = "support@site.example";
    public final static String website = "http://www.site.example/";

    public static final String DOWNLOAD_SERVICE_KEY = "com.zenvator.hot";
    public static final String PUBISHER_ID = "0";
    public static String BASE64_ENCODED_PUBLIC_KEY ="";
    public static String ACTION_LOGGER_LINK = "";

    //push notification
    public static String PUSH_NOTIFICATION_PROJECT_ID = "";
    public static boolean isReceivePush = false;

    public final static String APP_URI_PREFIX = "reader24hot://message?";
    public final static String baseTerms = "https://www.terms.example/__privacy";
}
