/*
 * Runs the same request tests once per network stack: null, which leaves the executor's default,
 * and HUrlConnectionStack. Each test builds its request through request(), which adds the stack to
 * the harness builder, sends it to the local MockWebServer, then compares what the server recorded
 * with what the listener was told. It covers headers and query encoding for GET, the body of each
 * method including a multipart upload, HTTP and connection failures, a 201 reply, and the
 * synchronous get.
 */
package com.torvevex.networklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.exception.WebRequestException;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.handler.WebRequestBuilder.RequestMethod;
import com.torvevex.networklib.handler.WebRequestExecutor;
import com.torvevex.networklib.listener.IWebResponseListener.ResponseStatus;
import com.torvevex.networklib.stack.HUrlConnectionStack;
import com.torvevex.networklib.stack.INetworkStack;
import com.torvevex.networklib.stack.NetworkStackResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The requests on each stack: the default one (AndroidNetworkingStack) and HUrlConnectionStack.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StackJobsTest extends RequestHarness {

    /**
     * The name pattern labels each run with its first element, so a failure shows which stack was
     * in use.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stacks() {
        // null sets no stack on the builder, so the executor's default is used for that run.
        return Arrays.asList(new Object[][]{{"default stack", null}, {"HUrlConnectionStack", HUrlConnectionStack.class}});
    }

    private final Class<? extends INetworkStack> mStack;

    public StackJobsTest(String name, Class<? extends INetworkStack> stack) {
        mStack = stack;
    }

    private WebRequestBuilder request(RequestMethod method) {
        return builder(method).setNetworkStack(mStack);
    }

    /**
     * LinkedHashMap keeps insertion order; q holds a space, an ampersand and a non-ASCII letter so
     * any encoding mistake changes the value, and n is an Integer to check non-string values go
     * out as text.
     */
    private Map<String, Object> params() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "a b&c é");
        params.put("n", 2);
        return params;
    }

    @Test
    public void asyncGetSendsHeadersAndQueryAndGivesTheEntity() throws Exception {
        reply(200, "{\"status\":\"SUCCESS\",\"name\":\"ann\"}");
        new WebRequestExecutor(request(RequestMethod.GET)
                .setHeader(Collections.<String, Object>singletonMap("X-Token", "t1"))
                .setRequestParams(params())).getAsync();
        awaitResponse();

        RecordedRequest recorded = mServer.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals("t1", recorded.getHeader("X-Token"));
        // queryParameter decodes the URL, so equality shows the stack encoded q and n correctly.
        assertEquals("a b&c é", recorded.getRequestUrl().queryParameter("q"));
        assertEquals("2", recorded.getRequestUrl().queryParameter("n"));
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
        assertEquals("ann", ((User) mEntities.get(0)).name);
    }

    @Test
    public void asyncRequestsSendTheirBodies() throws Exception {
        // Temporary file with known content for the multipart part.
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file-data".getBytes());
        WebRequestBuilder[] requests = {
                request(RequestMethod.POST).setRequestJSON(new JSONObject("{\"a\":1}")),
                request(RequestMethod.PUT).setRequestParams(params()),
                request(RequestMethod.DELETE).setRequestBody("raw text"),
                request(RequestMethod.MULTI_PART).setRequestParams(params())
                        .setMultipartFile(Collections.singletonMap("doc", file))};
        RecordedRequest[] recorded = new RecordedRequest[requests.length];
        // Each request gets its own queued reply and a cleared status list so awaitResponse waits
        // for it, and the server's recording is taken in the same order.
        for (int i = 0; i < requests.length; i++) {
            reply(200, "{\"status\":\"success\"}");
            mStatuses.clear();
            new WebRequestExecutor(requests[i]).getAsync();
            awaitResponse();
            assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
            recorded[i] = mServer.takeRequest();
        }

        assertEquals("POST", recorded[0].getMethod());
        assertEquals("{\"a\":1}", recorded[0].getBody().readUtf8());
        assertEquals("PUT", recorded[1].getMethod());
        // The form body is parsed as a query string so its encoded fields can be decoded and
        // compared.
        HttpUrl form = HttpUrl.get("http://localhost/?" + recorded[1].getBody().readUtf8());
        assertEquals("a b&c é", form.queryParameter("q"));
        assertEquals("2", form.queryParameter("n"));
        assertEquals("DELETE", recorded[2].getMethod());
        assertEquals("raw text", recorded[2].getBody().readUtf8());
        // MULTI_PART goes out as a POST whose content type is multipart/form-data with a boundary.
        assertEquals("POST", recorded[3].getMethod());
        assertTrue(recorded[3].getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String multipart = recorded[3].getBody().readUtf8();
        assertTrue(multipart, multipart.contains("name=\"q\""));
        // A field's value follows the blank line after its part headers and ends at the CRLF
        // before the next delimiter.
        assertTrue(multipart, multipart.contains("\r\n\r\na b&c é\r\n--"));
        assertTrue(multipart, multipart.contains("filename=\"" + file.getName() + "\""));
        // the file arrives as it is: the line feed after it starts the closing delimiter
        assertTrue(multipart, multipart.contains("\r\n\r\nfile-data\r\n--"));
    }

    @Test
    public void asyncHttpFailuresReachTheListener() throws Exception {
        // A 500 reaches the listener as HTTP_ERROR with a NetworkStackResponse holding the status,
        // the raw body and the HTTP_ERROR kind.
        reply(500, "boom");
        new WebRequestExecutor(request(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.HTTP_ERROR, mStatuses.get(0));
        NetworkStackResponse response = (NetworkStackResponse) mEntities.get(0);
        assertEquals(500, response.getStatus());
        assertEquals("boom", response.getResult());
        assertEquals(NetworkError.HTTP_ERROR, response.getError());

        mStatuses.clear();
        mEntities.clear();
        // The URL is taken while the server still runs; after shutdown nothing listens on that
        // port, so the connection fails and CONNECTION_ERROR is expected.
        WebRequestBuilder refused = request(RequestMethod.GET).setUrl(mServer.url("/api").toString());
        mServer.shutdown();
        new WebRequestExecutor(refused).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.HTTP_ERROR, mStatuses.get(0));
        response = (NetworkStackResponse) mEntities.get(0);
        assertEquals(NetworkError.CONNECTION_ERROR, response.getError());
    }

    @Test
    public void createdIsASuccessWithItsBody() throws Exception {
        // 201 counts as success like 200, for both getAsync and get.
        reply(201, "{\"status\":\"success\",\"name\":\"cat\"}");
        new WebRequestExecutor(request(RequestMethod.POST)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
        assertEquals("cat", ((User) mEntities.get(0)).name);

        reply(201, "{\"status\":\"success\",\"name\":\"dan\"}");
        assertEquals("dan", ((User) new WebRequestExecutor(request(RequestMethod.POST)).get()).name);
    }

    @Test
    public void syncGetReturnsTheEntityOrThrowsHttpError() throws Exception {
        reply(200, "{\"status\":\"success\",\"name\":\"bob\"}");
        // get returns the parsed entity directly and also reports SUCCESS to the listener.
        User user = (User) new WebRequestExecutor(request(RequestMethod.GET)).get();
        assertEquals("bob", user.name);
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));

        // A 404 throws WebRequestException with HTTP_ERROR, while the listener still receives a
        // NetworkStackResponse with that status and the body.
        reply(404, "missing");
        try {
            new WebRequestExecutor(request(RequestMethod.GET)).get();
            fail("an error status must throw");
        } catch (WebRequestException e) {
            assertEquals(NetworkError.HTTP_ERROR, e.getError());
        }
        assertEquals(ResponseStatus.HTTP_ERROR, mStatuses.get(1));
        assertEquals(404, ((NetworkStackResponse) mEntities.get(1)).getStatus());
        assertEquals("missing", ((NetworkStackResponse) mEntities.get(1)).getResult());
    }
}
