/*
 * Stand-in for Fast Android Networking (not served by any registry here): the callback of
 * ANRequest.getAsOkHttpResponseAndString, called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseAndStringRequestListener {

    void onResponse(Response okHttpResponse, String response);

    void onError(ANError anError);
}
