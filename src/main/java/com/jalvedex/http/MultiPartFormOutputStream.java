package com.jalvedex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Writes a multipart/form-data body (RFC 7578) to a connection's output stream. Every part
 * starts with "--boundary"; close writes the closing "--boundary--".
 */
public class MultiPartFormOutputStream {
	private static final String CRLF = "\r\n";

	private final OutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = os;
		this.boundary = boundary;
	}

	/**
	 * Opens a connection to url for a POST body: output and input enabled, no caches.
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		return conn;
	}

	public static String createBoundary() {
		return "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		write("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ CRLF
				+ value + CRLF);
	}

	/**
	 * Copies the stream into a file part, then closes it.
	 */
	public void writeFile(String name, String mimeType, String fileName, InputStream is)
			throws IOException {
		try {
			writeFileHeader(name, mimeType, fileName);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			write(CRLF);
		} finally {
			is.close();
		}
	}

	public void writeFile(String name, String mimeType, String fileName, byte[] data)
			throws IOException {
		writeFileHeader(name, mimeType, fileName);
		out.write(data);
		write(CRLF);
	}

	/**
	 * Ends the body with the closing boundary, then flushes and closes the stream.
	 */
	public void close() throws IOException {
		write("--" + boundary + "--" + CRLF);
		out.flush();
		out.close();
	}

	private void writeFileHeader(String name, String mimeType, String fileName)
			throws IOException {
		write("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"" + CRLF
				+ "Content-Type: " + mimeType + CRLF
				+ CRLF);
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
