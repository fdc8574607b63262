package com.obvatro.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports the bytes written so far to a ProgressListener while its body is
 * written, so an upload can show its progress.
 */
public class CustomMultiPartEntity extends MultipartEntity {
	private final ProgressListener listener;

	/**
	 * The listener must not be null; every write calls it.
	 */
	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter per call, so writing the entity again counts from 0.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Overridden because FilterOutputStream's own array write goes one byte at a time
			// through write(int).
			out.write(b, off, len);
			transferred += len;
			// The running total since writeTo began, not this chunk's size, reported on the
			// writing thread.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
