/*
 * Runs one web request described by a WebRequestBuilder, either blocking the caller (the getAs*
 * methods) or through a Task that is filled in later (the getAs*Async methods). The constructor
 * builds the network stack and the response handler by reflection, and the executor registers
 * itself as the stack's listener. Async calls first store the Task, and for objects the target
 * class, then start the stack; the stack calls back onResponse, which hides progress, may refresh
 * the token and retry, and otherwise converts the raw string through getResponse and publishes a
 * result or error. Sync calls pass getString's result straight through getResponse, which throws
 * ResponseParsingException on any failure.
 */
package com.torvevex.networklib.handler;

import android.os.Handler;
import android.util.Log;

import com.torvevex.networklib.NetworkController;
import com.torvevex.networklib.constants.NetworkError;
import com.torvevex.networklib.constants.ResponseStatus;
import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.exception.ResponseParsingException;
import com.torvevex.networklib.json.JSONFactory;
import com.torvevex.networklib.listener.IWebResponseListener;
import com.torvevex.networklib.listener.RefreshTokenResponseListener;
import com.torvevex.networklib.model.NetworkStackResponse;
import com.torvevex.networklib.stack.INetworkStack;
import com.torvevex.networklib.task.JSONArrayTask;
import com.torvevex.networklib.task.JSONObjectTask;
import com.torvevex.networklib.task.ObjectTask;
import com.torvevex.networklib.task.StringTask;
import com.torvevex.networklib.task.Task;
import com.torvevex.networklib.utils.NetworkUtils;
import com.google.gson.JsonParseException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class will be used to execute web request internally in library
 *
 */

public class WebRequestExecutor implements IWebRequestExecutor, IWebResponseListener {
    private final static String TAG = WebRequestExecutor.class.getSimpleName();
    private NetworkController mNetworkController;
    private WebRequestBuilder mWebRequestBuilder;
    private BaseWebResponseHandler mWebResponseHandler;
    private INetworkStack mNetworkStack;
    /**
     * Set by each async method before the request starts; its runtime type decides in
     * publishTaskResponse which class the raw string is converted to.
     */
    private Task mTask;
    /**
     * Only set by getAsObjectAsync(Class), and read only when mTask is an ObjectTask.
     */
    private Class mResponseClass;


