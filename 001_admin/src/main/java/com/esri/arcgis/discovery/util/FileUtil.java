package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads and writes whole files.
 */
public class FileUtil {
	/**
	 * Deletes a folder and everything in it.
	 *
	 * @return whether the folder is gone
	 */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		// listFiles gives null for a missing path or a plain file; then only the delete below is
		// tried.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Depth-first, so each folder is empty before it is deleted. Failures inside
					// are not reported, only the outcome for the top folder.
					deleteDir(child.getPath());
				} else {
					child.delete();
				}
			}
		}
		// Also true when nothing was there to delete.
		return dir.delete() || !dir.exists();
	}

	/**
	 * @return whether the two paths name the same existing folder
	 */
	public static boolean isSameDirectory(String first, String second) throws IOException {
		File one = new File(first);
		File two = new File(second);
		// Both paths must exist as folders. Two links to one folder count as the same.
		return one.isDirectory() && two.isDirectory()
				&& Files.isSameFile(one.toPath(), two.toPath());
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(String path, String text, boolean append) throws IOException {
		File file = new File(path);
		// A bare file name has no parent folder to create.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		if (append) {
			// Appending creates the file if missing. The other branch creates the file or
			// truncates it.
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @return the files in the folder that the filter accepts, and in its sub-folders if asked
	 */
	public static List<File> findFiles(File dir, FileFilter filter, boolean recursive) {
		List<File> found = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Folders go through the filter too, and are searched whether or not the filter
				// accepts them.
				if (filter.accept(child)) {
					found.add(child);
				}
				if (recursive && child.isDirectory()) {
					found.addAll(findFiles(child, filter, true));
				}
			}
		}
		return found;
	}

	/**
	 * @return a new empty folder in the system's temporary folder, its name starting with the prefix
	 */
	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/**
	 * Copies the stream to the other and closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream from = in; OutputStream to = out) {
			// Both streams are closed even if the copy fails.
			from.transferTo(to);
		}
	}

	/**
	 * @return the file's lines
	 */
	public static String[] readFileAsStringArray(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	public static void deleteFiles(String[] paths) {
		for (String path : paths) {
			// Missing files and failed deletes are passed over silently.
			new File(path).delete();
		}
	}

	/**
	 * Puts the files in the order they were last changed, the oldest first.
	 */
	public static void sort(File[] files) {
		// A missing file's time is 0, so missing files sort first.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
	}
}
