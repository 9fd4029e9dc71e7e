/*
 * Stand-in for Fast Android Networking (not served by any registry here): a failed request,
 * either a reply that is not successful or no reply at all.
 */
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError {

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_ERROR = "responseError";

    private int mErrorCode;
    private String mErrorBody;
    private String mErrorDetail;
    private Response mResponse;

    /**
     * The server replied with an unsuccessful status; its body has already been read.
     */
    public ANError(Response response, String errorBody) {
        mErrorCode = response.code();
        mErrorBody = errorBody;
        mErrorDetail = RESPONSE_ERROR;
        mResponse = response;
    }

    /**
     * No reply: the connection failed or timed out. The code stays 0.
     */
    public ANError() {
        mErrorDetail = CONNECTION_ERROR;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }

    public String getErrorDetail() {
        return mErrorDetail;
    }

    public Response getResponse() {
        return mResponse;
    }
}
