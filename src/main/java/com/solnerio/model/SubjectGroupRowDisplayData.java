/*
 * Holds the avatar bitmap for a subject group row.
 */
package com.solnerio.model;

import android.graphics.Bitmap;

public class SubjectGroupRowDisplayData {

	public Bitmap avatar;
}
