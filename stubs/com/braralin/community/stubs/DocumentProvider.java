package com.braralin.community.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's document provider, for the uris that the pickers return: a uri under
 * AUTHORITY names a file by its path; its last segment is the display name.
 */
public final class DocumentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.braralin.community.documents";

	/** The uri of a file, as a picker returns it. */
	public static Uri uri(final String path) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(path).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Answers one row holding only the display name, the uri's last segment, and ignores
		// projection and selection, where a real provider returns the requested columns.
		final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		cursor.addRow(new Object[] { uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
