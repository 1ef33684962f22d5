/*
 * Reads a stream whole and turns text into a stream, with UTF-8 as the charset in both directions.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams whole, and makes streams of text.
 */
public class StreamUtil {
	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public static String readStringFromStream(InputStream in) throws IOException {
		return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
	}

	public static InputStream convertToStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
