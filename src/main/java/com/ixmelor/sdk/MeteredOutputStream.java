package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an {@link OutputStream} and records written bytes in a metrics object
 */
public final class MeteredOutputStream extends OutputStream {
	// Output stream we're wrapping
	private OutputStream delegate = null;
	
	// Metrics wrapped by this stream
	private RequestMetrics metrics = null;

	/**
	 * Creates a new MeteredOutputStream instance
	 * 
	 * @param delegate		the stream to wrap and report metrics for
	 * @param metrics		the metrics object to add metrics to
	 */
	public MeteredOutputStream(OutputStream delegate, RequestMetrics metrics) {
		this.delegate = delegate;
		this.metrics = metrics;
	}

	/** 
	 * Delegate close method to underlying stream.
	 */
	@Override
	public final void close() throws IOException {
		delegate.close();
	}

	/** 
	 * Delegate flush method to underlying stream
	 */
	@Override
	public final void flush() throws IOException {
		delegate.flush();
	}
	
	/**
	 * Delegate write and report method to underlying stream.
	 * 
	 * @param buffer	the buffer to write to the stream
	 */
	@Override
	public final void write(byte[] buffer) throws IOException {
		// Bytes are counted only after the delegate write returns, so a write that throws adds
		// nothing.
		this.metrics.markHeaderStart();
		this.delegate.write(buffer);
		this.metrics.addOutBytes(buffer.length);
	}
	
	/**
	 * Delegate write and report method to underlying stream.
	 * 
	 * @param buffer	the buffer to write to the stream
	 * @param offset	the offset to start at
	 * @param count		the count of bytes to send 
	 */
	@Override
	public final void write(byte[] buffer, int offset, int count) throws IOException {
		// Counts count rather than buffer.length, so only the slice actually written is added.
		this.metrics.markHeaderStart();
		this.delegate.write(buffer, offset, count);
		this.metrics.addOutBytes(count);
	}

	/**
	 * Delegate write and report method to underlying stream.
	 * 
	 * @param oneByte	the byte to write to the stream
	 */
	@Override
	public final void write(int oneByte) throws IOException {
		// close and flush pass straight through; only the writes touch the metrics.
		this.metrics.markHeaderStart();
		this.delegate.write(oneByte);
		this.metrics.addOutBytes(1L);
	}
}
