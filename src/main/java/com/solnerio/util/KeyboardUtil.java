package com.solnerio.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
  public static void hideKeyboard(Context context, View view) {
    getIMM(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Shows the keyboard for the focused view of the given view's window. Only when no focused
   * editor takes it is the keyboard toggled, which could hide a keyboard already shown.
   */
  public static void showKeyboard(Context context, View view) {
    View focused = view.getRootView().findFocus();
    if (focused == null || !getIMM(context).showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)) {
      getIMM(context).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
  }

  private static InputMethodManager getIMM(Context context) {
    return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

}
