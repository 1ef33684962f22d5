package com.esri.arcgis.discovery.persistence.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the config store's records on the file system: one folder a kind of record, one
 * file a record, the file holding the record's text.
 */
public class FSConfigPersistence {
	private static final String RECORD_SUFFIX = ".json";
	private final File root;

	public FSConfigPersistence(File root) {
		this.root = root;
	}

	/**
	 * Kind and name go into the path as they stand. For example, kind "services" and name "map"
	 * give <root>/services/map.json.
	 */
	private File recordFile(String kind, String name) {
		return new File(new File(root, kind), name + RECORD_SUFFIX);
	}

	/**
	 * @return the record's text, or {@code null} if there is no such record
	 */
	public String read(String kind, String name) throws IOException {
		File file = recordFile(kind, name);
		// A missing file, or a folder with the record's name, counts as no record.
		if (!file.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * @return what tells this version of the record's file from others (the file and its
	 *         last-modified time), or {@code null} if there is no such record
	 */
	public Object version(String kind, String name) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(recordFile(kind, name).toPath(), BasicFileAttributes.class);
			// fileKey may be null where the platform has none, and then the time alone tells
			// versions apart. Two versions are the same when the lists are equal.
			return Arrays.asList(attributes.fileKey(), attributes.lastModifiedTime());
		} catch (IOException e) {
			// A missing or unreadable file gives null, the same as no record.
			return null;
		}
	}

	/**
	 * Writes the record beside its file, then moves it into place at once, so that a reader in
	 * another process never sees half of it.
	 */
	public void write(String kind, String name, String text) throws IOException {
		File file = recordFile(kind, name);
		file.getParentFile().mkdirs();
		// The random name keeps two writers of the same record from sharing one temporary file.
		Path temp = file.toPath().resolveSibling(file.getName() + "." + UUID.randomUUID() + ".tmp");
		try {
			Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
			// The move either replaces the record whole or throws. The finally block then removes
			// the temporary file; after a successful move there is nothing left to remove.
			Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * @return the names of the records of a kind, sorted
	 */
	public List<String> list(String kind) {
		List<String> names = new ArrayList<String>();
		// A kind whose folder does not exist yields an empty list.
		File[] files = new File(root, kind).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && name.endsWith(RECORD_SUFFIX)) {
					names.add(name.substring(0, name.length() - RECORD_SUFFIX.length()));
				}
			}
		}
		// Natural order of the names.
		names.sort(null);
		return names;
	}

	public void delete(String kind, String name) {
		// Deleting a missing record does nothing, and a failed delete is not reported.
		recordFile(kind, name).delete();
	}
}
