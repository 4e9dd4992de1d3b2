package my.talrorex.ushv.Utils;

import android.util.Log;

import my.talrorex.ushv.BuildConfig;

/**
 * Debug logging that is silent in release builds.
 */
public class MyLog {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
