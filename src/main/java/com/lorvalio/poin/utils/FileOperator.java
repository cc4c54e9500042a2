package com.lorvalio.poin.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the external storage. Every dir is taken relative to its root, e.g. "/Point/".
 */
public class FileOperator {

	public static File createFolderDir(String dir) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * Copies the stream into dir/fileName, creating dir when needed, and closes the stream.
	 */
	public static File write2SDFromInput(String dir, String fileName, InputStream input) throws IOException {
		File file = new File(createFolderDir(dir), fileName);
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			output.close();
			input.close();
		}
		return file;
	}
}
