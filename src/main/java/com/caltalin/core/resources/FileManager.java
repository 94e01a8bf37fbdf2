/*
 * Maps each ResourceDefinition to one file under root, and saves or opens that file.
 */
package com.caltalin.core.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the books' files under the app's files dir, one folder a book.
 */
public class FileManager {
	static FileManager sharedManager = new FileManager();

	public static FileManager getSharedManager() {
		return sharedManager;
	}

	// The app's files dir, given by the activity at its start.
	public File root;

	File file(ResourceDefinition r) {
		// The enum names join into the file name, so book n1's thumbnail is
		// n1/BOOKTHUMB_THUMBNAIL_0.
		return new File(root, r.bookId + "/" + r.rclass + "_" + r.quality + "_" + r.pageId);
	}

	public boolean fileExists(ResourceDefinition r) {
		return file(r).exists();
	}

	/**
	 * The file's contents, or null when it is not there.
	 */
	public InputStream getInputStream(ResourceDefinition r) {
		try {
			return new FileInputStream(file(r));
		} catch(FileNotFoundException e) {
			return null;
		}
	}

	public void save(ResourceDefinition r, InputStream in) throws IOException {
		File f = file(r);
		// Creates the book's folder when its first file is saved.
		f.getParentFile().mkdirs();
		try(InputStream i = in) {
			// An existing file is replaced, and the stream is closed even when the copy fails.
			Files.copy(i, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
