/*
 * Runs one request described by a WebRequestBuilder, either blocking and returning a
 * NetworkStackResponse, or asynchronously through a Task. Both paths fetch the body as a string
 * from the network stack. getResponse then turns that string into a JSONObject, a JSONArray, a
 * Gson-parsed object or a plain String, and passes it through the registered
 * BaseWebResponseHandler. Each async getter stores its Task (and, for objects, the target class)
 * before starting the request. onResponse then picks the conversion from the runtime kind of
 * mTask, so only the most recent task receives the result.
 */
package com.torvevex.networklib.handler;

import android.os.Handler;

import com.torvevex.networklib.NetworkController;
import com.torvevex.networklib.constants.NetworkError;
import com.torvevex.networklib.constants.ResponseStatus;
import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.json.JSONFactory;
import com.torvevex.networklib.listener.IWebResponseListener;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Web request executor.
 */
public class WebRequestExecutor implements IWebRequestExecutor, IWebResponseListener {

    /**
     * Supplies the context, the network stack class and the flags for error dialogs, progress and
     * error handling.
     */
    private WebRequestBuilder mWebRequestBuilder;
    private INetworkStack mNetworkStack;
    private BaseWebResponseHandler mWebResponseHandler;
    /**
     * Replaced by each async getter; a null task is treated as a String request by onResponse.
     */
    private Task mTask;
    private Class mResponseClass;

    /**
     * Instantiates a new Web request executor.
     *
     * @param builder the builder
     */
    public WebRequestExecutor(WebRequestBuilder builder) {
        this.mWebRequestBuilder = builder;

        try {
            // The stack class needs a public constructor taking WebRequestBuilder. Registering
            // this executor as listener is what routes async results into onResponse.
            Constructor<?> ctor = builder.getNetworkStack().getConstructor(WebRequestBuilder.class);
            this.mNetworkStack = (INetworkStack) ctor.newInstance(builder);
            this.mNetworkStack.setResponseListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A fresh handler is created per executor, which needs a public no-argument
            // constructor. It receives the builder so its dialogs use this request's context and
            // flags.
            this.mWebResponseHandler = NetworkController.getWebResponseHandler().newInstance();
            this.mWebResponseHandler.setWebRequestBuilder(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Task<JSONObject> getAsJsonObjectAsync() {
        // The task is stored before the request starts, and it is returned at once; its result is
        // published later from onResponse.
        mTask = new JSONObjectTask<JSONObject>();
        getStringAsync();
        return mTask;
    }

    @Override
    public Task<JSONArray> getAsJsonArrayAsync() {
        mTask = new JSONArrayTask<JSONArray>();
        getStringAsync();
        return mTask;
    }

    @Override
    public Task<BaseEntity> getAsObjectAsync() {
        return getAsObjectAsync(BaseEntity.class);
    }

    @Override
    public <T> Task<T> getAsObjectAsync(Class<T> responseType) {
        mTask = new ObjectTask<T>();
        // Set before the request starts so onResponse knows which class to parse into.
        mResponseClass = responseType;
        getStringAsync();
        return mTask;
    }

    @Override
    public NetworkStackResponse<JSONObject> getAsJsonObject() {
        // getAsString already runs getResponse with String.class, so handler callbacks fire once
        // for the string and again here for the JSON type. If handleStringResponse returned false,
        // this second pass sees a failure and calls handleError.
        NetworkStackResponse<String> stringResponse = getAsString();
        return getResponse(stringResponse, JSONObject.class);
    }

    @Override
    public NetworkStackResponse<JSONArray> getAsJsonArray() {
        NetworkStackResponse<String> stringResponse = getAsString();
        return getResponse(stringResponse, JSONArray.class);
    }

    @Override
    public NetworkStackResponse<BaseEntity> getAsObject() {
        return getAsObject(BaseEntity.class);
    }

    @Override
    public <T> NetworkStackResponse<T> getAsObject(Class<T> responseType) {
        NetworkStackResponse<String> stringResponse = getAsString();
        return getResponse(stringResponse, responseType);
    }

    @Override
    public Task<String> getAsStringAsync() {
        mTask = new StringTask<String>();
        getStringAsync();
        return mTask;
    }

    /**
     * Gets as string async.
     */
    private void getStringAsync() {
        // When offline, no progress is shown and no request is sent. The failure is posted to
        // onResponse after 250 ms, so it arrives after the getter has returned its Task.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            new Handler().postDelayed(() -> {
                NetworkStackResponse networkStackResponse = getNetworkErrorResponse();
                // onResponse never reads the status argument; the failure travels as
                // NO_NETWORK_ERROR inside the response.
                onResponse(ResponseStatus.SERVER_ERROR, networkStackResponse);
            }, 250);
        } else {
            // Shows progress.
            mWebResponseHandler.showProgressDialog();
            // Executes request.
            mNetworkStack.getAsync();
        }
    }

    @Override
    public NetworkStackResponse<String> getAsString() {

        // The blocking offline failure is returned directly, without getResponse, so no handler
        // callback runs.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            NetworkStackResponse<String> networkResponse = new NetworkStackResponse<>();
            networkResponse.setSuccess(false);
            networkResponse.setError(NetworkError.NO_NETWORK_ERROR);
            return networkResponse;
        }

