/*
 * Builds an Android Networking request from the settings in a WebRequestBuilder and runs it either
 * blocking (getSync) or in the background (getAsync), turning each outcome into a
 * NetworkStackResponse of String. Both paths share one construction step: getANRRequest picks a
 * GET, multipart or body-carrying builder by request method, and each builder tags the request
 * with this instance. Successful results carry the HTTP code, body text and headers, while
 * failures go through a single error mapper that separates HTTP errors from connection, parse and
 * other errors. Asynchronous results reach the caller only through the listener given to
 * setResponseListener, so it has to be set before getAsync; the class itself is the callback the
 * library invokes.
 */
package com.torvevex.networklib.stack;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;
import com.torvevex.networklib.constants.NetworkError;
import com.torvevex.networklib.constants.ResponseStatus;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.listener.IWebResponseListener;
import com.torvevex.networklib.model.NetworkStackResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Received the input request parameters (GET,POST,PUT,DELETE and MULTI_PART) and
 * perform all the request through the Android Networking Library. Return the response
 * to caller via Callbacks(for Asynchronous) and NetworkStackResponse(Synchronous)
 */
public class AndroidNetworkingStack implements INetworkStack, OkHttpResponseAndStringRequestListener {

    /**
     * Read again on every build; each builder passes its header map to getMapParam, so the header
     * map is expected to be non-null.
     */
    private WebRequestBuilder mWebRequestBuilder;
    /**
     * Null until setResponseListener is called; while null, onResponse and onError drop the result
     * without notifying anyone.
     */
    private IWebResponseListener mResponseListener;

    public AndroidNetworkingStack(WebRequestBuilder httpServiceRequest) {
        mWebRequestBuilder = httpServiceRequest;
    }

    @Override
    public void setResponseListener(IWebResponseListener responseListener) {
        mResponseListener = responseListener;
    }


    @Override
    public void getAsync() {
        ANRequest anRequest = getANRRequest();
        // This instance is passed as the listener, so the library later calls onResponse or
        // onError below with the outcome.
        anRequest.getAsOkHttpResponseAndString(this);
    }

    @Override
    public NetworkStackResponse<String> getSync() {
        ANRequest anRequest = getANRRequest();
        // Runs the request on the calling thread and returns only once a response or error is
        // available.
        ANResponse anResponse = anRequest.executeForOkHttpResponse();
        NetworkStackResponse<String> nResponse;
        if (anResponse.isSuccess()) {
            // The raw OkHttp response is passed, so the body is read here, unlike the async path
            // where the library hands over the body text.
            nResponse = getSuccessResponse(anResponse.getOkHttpResponse());
        } else {
            nResponse = getErrorResponse(anResponse.getError());
        }
        return nResponse;
    }

