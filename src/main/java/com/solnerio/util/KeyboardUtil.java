package com.solnerio.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
  public static void hideKeyboard(Context context, View view) {
    getIMM(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showKeyboard(Context context, View view) {
    getIMM(context).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  private static InputMethodManager getIMM(Context context) {
    return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

}
