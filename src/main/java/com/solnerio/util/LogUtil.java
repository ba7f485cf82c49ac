/*
 * Wraps android.util.Log so each call joins its varargs with "|" and logs them under the first
 * argument as the tag. Output happens only while DEBUG is true; with it false, as set here, every
 * method including printStackTrace does nothing.
 */
package com.solnerio.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {

  private static final boolean DEBUG = false;

  public static final String SEP = "|";

  public static void v(String message, String ...logs) {
    if (DEBUG) {
      Log.v(message, buildLog(logs));
    }
  }

  public static void d(String message, String ...logs) {
    if (DEBUG) {
      Log.d(message, buildLog(logs));
    }
  }

  public static void i(String message, String ...logs) {
    if (DEBUG) {
      Log.i(message, buildLog(logs));
    }
  }


  public static void e(String message, String ...logs) {
    if (DEBUG) {
      Log.e(message, buildLog(logs));
    }
  }


  public static void printStackTrace(Throwable e) {
    if (DEBUG) {
      e.printStackTrace();
    }
  }

  /**
   * ("a", "b") gives "a|b". This works even when DEBUG is false.
   */
  public static String buildLog(String ...logs) {
    return TextUtils.join(SEP, logs);
  }

}
