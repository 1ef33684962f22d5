package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Reads and writes whole files.
 */
public class FileUtil {
	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(String path, String text, boolean append) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		if (append) {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