    private ANRequest getANRRequest() {
        ANRequest anRequest;
        // GET and MULTI_PART have their own builders; every other method, including PUT and
        // DELETE, goes to getPostANRRequest, which checks the verb again.
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.GET) {
            anRequest = getGetANRRequest();
        } else if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.MULTI_PART) {
            anRequest = getMultiPartANRRequest();
        } else {
            anRequest = getPostANRRequest();
        }
        return anRequest;
    }

    private ANRequest getPostANRRequest() {
        ANRequest.PostRequestBuilder builder;
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.PUT) {
            builder = AndroidNetworking.put(mWebRequestBuilder.getUrl());
        } else if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.DELETE) {
            builder = AndroidNetworking.delete(mWebRequestBuilder.getUrl());
        } else {
            // Any method that reaches here and is neither PUT nor DELETE is sent as POST.
            builder = AndroidNetworking.post(mWebRequestBuilder.getUrl());
        }
        builder.addHeaders(getMapParam(mWebRequestBuilder.getHeader()));
        // Only one body kind is sent, in order JSON, then non-empty form parameters, then raw
        // string; with both JSON and params set, the params are ignored, and with none set no body
        // is added.
        if (mWebRequestBuilder.getRequestJSON() != null) {
            builder.addJSONObjectBody(mWebRequestBuilder.getRequestJSON());
        } else if (mWebRequestBuilder.getRequestParams() != null && !mWebRequestBuilder.getRequestParams().isEmpty()) {
            builder.addBodyParameter(getMapParam(mWebRequestBuilder.getRequestParams()));
        } else if (mWebRequestBuilder.getRequestBody() != null) {
            builder.addStringBody(mWebRequestBuilder.getRequestBody());
        }
        // Custom Content-Type
        if (mWebRequestBuilder.getHeader() != null && mWebRequestBuilder.getHeader().containsKey("Content-Type")) {
            // An explicit Content-Type header replaces the type the chosen body method would
            // imply; the header value is converted with toString.
            builder.setContentType(mWebRequestBuilder.getHeader().get("Content-Type").toString());
        }
        // Tagging with this ties the built request to this stack instance.
        return builder.setTag(this).build();
    }

    public ANRequest getMultiPartANRRequest() {
        // Headers are added as strings; parameters and files are each optional and may both go
        // into the same upload.
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(mWebRequestBuilder.getUrl()).addHeaders(getMapParam(mWebRequestBuilder.getHeader()));
        if (mWebRequestBuilder.getRequestParams() != null) {
            builder.addMultipartParameter(getMapParam(mWebRequestBuilder.getRequestParams()));
        }
        if (mWebRequestBuilder.getMultipartFile() != null) {
            builder.addMultipartFile(mWebRequestBuilder.getMultipartFile());
        }
        // Custom Content-Type
        if (mWebRequestBuilder.getHeader() != null && mWebRequestBuilder.getHeader().containsKey("Content-Type")) {
            builder.setContentType(mWebRequestBuilder.getHeader().get("Content-Type").toString());
        }
        return builder.setTag(this).build();
    }

    private ANRequest getGetANRRequest() {
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(mWebRequestBuilder.getUrl());
        builder.addHeaders(getMapParam(mWebRequestBuilder.getHeader()));
        if (mWebRequestBuilder.getRequestParams() != null) {
            // For GET the parameters become query parameters; the JSON and string body settings
            // are not used.
            builder.addQueryParameter(getMapParam(mWebRequestBuilder.getRequestParams()));
        }
        return builder.setTag(this).build();
    }


    @Override
    public void onResponse(Response okHttpResponse, String response) {
        if (mResponseListener != null) {
            // The library has already read the body into response, so the two-argument overload is
            // used and the stream is not read again.
            NetworkStackResponse nResponse = getSuccessResponse(okHttpResponse, response);
            mResponseListener.onResponse(ResponseStatus.SUCCESS, nResponse);
        }
    }

    @Override
    public void onError(ANError anError) {
        if (mResponseListener != null) {
            NetworkStackResponse nResponse = getErrorResponse(anError);
            // Every failure, including connection and parse errors, reaches the listener as
            // HTTP_ERROR; the error kind inside nResponse tells them apart.
            mResponseListener.onResponse(ResponseStatus.HTTP_ERROR, nResponse);
        }
    }

    /**
     * Prepare the Response in standard format for success response, returned to
     * caller (synchronous case)
     *
     * @param response ANR OKHttpResponse
     * @return response for caller
     */
    private NetworkStackResponse<String> getSuccessResponse(Response response) {
        NetworkStackResponse<String> nResponse = new NetworkStackResponse<>();
        nResponse.setSuccess(true);
        nResponse.setStatus(response.code());
        try {
            // The body is read as UTF-8. If reading fails, the response fails with
            // CONNECTION_ERROR and a null result, and status and headers are still set.
            nResponse.setResult(response.body().source().readUtf8());
        } catch (IOException e) {
            e.printStackTrace();
            nResponse.setSuccess(false);
            nResponse.setError(NetworkError.CONNECTION_ERROR);
        }
        // Headers are copied after the body read, so they are present even when reading the body
        // failed.
        nResponse.setHeaders(response.headers().toMultimap());
        return nResponse;
    }

    /**
     * Prepare the Response in standard format for success response(Parsed response), Can be sent to
     * caller via Listener(asynchronous case)
     *
     * @param response ANR OKHttpResponse
     * @param parsed   Parsed String response
     * @return response for caller
     */
    private NetworkStackResponse<String> getSuccessResponse(Response response, String parsed) {
        NetworkStackResponse<String> nResponse = new NetworkStackResponse<>();
        nResponse.setSuccess(true);
        nResponse.setStatus(response.code());
        nResponse.setResult(parsed);
        // Unlike the synchronous overload, nothing is read here, so this path cannot turn into a
        // CONNECTION_ERROR.
        nResponse.setHeaders(response.headers().toMultimap());
        return nResponse;
    }

    /**
     * Prepare the Response in standard format for error response, Can be sent to
     * caller via Listener(asynchronous case) or returned directly(synchronous case)
     *
     * @param anError ANR error
     * @return response for caller
     */
    private NetworkStackResponse<String> getErrorResponse(ANError anError) {
        NetworkStackResponse<String> nResponse = new NetworkStackResponse<>();
        nResponse.setSuccess(false);
        // Http Error, API call valid but API return error
        if (anError.getErrorCode() != 0) {
            // A non-zero code is stored as the status, e.g. an error code of 404 gives status 404
            // with the server's error body as the result.
            nResponse.setStatus(anError.getErrorCode());
            nResponse.setResult(anError.getErrorBody());
            nResponse.setError(NetworkError.HTTP_ERROR);
        } else {
            // With a zero code no status is set; the result is the error's text and the
            // error-detail string selects the error kind.
            nResponse.setResult(anError.toString());
            switch (anError.getErrorDetail()) {
                // For Connection Error
                case "connectionError":
                    nResponse.setError(NetworkError.CONNECTION_ERROR);
                    break;
                // For JSON Error
                case "parseError":
                    nResponse.setError(NetworkError.INVALID_JSON_ERROR);
                    break;
                default:
                    // Any detail other than the two handled strings is reported as UNKNOWN_ERROR.
                    nResponse.setError(NetworkError.UNKNOWN_ERROR);
                    break;
            }
        }
        // Headers are copied only when the error carries a response, so errors without one leave
        // the headers unset.
        if (anError.getResponse() != null) {
            nResponse.setHeaders(anError.getResponse().headers().toMultimap());
        }
        return nResponse;
    }

    /**
     * Convert into <String,String> form
     *
     * @param params key value pair
     * @return converted parameter
     */
    private Map<String, String> getMapParam(Map<String, Object> params) {
        // Each value becomes text through toString, e.g. {"page": 2} becomes {"page": "2"}; the
        // map and every value in it must be non-null.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> pair : params.entrySet()) {
            map.put(pair.getKey(), pair.getValue().toString());
        }
        return map;
    }

}
