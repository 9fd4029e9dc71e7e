package com.torvevex.networklib;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.gsonparserfactory.GsonParserFactory;
import com.torvevex.networklib.handler.BaseWebResponseHandler;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Handles configurations related to network stack and common response handler
 * implementation for all requests
 */

public class NetworkController {

    //network response handler subclass which handles common responses for all requests
    private static Class<? extends BaseWebResponseHandler> mWebResponseHandlerClass;

    /**
     * Set the class which handles common response handler
     * NOTE: Response handler class should extend BaseWebResponseHandler
     *
     * @param webResponseHandlerClass
     */
    public static void setWebResponseHandler(final Class<? extends BaseWebResponseHandler> webResponseHandlerClass) {
        // Stored statically for all requests. WebRequestExecutor creates a new instance per
        // request with newInstance(), so the class needs an accessible no-arg constructor.
        mWebResponseHandlerClass = webResponseHandlerClass;
    }

    /**
     * Returns null until setWebResponseHandler has been called.
     */
    public static Class<? extends BaseWebResponseHandler> getWebResponseHandler() {
        return mWebResponseHandlerClass;
    }

    /**
     * Initializes the networking client; Stetho inspection is enabled only in debug mode
     *
     * @param context - Application context
     */
    public static void initAndroidNetworking(final Context context, boolean debug) {
        // The Stetho setup and its network interceptor are both gated on the same flag, so release
        // builds get neither.
        if (debug) {
            Stetho.initializeWithDefaults(context);
        }
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if (debug) {
            builder.addNetworkInterceptor(new StethoInterceptor());
        }
        // Read waits up to one minute and connect up to ten seconds. Every other setting keeps the
        // OkHttp defaults.
        builder.readTimeout(1, TimeUnit.MINUTES);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();
        // Every AndroidNetworking request uses this client, so these timeouts and the interceptor
        // apply to all requests.
        AndroidNetworking.initialize(context, okHttpClient);
        AndroidNetworking.setParserFactory(new GsonParserFactory());
    }
}