        // Executes request.
        NetworkStackResponse<String> networkResponse = mNetworkStack.getSync();
        // Overrides result to object result.
        networkResponse = getResponse(networkResponse, String.class);
        // Returns network response.
        return networkResponse;
    }

    /**
     * Called by the network stack, and by the offline path above. The dialog is hidden first, so
     * it closes on both success and failure.
     */
    @Override
    public void onResponse(ResponseStatus responseStatus, Object response) {

        // Removes dialog.
        mWebResponseHandler.hideProgressDialog();

        NetworkStackResponse<String> networkResponse =
                (NetworkStackResponse<String>) response;

        // For String tasks the stack response is published without getResponse, so
        // handleStringResponse and handleError are not invoked on that path.
        if (mTask == null || mTask instanceof StringTask) {
            publishResponse(networkResponse, String.class);
        } else if (mTask instanceof ObjectTask) {
            publishResponse(networkResponse, mResponseClass);
        } else if (mTask instanceof JSONObjectTask) {
            publishResponse(networkResponse, JSONObject.class);
        } else if (mTask instanceof JSONArrayTask) {
            publishResponse(networkResponse, JSONArray.class);
        }
    }

    /**
     * Publish network response.
     *
     * @param networkResponse the network response
     * @param responseType    the response type
     */
    private void publishResponse(NetworkStackResponse<String> networkResponse, Class responseType) {

        // Non-String types go through getResponse, which may flip a successful stack response to
        // failure. For example, invalid JSON becomes INVALID_JSON_ERROR, and a hook returning
        // false becomes RESPONSE_HANDLING_ERROR.
        NetworkStackResponse modifiedResponse = networkResponse;
        // Gets object response.
        if (responseType != String.class) {
            modifiedResponse = getResponse(networkResponse, responseType);
        }

        // Publishes response.
        if (modifiedResponse.isSuccess()) {
            // Only the converted result reaches the task; status and headers are not passed to
            // publishResult.
            mTask.publishResult(modifiedResponse.getResult());
        } else {
            // The error published is the converted response, so a JSON parse failure carries
            // INVALID_JSON_ERROR.
            mTask.publishError(modifiedResponse);
        }
    }

    /**
     * Gets network error response.
     *
     * @return the network error response
     */
    private NetworkStackResponse getNetworkErrorResponse() {
        // Built the same way as the blocking offline response in getAsString.
        NetworkStackResponse networkStackResponse = new NetworkStackResponse();
        networkStackResponse.setError(NetworkError.NO_NETWORK_ERROR);
        networkStackResponse.setSuccess(false);
        return networkStackResponse;
    }

    /**
     * Gets response.
     *
     * @param <T>             the type parameter
     * @param networkResponse the network response
     * @param responseType    the response type
     * @return the response
     */
    private <T> NetworkStackResponse<T> getResponse(NetworkStackResponse<String> networkResponse, Class<T> responseType) {

        // Status, headers, error and success are copied. A String result is copied as it is.
        NetworkStackResponse<T> modifiedNetworkResponse = new NetworkStackResponse<>();
        // Metadata is copied before conversion, so a failed stack response keeps its own error,
        // status and headers.
        modifiedNetworkResponse.setError(networkResponse.getError());
        modifiedNetworkResponse.setSuccess(networkResponse.isSuccess());
        modifiedNetworkResponse.setStatus(networkResponse.getStatus());
        modifiedNetworkResponse.setHeaders(networkResponse.getHeaders());

        // Conversion runs only on success; when the stack failed, the result stays unset.
        try {
            // Converts string into json object or object.
            if (networkResponse.isSuccess()) {
                if (responseType == JSONObject.class) {
                    modifiedNetworkResponse.setResult((T) new JSONObject(networkResponse.getResult()));
                } else if (responseType == JSONArray.class) {
                    modifiedNetworkResponse.setResult((T) new JSONArray(networkResponse.getResult()));
                } else if (responseType != String.class) {
                    // Any other class, BaseEntity by default, is parsed by JSONFactory; its parse
                    // errors surface as JsonParseException.
                    modifiedNetworkResponse.setResult(JSONFactory.getInstance().fromJson(networkResponse.getResult(), responseType));
                } else {
                    modifiedNetworkResponse.setResult((T) networkResponse.getResult());
                }
            }
        } catch (JSONException | JsonParseException ex) {
            ex.printStackTrace();
            // A parse failure turns the response into a failure, while the copied status and
            // headers remain.
            modifiedNetworkResponse.setSuccess(false);
            modifiedNetworkResponse.setError(NetworkError.INVALID_JSON_ERROR);
        }
        // Handles error & processes response further.
        if (mWebRequestBuilder.isHandleError()) {
            // Handler callbacks run only when the builder enables error handling; the default
            // hooks all return true.
            if (modifiedNetworkResponse.isSuccess()) {
                boolean status;
                if (responseType == String.class) {
                    status = mWebResponseHandler.handleStringResponse((String) modifiedNetworkResponse.getResult());
                } else if (responseType == JSONObject.class) {
                    status = mWebResponseHandler.handleJSONObjectResponse((JSONObject) modifiedNetworkResponse.getResult());
                } else if (responseType == JSONArray.class) {
                    status = mWebResponseHandler.handleJSONArrayResponse((JSONArray) modifiedNetworkResponse.getResult());
                } else {
                    status = mWebResponseHandler.handleObjectResponse(modifiedNetworkResponse.getResult());
                }

                // A hook returning false makes the request fail with RESPONSE_HANDLING_ERROR, even
                // though parsing succeeded.
                if (!status) {
                    modifiedNetworkResponse.setSuccess(false);
                    modifiedNetworkResponse.setError(NetworkError.RESPONSE_HANDLING_ERROR);
                    return modifiedNetworkResponse;
                }
            } else {
                // handleError receives the unconverted input response, and its return value is
                // ignored. After a JSON parse failure that input still reports success, while the
                // returned response carries INVALID_JSON_ERROR.
                mWebResponseHandler.handleError(networkResponse);
            }
        }
        // Returns modified network response.
        return modifiedNetworkResponse;
    }
}
