/*
 * Holds the library's global network setup: the handler class that each WebRequestExecutor
 * instantiates for its request, and a one-time initializer that builds an OkHttpClient and hands
 * it to AndroidNetworking together with a Gson parser factory. setWebResponseHandler should be
 * called before any executor is constructed, because the executor reads the class here at
 * construction time.
 */
package com.torvevex.networklib;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.gsonparserfactory.GsonParserFactory;
import com.torvevex.networklib.handler.BaseWebResponseHandler;
import com.torvevex.networklib.ssl.Tls12SocketFactory;
import com.torvevex.networklib.stack.AndroidNetworkingStack;
import com.torvevex.networklib.stack.INetworkStack;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The type Network controller.
 */
public class NetworkController {

    /**
     * The constant NETWORK_STACK_CLASS.
     */
    public static final Class<? extends INetworkStack> NETWORK_STACK_CLASS = AndroidNetworkingStack.class;

    /**
     * Shared by every executor created afterwards; it stays null until setWebResponseHandler is
     * called.
     */
    private static Class<? extends BaseWebResponseHandler> mWebResponseHandlerClass;

    /**
     * Sets web response handler.
     *
     * @param webResponseHandlerClass the web response handler class
     */
    public static void setWebResponseHandler(Class<? extends BaseWebResponseHandler> webResponseHandlerClass) {
        mWebResponseHandlerClass = webResponseHandlerClass;
    }

    /**
     * Gets web response handler.
     *
     * @return the web response handler
     */
    public static Class<? extends BaseWebResponseHandler> getWebResponseHandler() {
        return mWebResponseHandlerClass;
    }

    /**
     * Init android networking.
     *
     * @param context      the context
     * @param isDebuggable the is debuggable
     */
    public static void initAndroidNetworking(Context context, boolean isDebuggable) {
        if (isDebuggable)
            Stetho.initializeWithDefaults(context);

        // The 5 second connect and read timeouts set here are overridden further down; only the 5
        // second write timeout is kept.
        OkHttpClient.Builder mClientBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS);

        // The builder is reassigned to the one this call returns, so every later setting goes to
        // that builder.
        mClientBuilder = Tls12SocketFactory
                .enableTls12OnPreLollipop(mClientBuilder);

        // The Stetho interceptor is added only in debuggable builds, matching the Stetho
        // initialization above.
        if (isDebuggable)
            mClientBuilder.addNetworkInterceptor(new StethoInterceptor());

        // Final limits after these two calls are 10 s to connect, 60 s to read and 5 s to write.
        mClientBuilder.readTimeout(1, TimeUnit.MINUTES);
        mClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = mClientBuilder.build();

        // From here on, every AndroidNetworking request uses this client and parses with Gson.
        AndroidNetworking.initialize(context, okHttpClient);
        AndroidNetworking.setParserFactory(new GsonParserFactory());

    }

}
