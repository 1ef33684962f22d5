package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and unpacks ZIP archives.
 */
public class ZipUtil {
	/**
	 * Writes an archive whose entries have the names and contents given.
	 */
	public static void zip(String zipPath, String[] entryNames, byte[][] contents) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			// contents needs at least as many items as entryNames; entry i gets contents[i].
			for (int i = 0; i < entryNames.length; i++) {
				out.putNextEntry(new ZipEntry(entryNames[i]));
				out.write(contents[i]);
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks an archive into a folder; an entry that would land outside it is refused.
	 */
	public static void unzip(String zipPath, String targetDir) throws IOException {
		// The canonical form resolves "..", links and relative parts before the comparison below.
		File target = new File(targetDir).getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(target, entry.getName()).getCanonicalFile();
				// Path.startsWith compares whole name parts, so a sibling folder "out2" does not
				// pass for "out".
				if (!file.toPath().startsWith(target.toPath())) {
					throw new IOException("entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made here because an archive may list a file before or
					// without its folder entry.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						in.transferTo(out);
					}
				}
			}
		}
	}
}
