package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies a stream to another until the first ends.
 */
public class Pipe extends Thread {
	private final InputStream in;
	private final OutputStream out;

	public Pipe(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		// Reads chunks of up to 8 KiB; read returns -1 only at the end of the stream, so a read of
		// 0 bytes writes nothing and loops on.
		byte[] buffer = new byte[8192];
		try {
			for (int read; (read = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			// the stream was closed by its process
		}
	}
}
