/*
 * Base for adapters backed by an in-memory list of File objects. The list passed in is held
 * directly, so getCount and getItem read it live, and removals made through getItems show on the
 * next refresh. Subclasses build the row views in getView and can inflate layouts with
 * getInflater.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wemail.R;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseAttachmentAdapter extends BaseAdapter {
	protected ArrayList<File> items;
	protected Context context;
	protected static int MAX_THUMBNAIL_WIDTH;
	protected static int MAX_THUMBNAIL_HEIGHT;
	protected static int FILE_ICON_PADDING;
	
	public ArrayList<File> getItems(){
		return items;
	}
	
	public BaseAttachmentAdapter(Context context, ArrayList<File> arrayList) {
		super();
		items = arrayList;
		this.context = context;
		Resources res = context.getResources();
		// These static sizes are read from resources on each construction and are shared by every
		// subclass instance.
		MAX_THUMBNAIL_WIDTH = res.getDimensionPixelSize(R.dimen.attachment_thumbnail_max_width);
		MAX_THUMBNAIL_HEIGHT = res.getDimensionPixelSize(R.dimen.attachment_thumbnail_max_height);
		FILE_ICON_PADDING = res.getDimensionPixelSize(R.dimen.file_icon_padding);
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	abstract public View getView(int position, View convertView, ViewGroup parent);

	protected LayoutInflater getInflater() {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

}
