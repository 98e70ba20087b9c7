package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chooses, per URI, between the configured proxy and a direct connection. In modes other than
 * PROXY_ALL the host patterns decide: EXCLUDE sends matching hosts direct, and any other mode
 * proxies only matching hosts.
 */
public class ProxyRouter extends ProxySelector {
	private static final String TAG = ProxyRouter.class.getSimpleName();
	public boolean enabled = false;
	
	private ProxySelector defaultSelector;
	private int mode;
	private List hostPatterns = new ArrayList();
	private List proxies = new ArrayList();
	private List directList = new ArrayList();
	
	/**
	 * A null selector falls back to the system default at construction time. Hosts are read only
	 * when mode is not PROXY_ALL, so in that mode the list is never touched; otherwise every entry
	 * must be a non-null string.
	 */
	public ProxyRouter(ProxySelector defaultSelector, int mode, List hosts) {
		if (defaultSelector == null) {
			this.defaultSelector = ProxySelector.getDefault();
		} else {
			this.defaultSelector = defaultSelector;
		}
		this.mode = mode;
		
		if (this.mode != ProxyMode.PROXY_ALL) {
			// create our host patterns for excludes and includes
			for (int i = 0; i < hosts.size(); i++) {
				String host = (String)hosts.get(i);
				hostPatterns.add(compileHostPattern(host));
			}
		}
		
		this.directList.add(Proxy.NO_PROXY);
	}
	
	public final boolean hasProxies() {
		if(this.proxies.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets the Proxy to use for all requests, the same host/port is used for
	 * both HTTP and HTTPS requests.
	 * @param proxy the Proxy Server
	 */
	public final void setProxy(Proxy proxy) {
		// This replaces the list rather than appending to it, so at most one proxy is held. A null
		// proxy leaves the list empty, and select then returns direct for everything.
		this.proxies.clear();
		if (proxy != null) {
			this.proxies.add(proxy);
		}
	}

	@Override
	public List select(URI uri) {
		if (uri == null) {
			if (this.defaultSelector != null) {
				return this.defaultSelector.select(uri);
			}
			return null;
		}
		
		String urlString = uri.toString();
		try {
			if (!this.enabled) {
				// if we are not enabled, just return NO_PROXY
				return directList;
			}
			
			if (!hasProxies()) {
				// if there are no proxies, don't proxy anything
				return directList;
			}
			
			if (urlString != null && (urlString.toLowerCase().contains("vendor-api.example") || 
				urlString.toLowerCase().contains("vendor-edge.example")) &&
				!urlString.toLowerCase().contains("probe") && 
				!urlString.toLowerCase().contains("httpstest")) {
					// requests to the SDK's own hosts go direct, except probe and HTTPS test requests
					return new ArrayList(directList);
			}
			
			if (urlString.contains("http://127.0.0.1:")) {
				return new ArrayList(proxies); // request already proxied, just proxy back
			}

			if (this.mode != ProxyMode.PROXY_ALL) {
	            Pattern hostPattern;
	            String host = uri.getHost();
	            Iterator it = this.hostPatterns.iterator();
				while(it.hasNext()) {
	                hostPattern = (Pattern)it.next();
	                // The host is lowercased to match patterns that compileHostPattern built from
	                // lowercased input.
	                if (hostPattern.matcher(host.toLowerCase()).matches()) {
		                if (mode == ProxyMode.EXCLUDE) {
		                    // host matches exclusion pattern
		                    return new ArrayList(directList);
		                } else {
		                    return new ArrayList(proxies);
		                }
	                }
	            }
	            
	            if (mode == ProxyMode.EXCLUDE) {
	                // host did not match any exclusion patterns, add the proxy
	                return new ArrayList(proxies);
	            } else {
	                // host did not match any inclusion patterns
	                return new ArrayList(directList);
	            }
	        } else {
                return new ArrayList(proxies);
	        }
		} catch (Throwable ex) {
			// Any failure here, including a URI with no host, falls back to a direct connection
			// instead of failing the request.
			Logger.error(TAG, "Error selecting proxy", ex);
			return new ArrayList(directList);
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// failures are ignored
	}
	
	/**
	 * Builds an anchored regex from a wildcard host. For example, "*.example.com" becomes
	 * ^[a-zA-Z0-9-_\.]+\.example\.com$, which matches "a.b.example.com" but not "example.com",
	 * because '*' needs at least one character.
	 */
	private static Pattern compileHostPattern(String hostPattern) {
        char ch;
        char[] ca;
        final StringBuilder regex;
        regex = new StringBuilder();
        regex.append("^");
        ca = hostPattern.toLowerCase().toCharArray();
        for (int i = 0; i < ca.length; ++i) {
            ch = ca[i];
            if (ch == '*') {
                regex.append("[a-zA-Z0-9-_\\.]+");
            }
            else if (ch == '.') {
                regex.append("\\.");
            }
            else {
                regex.append(ch);
            }
        }
        regex.append("$");
        return Pattern.compile(regex.toString());
	}
}
