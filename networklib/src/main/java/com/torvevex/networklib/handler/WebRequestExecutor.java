package com.torvevex.networklib.handler;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torvevex.networklib.NetworkController;
import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.exception.WebRequestException;
import com.torvevex.networklib.json.JSONFactory;
import com.torvevex.networklib.listener.IWebResponseListener;
import com.torvevex.networklib.stack.AndroidNetworkingStack;
import com.torvevex.networklib.stack.INetworkStack;
import com.torvevex.networklib.stack.NetworkStackResponse;
import com.torvevex.networklib.utils.NetworkUtils;

import java.lang.reflect.Constructor;

/**
 * Handles the web request and web response operations
 *
 * Handles server error responses with help of ResponseHandler. Which can extracted from NetworkController.class,
 * where assigned on application start.
 *
 * Parses the response with JSONFactory into the entity class of the request.
 */
public class WebRequestExecutor implements IWebRequestExecutor, IWebResponseListener {

    /**
     * Used when the builder names no stack. Any replacement needs a public constructor taking a
     * WebRequestBuilder.
     */
    private static final Class<? extends INetworkStack> NETWORK_STACK_CLASS = AndroidNetworkingStack.class;
    private IWebResponseListener mIWebResponseListener;
    private INetworkStack mNetworkStack;
    private BaseWebResponseHandler mWebResponseHandler; //handles common response operations
    private WebRequestBuilder mWebRequestBuilder;

