/*
 * Holds the tablet app's default server addresses, storage folders, support contacts, logging
 * settings and keys. Loading copies these values into the shared library Constants at startup.
 */
package com.zenvator.tablet.config;

public class Constants {
	public static String  baseAPI 		 		= "https://3mobile.bookshop.example/";
	public static String  baseWeb 		 		= "https://a.bookshop.example/";
	public static String  baseTerms 		 	= "https://www.bookshop.example/__term";
	public static String  actionLoggerAPI 		= "https://logger.bookshop.example/";
	public static String  newsAPI 				= "https://news.bookstore.example/api/API.php";
	
	
	/**
	 * Folder at SDcard or Internal Storage for downloaded books, cache
	 */
	public static String baseFolder 	 		= "/24ReaderMobile/";
	/**
	 * Built once from baseFolder when the class is initialised, so reassigning baseFolder later
	 * changes neither this path nor cacheFolder.
	 */
	public static String bookFolder 	 		= baseFolder+"books/";
	public static String cacheFolder 	 		= baseFolder+"cache/";
		
	public static String PUSH_NOTIFICATION_PROJECT_ID = "YOUR_PUSH_PROJECT_ID";
			
	
	/**
	 * Default support contact information
	 */
	public static String email           = "support@bookshop.example";
	public static String hotline         = "(+000) 55550100";
	

	/**
	 * When true, screens such as AboutUs write verbose log lines under logTag.
	 */
	public static boolean keepLog 		 = true;
	public static String logTag		 	 = "reader24";

    public static Class loadingClass;

	/**
	 * Copied into the library Constants by Loading, together with the download base address below.
	 */
	public static String DOWNLOAD_SERVICE_KEY = "com.zenvator";
	public static String baseDownload = "https://dnmobile.bookshop.example/";
	/**
	 * Copied unchanged into the library Constants by Loading; nothing in this class reads or
	 * interprets it.
	 */
	public static String BASE64_ENCODED_PUBLIC_KEY = "FzAAIz4TCDcPFD8rESIIMEA+SQ8yBR8/CCA4OggodTIZEzALIhAyCjgcNhUqIQIQQzYfIxgxbDkaJBIWASQTIxllMAl+AxARfh4sIw45FD87IQ4fFHQ+P2I/BFNOSzMYCDA1AggIMAMbKhs7WCUTFxMtAUA9N30kGQNMGhUHPCxMKAcEDDEMCjkdERt5KT4DKxouLxsZKTsjfztOelglDCYDHQIybA48UhIwCxsnIAFrDAM7GCoxIGI9YjxJDQcSMH0xDkASAC4RURsNMEAsXC4TVgsxBAojKhQVHjMACjYGTn8PeEseDhgOUwMTAzhiXGUMTToTIzs8CQgUASIdESxGSgZPHSU7M0p8EjFKHkAiMgBtGx9YOUwrHz1YMBAhDg4UDnwuPCAHKRN+Uzo7KA0pGQAzAH83IDIfIQQjOzFWITM8IDgINwBnKwE5TkEjHRcjOywUESorBUF+FgAcPCooClAwPSsNLhUGPxw9FRRNOwx6RBESOgclBTp6EgBLGQswDSAmOAs=";
}
