/*
 * Writes log lines only while SolnerioApplication.DEVELOPER_MODE is set, and tags each line with
 * the simple name of the calling class. Messages pass through String.valueOf, so a null message
 * logs as "null".
 */
package com.solnerio.util;

import android.util.Log;

import com.solnerio.SolnerioApplication;

public class DebugLogger {

  private static final String TAG = "Wemail";

  public static void v(String message) {
    if (SolnerioApplication.DEVELOPER_MODE) {
      Log.v(tag(), String.valueOf(message));
    }
  }

  public static void d(String message) {
    if (SolnerioApplication.DEVELOPER_MODE) {
      Log.d(tag(), String.valueOf(message));
    }
  }

  public static void i(String message) {
    if (SolnerioApplication.DEVELOPER_MODE) {
      Log.i(tag(), String.valueOf(message));
    }
  }

  public static void e(String message) {
    if (SolnerioApplication.DEVELOPER_MODE) {
      Log.e(tag(), String.valueOf(message));
    }
  }

  public static void wtf(String message) {
    if (SolnerioApplication.DEVELOPER_MODE) {
      Log.wtf(tag(), String.valueOf(message));
    }
  }

  // the class that called the logger
  private static String tag() {
    // Frame 0 is tag() itself, 1 the logging method and 2 its caller; a call from
    // com.solnerio.service.controller.IdleController gives the tag "Wemail:IdleController".
    StackTraceElement[] stack = new Throwable().getStackTrace();
    if (stack.length < 3) {
      return TAG;
    }
    String className = stack[2].getClassName();
    return TAG + ":" + className.substring(className.lastIndexOf('.') + 1);
  }
}
