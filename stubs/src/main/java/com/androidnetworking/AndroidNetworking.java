/*
 * Stand-in for Fast Android Networking (not served by any registry here), written from the
 * library's calls: it keeps the client and parser factory and starts the request builders.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.gsonparserfactory.GsonParserFactory;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient sClient;
    private static GsonParserFactory sParserFactory;

    /**
     * Every request built afterwards goes through this client.
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        sClient = okHttpClient;
    }

    /**
     * The factory turns the caller's header, query and body values into text.
     */
    public static void setParserFactory(GsonParserFactory parserFactory) {
        sParserFactory = parserFactory;
    }

    public static OkHttpClient getClient() {
        return sClient;
    }

    public static GsonParserFactory getParserFactory() {
        return sParserFactory;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder("POST", url);
    }

    public static ANRequest.PostRequestBuilder put(String url) {
        return new ANRequest.PostRequestBuilder("PUT", url);
    }

    public static ANRequest.PostRequestBuilder delete(String url) {
        return new ANRequest.PostRequestBuilder("DELETE", url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
