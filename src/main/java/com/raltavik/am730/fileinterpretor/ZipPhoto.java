package com.raltavik.am730.fileinterpretor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A downloaded photo zip (text photos, paper pages or thumbnails); its entries are named by the
 * last path segment of the image URL they stand for.
 */
public class ZipPhoto {

	private final ZipFile zipFile;

	/**
	 * The zip stays open until close. Streams from getInputStream stop working after close.
	 */
	public ZipPhoto(File file) throws IOException {
		zipFile = new ZipFile(file);
	}

	public InputStream getInputStream(String filename) throws IOException {
		ZipEntry entry = zipFile.getEntry(filename);
		// A missing entry throws FileNotFoundException rather than returning null.
		if (entry == null)
			throw new FileNotFoundException(filename);
		return zipFile.getInputStream(entry);
	}

	public void close() throws IOException {
		zipFile.close();
	}
}
