/*
 * Writes an exception to the Android error log, first its class and optional message, then one
 * line per stack frame.
 */
package com.brivavio.rfid.api.util;

import android.util.Log;

public class LogUtil {

	public static void printExceptionStackTrace(String logTag,Exception e){
		
		Log.e(
				logTag,
				e.getClass().toString()+(e.getMessage()!=null?":"+e.getMessage():"")
				);
		
		for(StackTraceElement ste:e.getStackTrace()){
			Log.e(logTag,"at "+ste.toString());
		}
		
	}

}
