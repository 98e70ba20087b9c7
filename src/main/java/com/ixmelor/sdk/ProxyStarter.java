package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Creates the proxy selector and, if a local proxy port is known, registers it
 * as the default proxy selector pointing to the local proxy.
 */
public class ProxyStarter implements Callable {
	
	public static final String TAG = ProxyStarter.class.getSimpleName();

	// The proxy, if we have one
	private Proxy proxy;

	private int mode;

	// List of hosts
	private List hosts;

	/**
	 * Constructor for the {@link ProxyStarter}.
	 * @param proxyPort
	 * @param mode
	 * @param hosts
	 */
	public ProxyStarter(int proxyPort, int mode, List hosts) {
		this.proxy = ProxyStarter.createProxy(proxyPort);
		this.mode = mode;
		this.hosts = hosts;
	}


	/**
	 * Create host:port combination for proxy server
	 * 
	 * @param port The port of the local proxy on 127.0.0.1
	 * @return A new proxy object pointing to the specified port, or null if the port is 0
	 */
	public static Proxy createProxy(int port) {
		Proxy proxy = null;
		// Port 0 means no local proxy. The null returned here makes createProxySelector skip
		// registration. The address is left unresolved, so no lookup is made.
		if (port == 0) {
			return null;
		} else {
			proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
		}
		return proxy;
	}


	/**
	 * If local proxy is being employed, then sets the internal proxy selector
	 * to point to the local proxy.  Registers the internal proxy selector.
	 * @return the created proxy selector
	 */
	public final ProxyRouter createProxySelector() {
		ProxyRouter proxySelector = null;

		// Wrap the current default proxy selector
		proxySelector = new ProxyRouter(ProxySelector.getDefault(), mode, hosts);

		if (this.proxy != null) {
			// Registers only once. If the default is already a ProxyRouter it stays in place, and
			// the router returned here is not installed and has no proxy set.
			if (!(ProxySelector.getDefault() instanceof ProxyRouter)) {
				proxySelector.setProxy(this.proxy);
				ProxySelector.setDefault(proxySelector);
			}
		}

		return proxySelector;
	}


	/**
	 * Lets the setup run on an executor; the result is the ProxyRouter built above.
	 */
	@Override
	public Object call() {
		return createProxySelector();
	}
}
