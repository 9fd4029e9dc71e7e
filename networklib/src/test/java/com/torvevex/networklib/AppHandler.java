package com.torvevex.networklib;

import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.handler.BaseWebResponseHandler;
import com.torvevex.networklib.stack.NetworkStackResponse;

/**
 * The app's common response handler, as registered with NetworkController. It keeps what it was
 * given, since each WebRequestExecutor makes its own instance.
 */
public class AppHandler extends BaseWebResponseHandler {

    static BaseEntity sEntity;
    static NetworkStackResponse sResponse;
    static int sNetworkErrors;

    @Override
    public boolean handleResponse(BaseEntity entity) {
        sEntity = entity;
        return entity != null && "ok".equals(entity.getStatus());
    }

    @Override
    public boolean handleResponse(NetworkStackResponse response) {
        sResponse = response;
        return false;
    }

    @Override
    public void handleNetworkError() {
        sNetworkErrors++;
        super.handleNetworkError();
    }
}
