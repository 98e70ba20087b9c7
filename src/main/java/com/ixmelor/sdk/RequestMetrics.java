/*
 * Records timing, byte counts and outcome for one HTTP(S) request, then hands itself to the
 * manager's stats dispatcher. A caller sets the URL and stamps the start, the header start and the
 * first response with the mark and start methods. It adds byte counts as data moves and ends with
 * finish(). Each timestamp keeps only its first value and finish() acts once, so repeated calls do
 * nothing. recordError turns an exception into a numeric code from two static tables. The static
 * usesHttpProxy asks the installed ProxyRouter whether a URL would leave through an HTTP proxy.
 */
package com.ixmelor.sdk;

import android.nfc.TagLostException;
import android.os.ParcelFileDescriptor;
import android.util.Base64DataException;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

public class RequestMetrics {
	public static final String TAG = RequestMetrics.class.getSimpleName();
	
	// source for request metrics
	public static int METRIC_SOURCE_HTTP = 2;
	public static int METRIC_SOURCE_HTTPS = 3;
	public static int METRIC_SOURCE_CACHE = 4;
	public static int METRIC_SOURCE_PREFETCH = 5;
	public static int METRIC_SOURCE_OKHTTP2 = 6;
	public static int METRIC_SOURCE_OKHTTP3 = 7;
	
	String url = null;
	String host = null;
	/**
	 * setUrl overwrites this default with URL.getPort(), which can be -1.
	 */
	int port = 80;
	String path = null;
	public boolean https = false;
	/**
	 * A value of 0 means no method was given; startRequest then asks the proxy for one.
	 */
	int method = 0;
	int requestType = 1;
	int clientReturnCode = 0;
	int sdkErrorCode = 0;
	/**
	 * These are epoch milliseconds from System.currentTimeMillis(), and 0 means the point has not
	 * been marked yet.
	 */
	long startTime = 0;
	long headerStartTime = 0;
	long firstByteTime = 0;
	long endTime = 0;
	long outBytes = 0;
	long inBytes = 0;
	int metricSource = 0;
	
	private IxmelorManager manager;
	
	private final static HashMap exceptionCodeMap = new HashMap();
	private final static HashMap ioExceptionCodes = new HashMap();
	private final static HashMap networkExceptionCodes = new HashMap();
	static {
		try {
			// Codes from 100 up signify IOException or subclass
			ioExceptionCodes.put(Base64DataException.class, 100);
			ioExceptionCodes.put(CharConversionException.class, 101);
			ioExceptionCodes.put(CharacterCodingException.class, 102);
			ioExceptionCodes.put(ClosedChannelException.class, 103);
			ioExceptionCodes.put(EOFException.class, 104);
			ioExceptionCodes.put(FileLockInterruptionException.class, 105);
			ioExceptionCodes.put(FileNotFoundException.class, 106);
			ioExceptionCodes.put(HttpRetryException.class, 107);
			ioExceptionCodes.put(InterruptedIOException.class, 108);
			ioExceptionCodes.put(InvalidPropertiesFormatException.class, 109);
			ioExceptionCodes.put(MalformedURLException.class, 110);
			ioExceptionCodes.put(MalformedURLException.class, 111);
			ioExceptionCodes.put(ObjectStreamException.class, 112);
			ioExceptionCodes.put(ProtocolException.class, 113);
			ioExceptionCodes.put(ParcelFileDescriptor.FileDescriptorDetachedException.class, 114);
			ioExceptionCodes.put(SSLException.class, 115);
			ioExceptionCodes.put(SocketException.class, 116);
			ioExceptionCodes.put(SyncFailedException.class, 117);
			ioExceptionCodes.put(TagLostException.class, 118);
			ioExceptionCodes.put(UTFDataFormatException.class, 119);
			ioExceptionCodes.put(UnknownHostException.class, 120);
			ioExceptionCodes.put(UnknownServiceException.class, 121);
			ioExceptionCodes.put(UnsupportedEncodingException.class, 122);
			ioExceptionCodes.put(ZipException.class, 123);
			
			// Codes from 200 up are looked up first
			networkExceptionCodes.put(AsynchronousCloseException.class, 200);
			networkExceptionCodes.put(BindException.class, 201);
			networkExceptionCodes.put(ClosedByInterruptException.class, 202);
			networkExceptionCodes.put(ConnectException.class, 203);
			networkExceptionCodes.put(ConnectTimeoutException.class, 204);
			networkExceptionCodes.put(InvalidClassException.class, 205);
			networkExceptionCodes.put(InvalidObjectException.class, 206);
			networkExceptionCodes.put(JarException.class, 207);
			networkExceptionCodes.put(MalformedInputException.class, 208);
			networkExceptionCodes.put(NoRouteToHostException.class, 209);
			networkExceptionCodes.put(NotActiveException.class, 210);
			networkExceptionCodes.put(NotSerializableException.class, 211);
			networkExceptionCodes.put(OptionalDataException.class, 212);
			networkExceptionCodes.put(PortUnreachableException.class, 213);
			networkExceptionCodes.put(SSLHandshakeException.class, 214);
			networkExceptionCodes.put(SSLKeyException.class, 215);
			networkExceptionCodes.put(SSLPeerUnverifiedException.class, 216);
			networkExceptionCodes.put(SSLProtocolException.class, 217);
			networkExceptionCodes.put(SocketTimeoutException.class, 218);
			networkExceptionCodes.put(StreamCorruptedException.class, 219);
			networkExceptionCodes.put(UnmappableCharacterException.class, 220);
			networkExceptionCodes.put(WriteAbortedException.class, 221);
		} catch (Exception e) {
			// This should never happen
		}
	}

