/*
 * Turns a WebRequestBuilder into an Android Networking request and the outcome into a
 * NetworkStackResponse. getANRRequest picks the request builder by method: GET sends params as
 * query parameters, MULTI_PART uploads params and a file, and every other method goes through the
 * POST/PUT/DELETE builder with one body. Asynchronous calls report through this object's
 * callbacks, which forward to the builder's current response listener (WebRequestExecutor installs
 * itself there). Synchronous calls return the converted response directly. Success and error
 * results share one shape: a success flag, status code, result text, headers and, on failure, a
 * NetworkError.
 */
package com.torvevex.networklib.stack;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;
import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.listener.IWebResponseListener;

import java.io.IOException;

import okhttp3.Response;

/**
 * Implementation of the INetworkStack with Android Networking Library
 * Builds requests from the WebRequestBuilder and runs them synchronously or asynchronously.
 */
public class AndroidNetworkingStack implements INetworkStack, OkHttpResponseAndStringRequestListener {

    /**
     * Settings are read from this builder each time a request is built, so changes made before
     * getAsync or getSync take effect.
     */
    private WebRequestBuilder mWebRequestBuilder;

    public AndroidNetworkingStack(final WebRequestBuilder fields) {
        mWebRequestBuilder = fields;
    }

    @Override
    public void getAsync() {
        ANRequest anRequest = getANRRequest();
        // This stack is passed as the listener, so the result arrives in onResponse or onError
        // below.
        anRequest.getAsOkHttpResponseAndString(this);
    }

    @Override
    public NetworkStackResponse getSync() {
        ANRequest anRequest = getANRRequest();
        // Blocks the calling thread. The body is not read by the library here, so the one-argument
        // getSuccessResponse reads it from the OkHttp response.
        ANResponse response = anRequest.executeForOkHttpResponse();
        NetworkStackResponse nResponse;
        if (response.isSuccess()) {
            nResponse = getSuccessResponse(response.getOkHttpResponse());
        } else {
            nResponse = getErrorResponse(response.getError());
        }
        return nResponse;
    }

