/*
 * Runs one web request described by a WebRequestBuilder, either asynchronously, with results
 * pushed to the caller's listener, or synchronously, with the parsed entity returned. The
 * constructor saves the caller's listener, installs itself as the builder's listener and then
 * builds the network stack from that builder, so onResponse handles the outcome before forwarding
 * it. The stack class and the response handler class are both created by reflection; a failure
 * there is only printed and leaves the field null. Both paths check connectivity first and then
 * pass the raw response through handleResponse, which parses JSON, decides success and notifies
 * the saved listener.
 */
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

public class WebRequestExecutor implements IWebRequestExecutor, IWebResponseListener {

    /**
     * Default Network stack class {@link AndroidNetworkingStack}
     */
    private static final Class<? extends INetworkStack> NETWORK_STACK_CLASS = AndroidNetworkingStack.class;

    private WebRequestBuilder mWebRequestBuilder;
    private INetworkStack mNetworkStack;
    private IWebResponseListener mIWebResponseListener;

    private BaseWebResponseHandler mWebResponseHandler;

    public WebRequestExecutor(WebRequestBuilder webRequest) {
        mWebRequestBuilder = webRequest;
        // Uses the builder's stack class when one is set, otherwise AndroidNetworkingStack. Either
        // class needs a public constructor taking a WebRequestBuilder.
        Class<? extends INetworkStack> networkStackClass =
                NETWORK_STACK_CLASS;
        if (mWebRequestBuilder.getNetworkStack() != null) {
            networkStackClass = mWebRequestBuilder.getNetworkStack();
        }
        mIWebResponseListener = mWebRequestBuilder.getResponseListener();

        // The order matters: the original listener is read first, then replaced by this executor,
        // and only afterwards is the stack constructed with the builder.
        mWebRequestBuilder.setResponseListener(this);

        try {
            Constructor<?> constructor = networkStackClass.getConstructor(
                    WebRequestBuilder.class);
            mNetworkStack = (INetworkStack) constructor.newInstance(mWebRequestBuilder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The handler class comes from NetworkController and needs a public no-argument
            // constructor. The builder is set right away because the handler's methods read it.
            mWebResponseHandler = NetworkController.getWebResponseHandler().newInstance();
            mWebResponseHandler.setWebRequestBuilder(mWebRequestBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method execute the request asynchronously.
     */
    @Override
    public void getAsync() {
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            NetworkStackResponse networkStackResponse = new NetworkStackResponse();
            networkStackResponse.setError(NetworkError.NO_NETWORK_ERROR);
            networkStackResponse.setSuccess(false);
            // With no network, the listener still receives HTTP_ERROR with a response carrying
            // NO_NETWORK_ERROR, and no progress indicator is shown.
            if (mWebRequestBuilder.isHandleError()) {
                mWebResponseHandler.handleNetworkError();
            }
            if (mIWebResponseListener != null) {
                mIWebResponseListener.onResponse(ResponseStatus.HTTP_ERROR, networkStackResponse);
            }
            return;
        }
        if (mWebRequestBuilder.isDebug()) {
            Log.w("Web_Service", mWebRequestBuilder.toString());
        }
        // Shown here and hidden in onResponse, so the indicator covers the asynchronous call.
        mWebResponseHandler.showProgressDialog();
        mNetworkStack.getAsync();
    }

    /**
     * This method execute the request synchronously.
     */
    @Override
    public BaseEntity get() throws WebRequestException {
        if (!NetworkUtils.isNetworkAvailable(mWebRequestBuilder.getContext())) {
            // Unlike getAsync, the error is shown whatever isHandleError says, on the main thread
            // since this call runs on a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> mWebResponseHandler.handleNetworkError());
            throw new WebRequestException(NetworkError.NO_NETWORK_ERROR);
        }
        if (mWebRequestBuilder.isDebug()) {
            Log.w("Web_Service", mWebRequestBuilder.toString());
        }
        // No progress indicator is shown on this path.
        NetworkStackResponse networkResponse = mNetworkStack.getSync();
        return (BaseEntity) handleResponse(networkResponse, true);
    }

    @Override
    public void onResponse(ResponseStatus responseStatus, Object result) {
        NetworkStackResponse networkResponse = (NetworkStackResponse) result;

        // The indicator is hidden before the response is handled. Exceptions from handleResponse
        // are only printed here, because the listener has already been notified before any throw.
        mWebResponseHandler.hideProgressDialog();
        try {
            handleResponse(networkResponse, false);
        } catch (WebRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed entity, or null for an empty body or a failed request. Success is decided
     * through the handler when isHandleError is set, otherwise through isValidResponse.
     */
    private Object handleResponse(NetworkStackResponse networkResponse, boolean synchronousCall) throws WebRequestException {
        if (mWebRequestBuilder.isDebug()) {
            Log.i("Response", "HTTP Response is " + networkResponse.toString());
        }

        boolean couldParse = true;
        Object baseEntity = null;
        if (networkResponse.isSuccess()) {
            String response = networkResponse.getResult();

            //If response is succeeded, need to parse the response with base entity
            if (!TextUtils.isEmpty(response)) {
                try {
                    // Tries the builder's entity class first and then plain BaseEntity; couldParse
                    // becomes false only when both attempts fail.
                    baseEntity = JSONFactory.getInstance().fromJson(response, mWebRequestBuilder.getEntityClass());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Invalid json response, so retry parsing with predefined json response format
                    try {
                        baseEntity = JSONFactory.getInstance().fromJson(response, BaseEntity.class);
                    } catch (Exception ex) {
                        couldParse = false;
                        ex.printStackTrace();
                    }
                }
            }
            boolean success;
            if (mWebRequestBuilder.isHandleError()) {
                success = mWebResponseHandler.handleResponse((BaseEntity) baseEntity);
            } else {
                // On a parse failure the response is marked as INVALID_JSON_ERROR and passed to
                // the handler, even though error handling is off.
                if (couldParse) {
                    success = BaseWebResponseHandler.isValidResponse((BaseEntity) baseEntity);
                } else {
                    success = false;
                    networkResponse.setSuccess(false);
                    networkResponse.setError(NetworkError.INVALID_JSON_ERROR);
                    mWebResponseHandler.handleResponse(networkResponse);
                }
            }
            if (mIWebResponseListener != null) {
                mIWebResponseListener.onResponse(success ? ResponseStatus.SUCCESS : ResponseStatus.SERVER_ERROR, baseEntity);
            }
            // An unparsable body throws even on the asynchronous path, where onResponse catches
            // it. A parsed but unsuccessful result throws only for synchronous calls, after the
            // listener has already seen SERVER_ERROR.
            if (!couldParse || (synchronousCall && !success)) {
                throw new WebRequestException(NetworkError.SERVER_ERROR);
            }
        } else {
            //If response is failed, then handle the error response
            if (mWebRequestBuilder.isHandleError()) {
                // On a transport failure the listener receives the NetworkStackResponse itself
                // rather than an entity, so the object it gets depends on the status.
                mWebResponseHandler.handleResponse(networkResponse);
            }
            if (mIWebResponseListener != null) {
                mIWebResponseListener.onResponse(ResponseStatus.HTTP_ERROR, networkResponse);
            }
            // Asynchronous callers get no exception here; their only signal is the HTTP_ERROR
            // status given to the listener.
            if (synchronousCall) {
                throw new WebRequestException(NetworkError.HTTP_ERROR);
            }
        }
        return baseEntity;
    }

}
