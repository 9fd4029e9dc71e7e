/*
 * Stand-in for Fast Android Networking (not served by any registry here): the result of
 * ANRequest.executeForOkHttpResponse.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public class ANResponse {

    private Response mOkHttpResponse;
    private ANError mError;

    ANResponse(Response okHttpResponse) {
        mOkHttpResponse = okHttpResponse;
    }

    ANResponse(ANError error) {
        mError = error;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    /**
     * The successful reply, with its body still unread.
     */
    public Response getOkHttpResponse() {
        return mOkHttpResponse;
    }

    public ANError getError() {
        return mError;
    }
}