    /**
     *
     * @return ANRequest based on the WebRequestBuilder
     */
    private ANRequest getANRRequest() {
        ANRequest anRequest;
        // Anything other than GET and MULTI_PART falls to the post builder, which then chooses
        // between PUT, DELETE and POST.
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.GET) {
            anRequest = getGetANRRequest();
        } else if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.MULTI_PART) {
            anRequest = getMultiPartANRRequest();
        } else {
            anRequest = getPostANRRequest();
        }
        return anRequest;
    }

    /**
     * Creates ANRequest with POST, DELETE and PUT options for the post formated and json format data
     * @return
     */
    private ANRequest getPostANRRequest() {
        ANRequest.PostRequestBuilder postRequestBuilder;
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.PUT) {
            postRequestBuilder = AndroidNetworking.put(mWebRequestBuilder.getUrl());
        } else if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.DELETE) {
            postRequestBuilder = AndroidNetworking.delete(mWebRequestBuilder.getUrl());
        } else {
            postRequestBuilder = AndroidNetworking.post(mWebRequestBuilder.getUrl());
        }

        postRequestBuilder.addHeaders(mWebRequestBuilder.getHeader());

        // Only one body kind is attached, in this priority: a JSON object, then non-empty form
        // params, then a raw string. An empty params map is skipped, so a string body can still be
        // used; if none is set, the request has no body.
        if (mWebRequestBuilder.getRequestJSON() != null) {
            postRequestBuilder.addJSONObjectBody(mWebRequestBuilder.getRequestJSON());
        } else if (mWebRequestBuilder.getRequestParams() != null && !mWebRequestBuilder.getRequestParams().isEmpty()) {
            postRequestBuilder.addBodyParameter(mWebRequestBuilder.getRequestParams());
        } else if (mWebRequestBuilder.getRequestBody() != null){
            postRequestBuilder.addStringBody(mWebRequestBuilder.getRequestBody());
        }
        // A Content-Type header also sets the body's content type, using the header value's
        // toString.
        if (mWebRequestBuilder.getHeader() != null && mWebRequestBuilder.getHeader().containsKey("Content-Type")) {
            postRequestBuilder.setContentType(mWebRequestBuilder.getHeader().get("Content-Type").toString());
        }

        return postRequestBuilder
                .setTag(this)
                .build();
    }

    public ANRequest getMultiPartANRRequest() {
        ANRequest.MultiPartBuilder multiPartRequestBuilder
                = AndroidNetworking.upload(mWebRequestBuilder.getUrl()).addHeaders(mWebRequestBuilder.getHeader());
        if (mWebRequestBuilder.getRequestParams() != null) {
            multiPartRequestBuilder.addMultipartParameter(mWebRequestBuilder.getRequestParams());
        }
        if (mWebRequestBuilder.getMultipartFile() != null) {
            multiPartRequestBuilder.addMultipartFile(mWebRequestBuilder.getMultipartFile());
        }

        if (mWebRequestBuilder.getHeader() != null && mWebRequestBuilder.getHeader().containsKey("Content-Type")) {
            multiPartRequestBuilder.setContentType(mWebRequestBuilder.getHeader().get("Content-Type").toString());
        }
        return multiPartRequestBuilder
                .setTag(this)
                .build();
    }

    /**
     * Creates GET request with the request params as query parameters
     * @return ANRequest
     */
    private ANRequest getGetANRRequest() {
        ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get(mWebRequestBuilder.getUrl()).addHeaders(mWebRequestBuilder.getHeader());
        // Null params leave the URL bare; otherwise each entry is appended as a query parameter,
        // e.g. {q=x} adds q=x to the URL.
        if (mWebRequestBuilder.getRequestParams() != null) {
            getRequestBuilder.addQueryParameter(mWebRequestBuilder.getRequestParams());
        }
        return getRequestBuilder.setTag(this).build();
    }

    /********** Callback of network stack client*****/

    /**
     * Receives the success response and handles the response
     * Sends success network response to response listener methods
     *
     * @param okHttpResponse
     * @param response
     */
    @Override
    public void onResponse(Response okHttpResponse, String response) {
        // Without a response listener the success result is dropped. onError reads the listener
        // without this check, so asynchronous requests expect one to be set.
        if (mWebRequestBuilder.getResponseListener() != null) {
            // The library has already read the body into this string, so the two-argument variant
            // stores that text instead of reading the stream again.
            NetworkStackResponse nResponse = getSuccessResponse(okHttpResponse, response);
            mWebRequestBuilder.getResponseListener().onResponse(IWebResponseListener.ResponseStatus.SUCCESS, nResponse);
        }
    }

    /**
     * Received network failure response and handles the response.
     * Send error output to common network response handler.
     *
     * @param anError
     */
    @Override
    public void onError(ANError anError) {
        NetworkStackResponse nResponse = getErrorResponse(anError);
        mWebRequestBuilder.getResponseListener().onResponse(IWebResponseListener.ResponseStatus.HTTP_ERROR, nResponse);
    }

    /*********End Callbacks of network stack client**********/


    /**************Util methods for parse the response*****************/


    /**
     * Receives the successful response from stack and creates network stack response
     * @param response
     *
     * @return success stack response
     */
    private NetworkStackResponse getSuccessResponse(Response response) {
        NetworkStackResponse nResponse = new NetworkStackResponse();
        nResponse.setSuccess(true);
        nResponse.setStatus(response.code());
        try {
            // Reads the whole body as UTF-8. On IOException the result is left unset and the
            // response fails with CONNECTION_ERROR.
            nResponse.setResult(response.body().source().readUtf8());
        } catch (IOException e) {
            e.printStackTrace();
            nResponse.setSuccess(false);
            nResponse.setError(NetworkError.CONNECTION_ERROR);
        }
        // Headers are copied even when reading the body failed, so a CONNECTION_ERROR result still
        // carries them.
        nResponse.setHeaders(response.headers().toMultimap());
        return nResponse;
    }

    private NetworkStackResponse getSuccessResponse(Response response, String parsed) {
        NetworkStackResponse nResponse = new NetworkStackResponse();
        nResponse.setSuccess(true);
        nResponse.setStatus(response.code());
        nResponse.setResult(parsed);
        nResponse.setHeaders(response.headers().toMultimap());
        return nResponse;
    }


    private NetworkStackResponse getErrorResponse(ANError anError) {
        NetworkStackResponse nResponse = new NetworkStackResponse();
        nResponse.setSuccess(false);
        // A non-zero code means the server answered with an HTTP error status, so its code and
        // body are kept as HTTP_ERROR. Zero means no HTTP status was received; the status stays
        // unset and the library's error detail text becomes both the result and the key for the
        // NetworkError.
        if (anError.getErrorCode() != 0) {
            nResponse.setStatus(anError.getErrorCode());
            nResponse.setResult(anError.getErrorBody());
            nResponse.setError(NetworkError.HTTP_ERROR);
        } else {
            nResponse.setResult(anError.getErrorDetail());
            // Only "connectionError" and "parseError" are matched; any other detail becomes
            // UNKNOWN_ERROR. A null detail would make this String switch throw
            // NullPointerException.
            switch (anError.getErrorDetail()) {
                case "connectionError":
                    nResponse.setError(NetworkError.CONNECTION_ERROR);
                    break;
                case "parseError":
                    nResponse.setError(NetworkError.INVALID_JSON_ERROR);
                    break;
                default:
                    nResponse.setError(NetworkError.UNKNOWN_ERROR);
            }
        }
        // Headers are set only when the library kept a response object; otherwise they stay unset.
        if (anError.getResponse() != null) {
            nResponse.setHeaders(anError.getResponse().headers().toMultimap());
        }

        return nResponse;
    }
}
