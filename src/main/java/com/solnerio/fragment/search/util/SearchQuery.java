/*
 * Supplies the selection, its arguments and sort order for one search.
 */
package com.solnerio.fragment.search.util;

public interface SearchQuery {
	public String getSelection();
	public String[] getSelectionArgs();
	public String getSortOrder();
}
