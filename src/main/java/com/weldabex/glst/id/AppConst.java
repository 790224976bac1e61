/*
 * Compile-time settings read across the app: the log tag and switch, the server base URL that
 * request paths are appended to, the seed content version and the link prefix.
 */
package com.weldabex.glst.id;

public class AppConst {

	public static final String LOG_TAG = "GetStamp";
	public static final boolean LOG_FLAG = true;
	public static final boolean LOAD_FROM_ASSET = true;
	public static final boolean IS_TEST_SERVER = true;
		
		public static final String CONTENTS_SERVER_REAL = "https://core-dev.appserver.example/";
	

	public static final String CONTENT_VERSION = "0";
	public static final String PREFIX = "getstamp://";

}
