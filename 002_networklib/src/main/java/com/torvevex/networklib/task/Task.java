/*
 * Holds one success and one error callback; subclasses register them through the add methods, and
 * the publish methods forward a result or error response to the matching callback.
 */
package com.torvevex.networklib.task;

import com.torvevex.networklib.listener.ErrorListener;
import com.torvevex.networklib.listener.ResponseListener;
import com.torvevex.networklib.model.NetworkStackResponse;

public abstract class Task<T> {
    protected ResponseListener<T> responseListener;
    protected ErrorListener errorListener;

    public abstract Task addOnSuccessListener(ResponseListener<T> onSuccessListener);

    public abstract Task addOnErrorListener(ErrorListener onErrorListener);


    /**
     * Drops the result silently if no success listener is set yet, so registration must precede
     * publishing.
     */
    public void publishResult(T model){
        if(responseListener != null){
            responseListener.onResponse(model);
        }
    }

    /**
     * The error response is likewise lost when no error listener is set.
     */
    public void publishError(NetworkStackResponse response){
        if(errorListener != null){
            errorListener.onError(response);
        }
    }
}
