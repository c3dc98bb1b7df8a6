package com.ideateca.core.util;

/**
 * The framework's log. Messages below the level set are dropped; the rest go to android.util.Log.
 */
public class Log {
	
	private static final String TAG = "IDTK";
	
	/**
	 * Declaration order matters: setLogLevel receives the ordinal, as CocoonJSView.CocoonLogLevel
	 * has the same order.
	 */
	public static enum LogLevel {
		IDTK_LOG_DEBUG,
		IDTK_LOG_INFO,
		IDTK_LOG_WARNING,
		IDTK_LOG_ERROR,
	}
	
	private static int logLevel = LogLevel.IDTK_LOG_DEBUG.ordinal();
	
	public static void setLogLevel(int level) {
		logLevel = level;
	}
	
	public static void log(LogLevel level, String msg) {
		if(level.ordinal() >= logLevel) {
			// android.util.Log's priorities DEBUG, INFO, WARN and ERROR follow one another.
			android.util.Log.println(android.util.Log.DEBUG + level.ordinal(), TAG, msg);
		}
	}
}
