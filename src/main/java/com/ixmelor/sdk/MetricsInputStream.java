package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an {@link InputStream} and records read bytes in a metrics object, which is finished at
 * the end of the stream or on close.
 */
public final class MetricsInputStream extends InputStream {
	// Input stream we're wrapping
	private InputStream delegate = null;

	// Metrics wrapped by this stream
	private RequestMetrics metrics = null;

	public MetricsInputStream(InputStream delegate, RequestMetrics metrics) {
		this.delegate = delegate;
		this.metrics = metrics;
	}

	@Override
	public final int available() throws IOException {
		return delegate.available();
	}

	@Override
	public final void close() throws IOException {
		metrics.finish();
		delegate.close();
	}

	@Override
	public final int read() throws IOException {
		int read = delegate.read();
		if (read == -1) {
			metrics.finish();
		} else {
			metrics.addInBytes(1L);
		}
		return read;
	}

	@Override
	public final int read(byte[] buffer, int offset, int count) throws IOException {
		int read = delegate.read(buffer, offset, count);
		if (read == -1) {
			metrics.finish();
		} else {
			metrics.addInBytes(read);
		}
		return read;
	}
}
