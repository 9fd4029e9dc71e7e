/*
 * Checks that NetworkController.initAndroidNetworking builds the AndroidNetworking OkHttp client
 * that later requests go through, first with debug on and then with it off.
 */
package com.torvevex.networklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.androidnetworking.AndroidNetworking;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.torvevex.networklib.handler.WebRequestBuilder.RequestMethod;
import com.torvevex.networklib.handler.WebRequestExecutor;
import com.torvevex.networklib.listener.IWebResponseListener.ResponseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest extends RequestHarness {

    @Test
    public void debugSetUpBuildsTheClientThatRequestsUse() throws Exception {
        // With debug on, the client is expected to have a Stetho network interceptor first, a
        // 60-second read timeout and a 10-second connect timeout.
        NetworkController.initAndroidNetworking(mActivity, true);
        OkHttpClient client = AndroidNetworking.getClient();
        assertTrue(client.networkInterceptors().get(0) instanceof StethoInterceptor);
        assertEquals(60000, client.readTimeoutMillis());
        assertEquals(10000, client.connectTimeoutMillis());

        reply(200, "{\"status\":\"success\"}");
        new WebRequestExecutor(builder(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
        // One pooled connection shows the request really went through this same client object.
        assertEquals(1, client.connectionPool().connectionCount());

        // A second call without debug replaces the client with one that has no network
        // interceptors.
        NetworkController.initAndroidNetworking(mActivity, false);
        assertTrue(AndroidNetworking.getClient().networkInterceptors().isEmpty());
    }
}
