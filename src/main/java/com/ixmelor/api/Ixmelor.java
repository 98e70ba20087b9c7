package com.ixmelor.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.sdk.Logger;
import com.ixmelor.sdk.IxmelorManager;
import com.ixmelor.sdk.OkHttp2ClientFactory;
import com.ixmelor.sdk.OkHttp3ClientFactory;
import com.ixmelor.sdk.RetrofitFactory;
import com.ixmelor.sdk.WebViewMetricsClient;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Global class for initializing the SDK.
 *
 */
public class Ixmelor {

	public static final String TAG = Ixmelor.class.getSimpleName();
	public static final String PUBLIC_TAG = "Initialization";
    public static final String VERSION = "3.2.4";

	/**
	 * Sets the log level to LOG_DETAIL only.
	 *
	 * @see getLogLevel()
	 */
	public static final int LOG_DETAIL = 2;
    /**
     * Sets the log level to LOG_WARNING only.
     *
     * @see getLogLevel()
     */
    public static final int LOG_WARNING = 3;

	/**
	 * Sets the log level to LOG_ERROR only.
	 *
	 * @see getLogLevel()
	 */
    public static final int LOG_ERROR = 5;

    /**
     * Disables all log output.
     *
     * @see getLogLevel()
     */
	public static final int LOG_NONE = 15;

	/**
	 * Initializes the SDK with the required clientkey and application context.
	 * Call this method during the startup code for your program.
	 *  
	 * @param appContext  App context.
	 * @param clientkey  Your client key.
	 */
    public static void initialize(Context appContext, String clientkey) {
        // Every overload ends in the four-argument form, passing null for whichever of custid and
        // callback it lacks.
        initialize(appContext, clientkey, null, null);
    }

    /**
     * Initializes the SDK with the required clientkey, application context, and configuration object.
     * Call this method during the startup code for your program.
     *
     * @param appContext  App context.
     * @param clientkey   Your client key.
     * @param custid      Optional JSON configuration object
     */
    public static void initialize(Context appContext, String clientkey, JSONObject custid) {
        initialize(appContext, clientkey, custid, null);
    }

    /**
     * Initializes the SDK with the required clientkey, application context, and callback.
     * Call this method during the startup code for your program.
     *
     * @param appContext  App context.
     * @param clientkey   Your client key.
     * @param callback    Your callback for custom application logic
     */
    public static void initialize(Context appContext, String clientkey, Runnable callback) {
        initialize(appContext, clientkey, null, callback);
    }