    public WebRequestExecutor(WebRequestBuilder fields) {
        mWebRequestBuilder = fields;
        Class<? extends INetworkStack> networkStackClass = NETWORK_STACK_CLASS;
        if (mWebRequestBuilder.getNetworkStack() != null) {
            networkStackClass = mWebRequestBuilder.getNetworkStack();
        }
        // The caller's listener is read before this executor replaces it. Reversing the order
        // would lose it, and results would loop back here. The stack now reports to this class,
        // which forwards to the caller after common handling.
        mIWebResponseListener = mWebRequestBuilder.getResponseListener();
        mWebRequestBuilder.setResponseListener(this);
        // Reflection failures are printed and swallowed, leaving mNetworkStack null.
        try {
            Constructor<?> ctor = networkStackClass.getConstructor(WebRequestBuilder.class);
            mNetworkStack = (INetworkStack) ctor.newInstance(mWebRequestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A fresh handler per executor. If no handler class was registered, or it lacks a
            // public no-arg constructor, the exception is swallowed and the handler stays null.
            mWebResponseHandler = NetworkController.getWebResponseHandler().newInstance();
            mWebResponseHandler.setWebRequestBuilder(mWebRequestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the request asynchronously on the network stack, which
     * forwards the result to this response listener.
     */
    @Override
    public void getAsync() {
        // When offline, the request ends before the stack is touched. No progress is shown, and
        // the listener gets HTTP_ERROR with a NO_NETWORK_ERROR response.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            NetworkStackResponse networkStackResponse = new NetworkStackResponse();
            networkStackResponse.setError(NetworkError.NO_NETWORK_ERROR);
            networkStackResponse.setSuccess(false);
            // The async path shows the network error only when isHandleError is set. The sync path
            // always shows it.
            if (mWebRequestBuilder.isHandleError()) {
                mWebResponseHandler.handleNetworkError();
            }

            if (mIWebResponseListener != null) {
                mIWebResponseListener.onResponse(IWebResponseListener.ResponseStatus.HTTP_ERROR, networkStackResponse);
            }
            return;
        }

        if (mWebRequestBuilder.isDebug()) {
            Log.w("Web_Service", mWebRequestBuilder.toString());
        }
        //shows progress dialog before execute the request
        mWebResponseHandler.showProgressDialog();
        // Progress is shown before dispatch. onResponse hides it once the stack calls back.
        mNetworkStack.getAsync();
    }

    /**
     * Get called from public synchronous method and processes the request on calling thread.
     *
     * @return Stack response
     * @throws WebRequestException
     */
    @Override
    public BaseEntity get() throws WebRequestException {
        // handleNetworkError runs regardless of isHandleError, on the main thread since this call
        // runs on a worker thread, then the call fails with NO_NETWORK_ERROR.
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            new Handler(Looper.getMainLooper()).post(() -> mWebResponseHandler.handleNetworkError());
            throw new WebRequestException(NetworkError.NO_NETWORK_ERROR);
        }

        if (mWebRequestBuilder.isDebug()) {
            Log.w("Web_Service", mWebRequestBuilder.toString());
        }
        //NOT shows any progress dialog for synchronous call
        NetworkStackResponse networkResponse = mNetworkStack.getSync();
        // With isSync true, an HTTP failure or an invalid response becomes a WebRequestException
        // instead of a return value.
        return (BaseEntity) handleResponse(networkResponse, true);
    }


    /*********Common operations for Synchronous and Asynchronous*****/

    /**
     * Hides loading views if loading set true
     *
     * Handles the response in 4 steps,
     *  - Receive response.
     *  - Convert response JSON in to RESPONSE class based on request class.
     *  - Now convert into entity and apply common operations in response handler
     *  - Give it to corresponding response listeners
     *
     * @param responseStatus request either has error or validate
     * @param result object represents response object for the requested class
     */
    @Override
    public void onResponse(IWebResponseListener.ResponseStatus responseStatus, final Object result) {
        // The stack always passes a NetworkStackResponse. responseStatus is ignored, and success
        // is read from networkResponse.isSuccess().
        NetworkStackResponse networkResponse = (NetworkStackResponse) result;
        try {
            // In async mode only a JSON error throws. It is swallowed so the progress still hides.
            handleResponse(networkResponse, false);
        } catch (WebRequestException e) {
            e.printStackTrace();
        }
        mWebResponseHandler.hideProgressDialog();
    }

    /*********End common operations for synchronous and asynchronous*****/


    /**
     * Handle the NetworkStackResponse as per the web request configuration
     *
     * @param networkResponse real response from the network stack
     * @param isSync true if synchronous request
     * @return baseEntity of return type assigned in creating request
     * @throws WebRequestException is thrown once synchronous operation received error
     */
    private Object handleResponse(NetworkStackResponse networkResponse, boolean isSync) throws WebRequestException {
        if (mWebRequestBuilder.isDebug()) {
            Log.i("Response", "HTTP Response is " + networkResponse.toString());
        }

        Object jsonResponse = null;
        if (networkResponse.isSuccess()) {
            String response = networkResponse.getResult();
            boolean isJsonError = false;
            // A null or empty body skips parsing and leaves jsonResponse null. isValidResponse
            // treats null as invalid, so the listener sees SERVER_ERROR.
            if (!TextUtils.isEmpty(response)) { //incase of response is not empty then parse the jsonStr
                try {
                    jsonResponse = JSONFactory.getInstance().fromJson(response, mWebRequestBuilder.getEntityClass());
                } catch (Exception e) {
                    e.printStackTrace();

                    //check response is valid json or not
                    try {
                        // Fallback parse: the listener may receive a plain BaseEntity instead of
                        // the requested entity class.
                        jsonResponse = JSONFactory.getInstance().fromJson(response, BaseEntity.class);
                    } catch (Exception jsonError) {
                        // Set only when both parses throw.
                        isJsonError = true;
                        jsonError.printStackTrace();
                    }
                }
            }
            boolean isValidResponse = false;
            // With isHandleError the subclass decides validity, even for a null entity or
            // unparseable JSON. The INVALID_JSON_ERROR branch runs only without it.
            if (mWebRequestBuilder.isHandleError()) {
                isValidResponse = mWebResponseHandler.handleResponse((BaseEntity) jsonResponse);
            } else if (isJsonError) {
                isValidResponse = false;
                networkResponse.setSuccess(isValidResponse);
                networkResponse.setError(NetworkError.INVALID_JSON_ERROR);
                mWebResponseHandler.handleResponse(networkResponse);
            } else {
                isValidResponse = BaseWebResponseHandler.isValidResponse((BaseEntity) jsonResponse);
            }
            if (mIWebResponseListener != null) { //notify response listener
                mIWebResponseListener.onResponse(isValidResponse ? IWebResponseListener.ResponseStatus.SUCCESS : IWebResponseListener.ResponseStatus.SERVER_ERROR, jsonResponse);
            }
            // The listener is notified first, then the call throws. A JSON error throws on both
            // paths; an invalid response throws only on the sync path.
            if (isJsonError || (isSync && !isValidResponse)) {
                throw new WebRequestException(NetworkError.SERVER_ERROR);
            }
        } else {
            if (mWebRequestBuilder.isHandleError()) {
                mWebResponseHandler.handleResponse(networkResponse);
            }
            if (mIWebResponseListener != null) {
                mIWebResponseListener.onResponse(IWebResponseListener.ResponseStatus.HTTP_ERROR, networkResponse);
            }
            // The async path returns null here.
            if (isSync) {
                throw new WebRequestException(NetworkError.HTTP_ERROR);
            }
        }
        return jsonResponse;
    }

}
