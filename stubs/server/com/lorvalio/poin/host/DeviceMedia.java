/*
 * Stand-in for the device's media store (authority "media"); Robolectric's own fake of it scans no file. Below
 * targetSdkVersion 30 the framework has the file:// EXTRA_OUTPUT of a camera Intent scanned here and hands
 * the camera the content uri it gets back; a photo editor has its saved picture scanned the same way.
 * It keeps one row per scanned file: call("scan_file", path) adds the row and answers its uri in
 * Intent.EXTRA_STREAM, query answers the row's _id and file path (_data), openFile opens its file.
 * AppStart.launch registers it.
 */
package com.lorvalio.poin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DeviceMedia extends ContentProvider {

	private static final String FILES = "content://media/external/file/";

	/** The scanned files; a row's _id is its place here plus one. */
	private final List<String> paths = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		if (!paths.contains(arg)) {
			paths.add(arg);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse(FILES + (paths.indexOf(arg) + 1)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		String path = path(uri);
		if (path != null) {
			cursor.newRow().add(MediaColumns._ID, Long.parseLong(uri.getLastPathSegment())).add(MediaColumns.DATA, path);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = path(uri);
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** The file of the row that uri names, or null. */
	private String path(Uri uri) {
		if (!uri.toString().startsWith(FILES)) {
			return null;
		}
		int id = Integer.parseInt(uri.getLastPathSegment());
		return id >= 1 && id <= paths.size() ? paths.get(id - 1) : null;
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