	public RequestMetrics(IxmelorManager manager, int metricSource)
	{
		this.manager = manager;
		this.metricSource = metricSource;
	}
	
	/**
	 * Lookup uses the exact runtime class, not instanceof. A SocketTimeoutException yields 218
	 * from the network table, not the 108 of its parent InterruptedIOException. A plain
	 * IOException, any unlisted subclass and every non-IO exception get -1. A later call
	 * overwrites the earlier code.
	 */
	public final void recordError(Exception e) {
		
		if (e instanceof IOException) {
			if (networkExceptionCodes.containsKey(e.getClass())) {
				sdkErrorCode = (Integer) networkExceptionCodes.get(e.getClass());
			} else if (ioExceptionCodes.containsKey(e.getClass())) {
				sdkErrorCode = (Integer) ioExceptionCodes.get(e.getClass());
			} else {
				sdkErrorCode = -1;
			}
		} else {
			sdkErrorCode = -1;
		}
	}
	
	public final void setUrl(URL url)
	{
		this.url = url.toString();
		this.host = url.getHost();
		this.path = url.getPath();
		this.port = url.getPort();
	}
	
	/**
	 * Only the first call takes effect, so a retry loop that calls this again keeps the original
	 * start time.
	 */
	public final void markStart()
	{
		if (this.startTime == 0)
		{
			this.startTime = System.currentTimeMillis();
		}
	}
	
	public final void markHeaderStart()
	{
		if(this.headerStartTime == 0)
		{
			this.headerStartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Only the first call records anything. It stamps the first-byte time, keeps the response code
	 * and fixes method and requestType. Plain HTTP always gets requestType 1. HTTPS gets 2 when no
	 * method was given and 3 otherwise. For example, https=true and method=0 with the proxy
	 * running takes the method from getValueByString(1, host) and sets requestType 2.
	 */
	public final void startRequest(int responseCode, int method)
	{
		if (firstByteTime == 0)
		{
			firstByteTime = System.currentTimeMillis();
			clientReturnCode = responseCode;
			
			// no method given: ask the proxy for the host's value
			if(method == 0)
			{
				// With no method given, the value comes from the proxy only while it is running;
				// otherwise it stays 0. manager.nativeProxy must be non-null.
				CProxyJNI proxy = manager.nativeProxy;
				method = (proxy.running) ? CProxyJNI.getValueByString(1, host) : 0;
				// https is read here, so it must be set before the first startRequest call or the
				// request is recorded as plain HTTP.
				requestType = (https) ? 2 : 1;
			}
			else
			{
				requestType = (https) ? 3 : 1;
			}
			this.method = method;
		}
	}
	
	/**
	 * A non-zero endTime means the request was already finished. This keeps a request from being
	 * queued twice. If the manager has no metricsReporter, the end time is still stamped but
	 * nothing is reported.
	 */
	public final void finish()
	{
		if (endTime != 0) {
			return;
		}
		endTime = System.currentTimeMillis();
		
    	RequestStatsDispatcher statsDispatcher = manager.metricsReporter;
    	if (statsDispatcher != null)
    	{
    		statsDispatcher.addRequestMetrics(this);
    	}
	}
	
	/**
	 * Byte counts add up over every call, so callers pass each chunk's size, not a running total.
	 */
	public final void addOutBytes(long outBytes)
	{
		this.outBytes += outBytes;
	}
	
	public final void addInBytes(long inBytes)
	{
		this.inBytes += inBytes;
	}
	
	public static boolean usesHttpProxy(URL url)
	{
		if (url.getHost().equals("127.0.0.1"))
		{
			return false;
		}
		
		IxmelorManager sdk = IxmelorManager.getInstance();
		if (!sdk.initialized) {
			return false;
		}

		
		try {
			final ProxySelector proxySelector = ProxySelector.getDefault();
			
			if(proxySelector != null && proxySelector instanceof ProxyRouter)
			{
				// toURI() throws URISyntaxException for URLs that URI rejects, such as one with a
				// raw space in the path; that case is answered false below.
				List proxies = proxySelector.select(url.toURI());
				if(proxies.size() == 0)
				{
					return false;
				}
				else
				{
					Proxy proxy = (Proxy) proxies.get(0);
					Proxy.Type type = proxy.type();
					if(type != Proxy.Type.HTTP)
					{
						return false;
					}
				}
			}
			else
			{
				return false;
			}
		} catch (URISyntaxException e) {
			return false;
		}
		
		return true;
	}
}
