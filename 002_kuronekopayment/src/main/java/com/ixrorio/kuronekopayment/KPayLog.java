/*
 * Wraps android.util.Log at debug, warning and error level, writing each message only while the
 * package-wide debug flag is true and dropping it otherwise.
 */
package com.ixrorio.kuronekopayment;

import android.util.Log;

/** The library's log; silent unless KuronekoPayment.enableLog(true) set debug. */
public class KPayLog {

	static boolean debug = false;

	public static void d(String tag, String msg) {
		if (debug) Log.d(tag, msg);
	}

	static void w(String tag, String msg) {
		if (debug) Log.w(tag, msg);
	}

	static void e(String tag, String msg) {
		if (debug) Log.e(tag, msg);
	}

	static void e(String tag, String msg, Throwable tr) {
		if (debug) Log.e(tag, msg, tr);
	}
}
