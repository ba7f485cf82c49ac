/*
 * Looks up a device contact by email address through the Android contacts provider, answering
 * whether one exists and loading its photo as a Bitmap. Photos come by two routes:
 * getContactPhotoBitmap finds a thumbnail URI with getContactPhotoUri and hands it to
 * getContactPhotoBitmapWithUri to decode and scale, while getThumbnail reads a photo row id and
 * passes it to fetchThumbnail, which decodes the bytes stored in that data row. Each query opens
 * its own cursor and closes it before returning.
 */
package com.solnerio.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.solnerio.CrashReport;
import com.solnerio.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactsHelper {

	public static boolean isInLocalContacts(Context context,
			String emailAddress) {
		boolean exist = false;
		String[] projection = { Phone.CONTACT_ID };

		// Only the address is bound as an argument; the MIME type is a framework constant spliced
		// into the SQL, restricting matches to email data rows.
		String selection = Email.DATA1 + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = '"
				+ Email.CONTENT_ITEM_TYPE + "'";

		String[] selectionArgs = { emailAddress };
		Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
				projection, selection, selectionArgs, null);

		// A null cursor yields false.
		if (cursor != null) {
			exist = cursor.getCount() > 0;
			cursor.close();
		}

		return exist;
	}

	public static Bitmap getContactPhotoBitmapWithUri(Context context, String imageUri, int width, int height)
	{
		Bitmap bm = null;
		if(imageUri != null)
		{
			try {
				InputStream stream = context.getContentResolver().openInputStream(Uri.parse(imageUri));
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					if (bitmap != null) {
						// Scales to exactly width by height with filtering off, so aspect ratio is
						// not kept; createScaledBitmap returns the same object when the size
						// already matches, which is why the source is recycled only when a new
						// bitmap came back.
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
						if (scaled != bitmap) {
							bitmap.recycle();
						}
						bm = scaled;
					}
				} finally {
					stream.close();
				}
			} catch (FileNotFoundException e) {
				CrashReport.logHandledException(e);
			} catch (IOException e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			}
		}
		return bm;
	}	
	
	public static Bitmap getContactPhotoBitmap(Context context,
			String emailAddress, int width, int height) {
		return getContactPhotoBitmapWithUri(context, getContactPhotoUri(context, emailAddress), width, height);
	}

	public static String getContactPhotoUri(Context context,
			String emailAddress) {
		String imageUri = null;
		String[] projection = { Data._ID, Data.LOOKUP_KEY,
				Email.PHOTO_THUMBNAIL_URI };

		String selection = Email.DATA1 + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = '"
				+ Email.CONTENT_ITEM_TYPE + "'";

		String[] selectionArgs = { emailAddress };
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				projection, selection, selectionArgs, null);

		if (cursor != null) {
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// Every matching row is visited and each overwrites imageUri, so the thumbnail URI
				// of the last row wins, and it may be null if that row has none.
				while (cursor.isAfterLast() == false) {					
					imageUri = cursor
							.getString(cursor
									.getColumnIndex(projection[2]));
					
					cursor.moveToNext();
				}				
			}
			cursor.close();
		}	
		
		return imageUri;
	}
	
	/**
	 * Return contact avatar
	 * @param context
	 * @param emailAddress
	 * @return avatar or null
	 */
	public static Bitmap getThumbnail(Context context, String emailAddress) {		
		String[] projection = { Data._ID, Data.LOOKUP_KEY,
				Email.PHOTO_ID };

		String selection = Email.DATA1 + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = '"
				+ Email.CONTENT_ITEM_TYPE + "'";

		String[] selectionArgs = { emailAddress };
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				projection, selection, selectionArgs, null);

		Bitmap bitmap = null;
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// Only the first matching row is used; its photo id is the id of the data row that
			// holds the image bytes.
			int contactDataId = cursor
					.getInt(cursor
							.getColumnIndex(projection[2]));
			cursor.close();
			bitmap = fetchThumbnail(context, contactDataId);
		} else {
			cursor.close();
		}
		return bitmap;
    }	
	
    static final Bitmap fetchThumbnail(Context mContext, final int thumbnailId) {  
    	Bitmap bm = null; 
           
      // The id addresses one data row, so at most one row comes back with its PHOTO column as
      // encoded image bytes; no row or a null blob leaves the result null.
      Uri thumbnailUri = ContentUris.withAppendedId(Data.CONTENT_URI, thumbnailId);  
      String[] thumbnailProjection = new String[] {Photo.PHOTO};
      
      Cursor thumbnailCursor = mContext.getContentResolver().query(thumbnailUri,
                thumbnailProjection, null, null, null); 
      
      try {
			if (thumbnailCursor.moveToFirst()) {
				final byte[] thumbnail = thumbnailCursor
						.getBlob(0);
				if (thumbnail != null) {
					bm = BitmapFactory.decodeByteArray(thumbnail, 0,
							thumbnail.length);
				}
			}
	} finally {
		thumbnailCursor.close();
	}  
      
      return bm;  
    }   
}
