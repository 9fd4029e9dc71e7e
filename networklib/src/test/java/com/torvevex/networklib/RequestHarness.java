package com.torvevex.networklib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.listener.IWebResponseListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * What every request test sets up as an app would: the networking client, the registered
 * handler, an Activity and a local server; and a listener that keeps what it is told.
 */
public abstract class RequestHarness {

    /**
     * The app's entity for a body such as {"status":"success","name":"ann"}.
     */
    public static class User extends BaseEntity {
        String name;
    }

    protected final MockWebServer mServer = new MockWebServer();
    protected AppActivity mActivity;
    protected final List<IWebResponseListener.ResponseStatus> mStatuses = new ArrayList<>();
    protected final List<Object> mEntities = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        mServer.start();
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NetworkController.initAndroidNetworking(mActivity, false);
        NetworkController.setWebResponseHandler(AppHandler.class);
        AppHandler.sEntity = null;
        AppHandler.sResponse = null;
        AppHandler.sNetworkErrors = 0;
    }

    @After
    public void stopServer() throws Exception {
        mServer.shutdown();
    }

    protected WebRequestBuilder builder(WebRequestBuilder.RequestMethod method) {
        return new WebRequestBuilder()
                .setContext(mActivity)
                .setUrl(mServer.url("/api").toString())
                .setRequestMethod(method)
                .setEntityClass(User.class)
                .setResponseListener((status, entity) -> {
                    mStatuses.add(status);
                    mEntities.add(entity);
                });
    }

    protected void reply(int code, String body) {
        mServer.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    /**
     * Runs the main looper until the listener has been told, as the app's main thread would.
     */
    protected void awaitResponse() throws InterruptedException {
        for (int i = 0; i < 1000 && mStatuses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
