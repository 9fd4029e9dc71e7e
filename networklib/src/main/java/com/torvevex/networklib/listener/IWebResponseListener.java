package com.torvevex.networklib.listener;

/**
 * Web response listener for notifying network status
 */
public interface IWebResponseListener {

    /**
     * WebRequestExecutor passes the parsed entity (possibly null) with SUCCESS or SERVER_ERROR.
     * With HTTP_ERROR it passes a NetworkStackResponse, including the offline case.
     */
    enum ResponseStatus {
        SUCCESS,            //request success from server
        SERVER_ERROR,       //successful at server side but business related error
        HTTP_ERROR          //server is unreachable, timeout, internal errors
    }

    /**
     * Common listener for success or server errors or network errors
     *
     * @param responseStatus request result status
     * @param entity bean extracted from request response
     */
    void onResponse(ResponseStatus responseStatus, Object entity);
}