    /**
     * Initializes the SDK with the required clientkey, application context, configuration object and callback.
     * Call this method during the startup code for your program.
     *
     * @param appContext  App context.
     * @param clientkey   Your client key.
     * @param custid      Optional JSON configuration object
     * @param callback    Your callback for custom application logic
     */
    public static void initialize(Context appContext, String clientkey, JSONObject custid, Runnable callback) {
        // Logger is set up first so the argument errors below are logged before the exception is
        // thrown.
        Logger.init();
        Logger.onInitialize();
        Logger.detail(PUBLIC_TAG, "Initializing Speedlane");

        // A null key is always rejected. A key whose length is not 16 passes only when custid is
        // non-null. The key is checked before the context, so a call with both invalid reports the
        // key error.
        if (clientkey == null || (clientkey.length() != 16 && custid == null)) {
            // Clientkey must be 16 characters unless a configuration object is given
            String errorMessage = "Please call initialize with a valid client key";
            Logger.error(PUBLIC_TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        if (appContext == null) {
            String errorMessage = "Invalid context object for Speedlane";
            Logger.error(PUBLIC_TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        // Reached only after both checks pass; custid and callback go through as given and either
        // may be null.
        IxmelorManager.getInstance().initialize(appContext, clientkey, custid, callback);
    }

    /**
     * Determines if user is currently authenticated with the cproxy
     * @return true if authenticated
     */
    public static boolean isAuthenticated() {
        return IxmelorManager.getInstance().authenticated;
    }

    /**
     * Determines if the SDK has been initialized
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return IxmelorManager.getInstance().initialized;
    }

    /**
     * Returns if the SDK has been enabled by initialize and the proxy is accelerating requests
     */
    public static boolean isAccelerated() {
        IxmelorManager manager = IxmelorManager.getInstance();
        // Both flags must be set, so an accelerated flag still true while not initialized reports
        // false.
        return (manager.initialized && manager.accelerated);
    }


    // Creates an OkHttp3 client through the SDK
    public static OkHttpClient createOkHttp3Client() { return OkHttp3ClientFactory.create(); }

    // Creates an OkHttp3 client through the SDK from the specified builder object
    public static OkHttpClient createOkHttp3Client(OkHttpClient.Builder builder) { return OkHttp3ClientFactory.create(builder); }

    // Creates an OkHttp2 client through the SDK
    public static com.squareup.okhttp.OkHttpClient createOkHttpClient() { return OkHttp2ClientFactory.create(); }

    // Creates a Retrofit instance through the SDK with the given base url
    public static Retrofit createRetrofit(String baseUrl) {
        // Retrofit.Builder.baseUrl throws for a null or malformed URL, before RetrofitFactory is
        // reached.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        return RetrofitFactory.create(builder);
    }

    // Creates a Retrofit instance through the SDK from the specified Retrofit builder object
    public static Retrofit createRetrofit(Retrofit.Builder builder) {
        return RetrofitFactory.create(builder);
    }


    /**
     * Sets the SDK's WebViewClient on the passed WebView
     * @param webView - WebView to initialize
     * @param containingActivity - your current activity
     */
    public static void initializeWebView(WebView webView, Activity containingActivity) {
        // setWebViewClient replaces any client already set on the view.
        webView.setWebViewClient(new WebViewMetricsClient(IxmelorManager.getInstance(), containingActivity));
    }

    /**
     * Sets the SDK's WebViewClient on the passed WebView
     * @param webView - WebView to initialize
     * @param containingActivity - your current activity
     * @param realClient - WebViewClient - to override default client, if any
     */
    public static void initializeWebView(WebView webView, Activity containingActivity, WebViewClient realClient) {
        webView.setWebViewClient(new WebViewMetricsClient(IxmelorManager.getInstance(), containingActivity, realClient));
    }


    /**
	 * Controls logging of messages to your logcat.
	 * <p>
	 * Allowed values are:
	 * <li>LOG_DETAIL: sets the log level to LOG_DETAIL only.</li>
	 * <li>LOG_WARNING: sets the log level to LOG_WARNING only.</li>
	 * <li>LOG_ERROR: sets the log level to LOG_ERROR only.</li>
	 * <li>LOG_NONE: disables all log output.</li>
	 * <p> 
	 * @return Integer value of the current log level.
	 */
	public static int getLogLevel() {
        // Rounds whatever level Logger holds up to the nearest public constant. For example, 4
        // reads back as LOG_ERROR (5), and anything above 5 reads back as LOG_NONE.
        int level = Logger.getLevel();
        if (level <= Ixmelor.LOG_DETAIL) {
            return Ixmelor.LOG_DETAIL;
        } else if (level <= Ixmelor.LOG_WARNING) {
            return Ixmelor.LOG_WARNING;
        } else if (level <= Ixmelor.LOG_ERROR) {
            return Ixmelor.LOG_ERROR;
        } else {
            return Ixmelor.LOG_NONE;
        }
    }

	/**
	 * Sets the log level for the SDK. Possible values are:
	 * <li>LOG_DETAIL: sets the log level to LOG_DETAIL only.</li>
	 * <li>LOG_WARNING: sets the log level to LOG_WARNING only.</li>
	 * <li>LOG_ERROR: sets the log level to LOG_ERROR only.</li>
	 * <li>LOG_NONE: disables all log output.</li>
	 * <p> 
	 * @param logLevel
	 *            Integer value to set the log level to.
	 */
	public static void setLogLevel(int logLevel) {
        // The value is not checked against the four constants here, so getLogLevel may return a
        // different number than was set.
        Logger.setLevel(logLevel);
	}
}
