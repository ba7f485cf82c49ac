/*
 * Contract that pairs a selection string with its positional arguments and a sort order.
 */
package com.solnerio.fragment.media.util;

public interface MediaQuery {
  String getSelection();

  String[] getWhereArgs();

  String getOrder();
}