    /**
     * A failure in either reflective step is only printed, and the matching field stays null.
     */
    public WebRequestExecutor(WebRequestBuilder webRequestBuilder) {
        mWebRequestBuilder = webRequestBuilder;
        mNetworkController = NetworkController.getInstance();

        newNetworkStackInstance();
        try {
            // newInstance needs a no-argument constructor on the handler class; each executor gets
            // its own handler, bound to this request's builder so dialog and progress flags follow
            // this request.
            mWebResponseHandler = (BaseWebResponseHandler)
                    mNetworkController.getWebResponseHandler().newInstance();
            mWebResponseHandler.setWebRequestBuilder(webRequestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stack class comes from the builder and must have a public constructor taking a
     * WebRequestBuilder, since getConstructor only finds public ones. It is rebuilt after a token
     * refresh so the new stack is built from the builder with the updated headers.
     */
    private void newNetworkStackInstance() {
        try {
            Constructor<?> constructor = mWebRequestBuilder.getNetworkStack()
                    .getConstructor(WebRequestBuilder.class);
            mNetworkStack = (INetworkStack) constructor.newInstance(mWebRequestBuilder);
            // Routes the stack's async results into onResponse below.
            mNetworkStack.setResponseListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute web request asynchronously
     */
    @Override
    public Task<JSONObject> getAsJsonObjectAsync() {
        // mTask must be assigned before the request starts, because onResponse reads it to choose
        // the conversion.
        mTask = new JSONObjectTask();
        getStringAsync();
        return mTask;
    }

    @Override
    public Task<JSONArray> getAsJsonArrayAsync() {
        mTask = new JSONArrayTask();
        getStringAsync();
        return mTask;
    }

    @Override
    public Task<BaseEntity> getAsObjectAsync() {
        // Defaults to BaseEntity as the target class.
        return getAsObjectAsync(BaseEntity.class);
    }

    @Override
    public <T> Task<T> getAsObjectAsync(Class<T> clazz) {
        mTask = new ObjectTask<T>();
        // Must be set before getStringAsync, since publishTaskResponse reads it when the response
        // arrives.
        mResponseClass = clazz;
        getStringAsync();
        return mTask;
    }

    /**
     * Execute web request synchronously
     */
    @Override
    public NetworkStackResponse<JSONObject> getAsJsonObject() throws ResponseParsingException {
        NetworkStackResponse<String> response = getString();
        return getResponse(response, JSONObject.class);
    }

    @Override
    public NetworkStackResponse<JSONArray> getAsJsonArray() throws ResponseParsingException {
        NetworkStackResponse<String> response = getString();
        return getResponse(response, JSONArray.class);
    }

    @Override
    public NetworkStackResponse<BaseEntity> getAsObject() throws ResponseParsingException {
        return getAsObject(BaseEntity.class);
    }

    @Override
    public <T> NetworkStackResponse<T> getAsObject(Class<T> clazz) throws ResponseParsingException {
        // Blocks the calling thread in getSync, then converts; any failure surfaces as
        // ResponseParsingException instead of a failed return value.
        NetworkStackResponse<String> response = getString();
        return getResponse(response, clazz);
    }


    @Override
    public Task<String> getAsStringAsync() {
        mTask = new StringTask<String>();
        getStringAsync();
        return mTask;
    }

    private void getStringAsync() {

        if (mWebRequestBuilder.isDebug()) {
            Log.d(TAG, mWebRequestBuilder.toString());
        }

        // With no network the stack is never called; a NO_NETWORK_ERROR response is posted to
        // onResponse after 250 ms on the calling thread's Looper, so the Task is already returned
        // to the caller before the error is published. new Handler() needs a Looper on this
        // thread.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            new Handler().postDelayed(() -> {
                NetworkStackResponse networkStackResponse = getNetworkErrorResponse();
                onResponse(ResponseStatus.SERVER_ERROR, networkStackResponse);
            }, 250);
        } else {
            // The progress UI is shown only on this path; onResponse hides it on every path,
            // including the no-network one.
            mWebResponseHandler.showProgressDialog();
            mNetworkStack.getAsync();
        }
    }

    /**
     * Execute web request synchronously
     */
    @Override
    public NetworkStackResponse<String> getAsString() throws ResponseParsingException {
        return getResponse(getString(), String.class);
    }

    public NetworkStackResponse<String> getString() {

        if (mWebRequestBuilder.isDebug()) {
            Log.d(TAG, mWebRequestBuilder.toString());
        }

        // The sync path shows no progress UI and returns a failed response rather than calling the
        // stack when offline.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            NetworkStackResponse<String> response = new NetworkStackResponse<>();
            response.setSuccess(false);
            response.setError(NetworkError.NO_NETWORK_ERROR);
            return response;
        }
        NetworkStackResponse<String> response = mNetworkStack.getSync();

        if (mWebRequestBuilder.isDebug()) {
            Log.d(TAG, "Response:" + response.toString());
        }
        return response;
    }

    @Override
    public void onResponse(ResponseStatus responseStatus, Object object) {

        if (mWebRequestBuilder.isDebug()) {
            if (object != null)
                Log.d(TAG, "Status:" + responseStatus.name() + "\nResponse:" + object.toString());
            else
                Log.d(TAG, "Status:" + responseStatus.name() + "\nResponse:" + null);
        }

        mWebResponseHandler.hideProgressDialog();
        // The stack delivers the raw body as a NetworkStackResponse of String; responseStatus
        // itself is only logged.
        NetworkStackResponse<String> networkStackResponse = (NetworkStackResponse<String>) object;

        // When a refresh is required, nothing is published here; handleTokenExpiry either retries
        // the whole request or publishes this response later.
        if (mNetworkController.isRefreshTokenSupported()) {
            if (mNetworkController.getRefreshTokenManager()
                    .isTokenRefreshRequired(networkStackResponse)) {
                handleTokenExpiry(networkStackResponse);
                return;
            }
        }

        publishTaskResponse(networkStackResponse);
    }

    private void publishTaskResponse(NetworkStackResponse<String> networkStackResponse) {
        // A null mTask is treated like a String request.
        if (mTask == null || mTask instanceof StringTask) {
            publishResponse(networkStackResponse, String.class);
        } else if (mTask instanceof ObjectTask) {
            publishResponse(networkStackResponse, mResponseClass);
        } else if (mTask instanceof JSONObjectTask) {
            publishResponse(networkStackResponse, JSONObject.class);
        } else if (mTask instanceof JSONArrayTask) {
            publishResponse(networkStackResponse, JSONArray.class);
        }
    }

    /**
     * On a successful refresh, the returned header entries are merged into the request headers
     * (putAll replaces existing values with the same key), the stack is rebuilt so it sees them,
     * and the request runs again, which shows progress again and can trigger another refresh.
     */
    private void handleTokenExpiry(final NetworkStackResponse<String> networkStackResponse) {
        mNetworkController.getRefreshTokenManager()
                .setRefreshTokenResponseListener(new RefreshTokenResponseListener() {
                    @Override
                    public void onResponse(boolean status, Map<String, Object> header) {
                        if (status) {
                            Map<String, Object> requestHeader = mWebRequestBuilder.getHeader();
                            if (requestHeader == null) {
                                requestHeader = new HashMap<>();
                            }
                            requestHeader.putAll(header);
                            mWebRequestBuilder.setHeader(requestHeader);
                            newNetworkStackInstance();
                            getStringAsync();
                        } else {
                            // A failed refresh publishes the original expired response through the
                            // normal conversion.
                            publishTaskResponse(networkStackResponse);
                        }
                    }
                }).refreshAsync(mWebRequestBuilder.getContext());
    }

    private void publishResponse(NetworkStackResponse<String> networkStackResponse, Class clazz) {
        try {
            // getResponse throws whenever the converted response is not successful, so failures
            // normally arrive through the catch below.
            NetworkStackResponse finalResponse = getResponse(
                    networkStackResponse, clazz);
            if (finalResponse.isSuccess()) {
                mTask.publishResult(finalResponse.getResult());
            } else {
                mTask.publishError(finalResponse);
            }
        } catch (ResponseParsingException e) {
            e.printStackTrace();
            // The exception carries the raw string response, with success false and the error code
            // set in getResponse, and that becomes the task's error.
            mTask.publishError(e.getNetworkStackResponse());
        }
    }

    private NetworkStackResponse getNetworkErrorResponse() {
        NetworkStackResponse response = new NetworkStackResponse<String>();
        response.setError(NetworkError.NO_NETWORK_ERROR);
        response.setSuccess(false);
        return response;
    }

    /**
     * Converts in stages: the handler's isSuccess may turn a transport success into HTTP_ERROR,
     * the body is parsed by clazz, optional handler hooks may reject it, and any failure is copied
     * back and thrown. For example, a body of "[1,2]" requested as JSONObject makes new JSONObject
     * throw, giving INVALID_JSON_ERROR and a thrown ResponseParsingException.
     */
    private <T> NetworkStackResponse<T> getResponse(NetworkStackResponse<String> response,
                                                    Class<T> clazz) throws ResponseParsingException {

        // Mutates the caller's response object rather than a copy.
        if (response.isSuccess()) {
            boolean success = mWebResponseHandler.isSuccess(response);
            response.setSuccess(success);

            if (!success) {
                response.setError(NetworkError.HTTP_ERROR);
            }
        }

        // Error, status and headers are copied so the typed response keeps the HTTP metadata; the
        // result is set only when parsing succeeds.
        NetworkStackResponse<T> networkStackResponse = new NetworkStackResponse<>();
        networkStackResponse.setError(response.getError());
        networkStackResponse.setSuccess(response.isSuccess());
        networkStackResponse.setStatus(response.getStatus());
        networkStackResponse.setHeaders(response.getHeaders());

        try {

            if (response.isSuccess()) {
                if (clazz == JSONObject.class) {
                    networkStackResponse.setResult((T) new JSONObject(response.getResult()));
                } else if (clazz == JSONArray.class) {
                    networkStackResponse.setResult((T) new JSONArray(response.getResult()));
                } else if (clazz != String.class) {
                    // Any class other than the three handled here is decoded through JSONFactory;
                    // Gson's JsonParseException is caught below.
                    networkStackResponse.setResult(JSONFactory.getInstance().fromJson(response.getResult(), clazz));
                } else {
                    // String requests pass the raw text through, so they cannot fail at this
                    // stage.
                    networkStackResponse.setResult((T) response.getResult());
                }
            }

        } catch (JSONException | JsonParseException e) {
            e.printStackTrace();
            networkStackResponse.setSuccess(false);
            networkStackResponse.setError(NetworkError.INVALID_JSON_ERROR);
        }

        // The type-specific hooks run only when the builder enables error handling and everything
        // so far has succeeded.
        if (mWebRequestBuilder.isHandleError() && networkStackResponse.isSuccess()) {

            boolean dataHandled;
            if (clazz == String.class) {
                dataHandled = mWebResponseHandler.handleStringResponse((String)
                        networkStackResponse.getResult());
            } else if (clazz == JSONObject.class) {
                dataHandled = mWebResponseHandler.handleJSONObjectResponse((JSONObject)
                        networkStackResponse.getResult());
            } else if (clazz == JSONArray.class) {
                dataHandled = mWebResponseHandler.handleJSONArrayResponse((JSONArray)
                        networkStackResponse.getResult());
            } else {
                dataHandled = mWebResponseHandler.handleObjectResponse(networkStackResponse
                        .getResult());
            }

            // A hook returning false marks the response failed with RESPONSE_HANDLING_ERROR, even
            // though the body parsed.
            if (!dataHandled) {
                networkStackResponse.setSuccess(false);
                networkStackResponse.setError(NetworkError.RESPONSE_HANDLING_ERROR);
            }

        }


        // The failure is written back onto the raw string response because handleError and the
        // exception both receive that object, whose result still holds the unparsed body.
        if (!networkStackResponse.isSuccess()) {

            response.setSuccess(networkStackResponse.isSuccess());
            response.setError(networkStackResponse.getError());
            if (mWebRequestBuilder.isHandleError()) {
                mWebResponseHandler.handleError(response);
            }
            throw new ResponseParsingException(response);
        }
        return networkStackResponse;
    }

}
