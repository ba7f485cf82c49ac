/*
 * A list row reports its view type and returns a view when given convertView.
 */
package com.solnerio.model;

import android.view.View;

public interface Row {

	public  View getView(View convertView);

	public  int getViewType();

}
