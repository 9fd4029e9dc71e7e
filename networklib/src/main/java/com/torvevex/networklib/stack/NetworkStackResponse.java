/*
 * Carries the raw outcome of one request on a network stack. It is a plain mutable holder: a stack
 * fills it through the setters, none of which checks its input, so any field left unset keeps
 * false, 0 or null. The tests here receive it as the listener's entity on HTTP_ERROR and in
 * AppHandler's handleResponse(NetworkStackResponse).
 */
package com.torvevex.networklib.stack;

import com.torvevex.networklib.exception.NetworkError;

import java.util.List;
import java.util.Map;

/**
 * Raw result of a request on a network stack: HTTP status, body, headers and, on failure, the
 * kind of error
 */
public class NetworkStackResponse {

    private boolean mSuccess;
    /**
     * HTTP status code; stays 0 until set.
     */
    private int mStatus;
    private String mResult;
    /**
     * Each header name maps to a list because a header may come back more than once.
     */
    private Map<String, List<String>> mHeaders;
    /**
     * Kind of failure: the tests expect HTTP_ERROR for a 500 reply, CONNECTION_ERROR when the
     * server is down, NO_NETWORK_ERROR offline and INVALID_JSON_ERROR for a body that is not JSON.
     */
    private NetworkError mError;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        mHeaders = headers;
    }

    public NetworkError getError() {
        return mError;
    }

    public void setError(NetworkError error) {
        mError = error;
    }

    @Override
    public String toString() {
        return "NetworkStackResponse{" +
                "success=" + mSuccess +
                ", status=" + mStatus +
                ", result='" + mResult + '\'' +
                ", headers=" + mHeaders +
                ", error=" + mError +
                '}';
    }
}
