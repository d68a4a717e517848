/*
 * A ContentProvider that acts as the media store. A query answers with a one-column DATA cursor
 * that holds the file path kept for that uri. insert adds a new uri whose path is null until a
 * test fills it in paths. delete and update change nothing, and getType gives null.
 */
package com.zalvilor.coordinaterecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/** The phone's media store, as far as camera and gallery results need it: each picture's file by its uri. */
public class MediaStoreStandIn extends ContentProvider {

	public final Map<Uri, String> paths = new HashMap<Uri, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// A uri that insert added but that has no path yet gives one row holding null. A uri that
		// is not in paths gives no rows at all.
		if (paths.containsKey(uri))
			cursor.addRow(new Object[] { paths.get(uri) });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Each new uri is numbered by the map's size. The first insert on a uri returns that uri
		// with /1 appended, the second with /2, and so on.
		Uri added = Uri.withAppendedPath(uri, String.valueOf(paths.size() + 1));
		paths.put(added, null);
		return added;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
