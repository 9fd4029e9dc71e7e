/*
 * Checks how a response is judged: BaseWebResponseHandler.isValidResponse on parsed entities, then
 * whole requests through WebRequestExecutor against the local server. Asynchronous calls
 * (getAsync) are read back through the harness listener, and synchronous ones (get) return the
 * entity or throw WebRequestException. The cases are a failure status in the body, an empty body,
 * a body that is not JSON, a body shaped differently from the entity class, and handleError, which
 * hands the decision to AppHandler.
 */
package com.torvevex.networklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.exception.WebRequestException;
import com.torvevex.networklib.handler.BaseWebResponseHandler;
import com.torvevex.networklib.handler.WebRequestBuilder.RequestMethod;
import com.torvevex.networklib.handler.WebRequestExecutor;
import com.torvevex.networklib.json.JSONFactory;
import com.torvevex.networklib.listener.IWebResponseListener.ResponseStatus;
import com.torvevex.networklib.stack.NetworkStackResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How WebRequestExecutor and the registered handler judge a response.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest extends RequestHarness {

    /**
     * Parses straight into BaseEntity, so only the status field matters.
     */
    private static BaseEntity entity(String json) {
        return JSONFactory.getInstance().fromJson(json, BaseEntity.class);
    }

    @Test
    public void validResponseNeedsStatusSuccessInAnyCase() {
        // The status must equal success ignoring case; any other value, a missing field or a null
        // entity is invalid.
        assertTrue(BaseWebResponseHandler.isValidResponse(entity("{\"status\":\"SUCCESS\"}")));
        assertTrue(BaseWebResponseHandler.isValidResponse(entity("{\"status\":\"success\"}")));
        assertFalse(BaseWebResponseHandler.isValidResponse(entity("{\"status\":\"failure\"}")));
        assertFalse(BaseWebResponseHandler.isValidResponse(entity("{}")));
        assertFalse(BaseWebResponseHandler.isValidResponse(null));
    }

    @Test
    public void serverErrorIsReportedAsyncAndThrownSync() throws Exception {
        // HTTP 200 with status failure: the listener gets SERVER_ERROR together with the parsed
        // User, so its other fields stay readable.
        reply(200, "{\"status\":\"failure\",\"name\":\"ann\"}");
        new WebRequestExecutor(builder(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SERVER_ERROR, mStatuses.get(0));
        assertEquals("ann", ((User) mEntities.get(0)).name);

        reply(200, "{\"status\":\"failure\"}");
        try {
            // get throws with SERVER_ERROR, and the listener is still told, as the second recorded
            // status.
            new WebRequestExecutor(builder(RequestMethod.GET)).get();
            fail("a response without success status must throw");
        } catch (WebRequestException e) {
            assertEquals(NetworkError.SERVER_ERROR, e.getError());
        }
        assertEquals(ResponseStatus.SERVER_ERROR, mStatuses.get(1));

        // an empty body is no entity at all
        reply(200, "");
        // Both lists are cleared so awaitResponse waits for this request and index 0 holds its
        // result.
        mStatuses.clear();
        mEntities.clear();
        new WebRequestExecutor(builder(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SERVER_ERROR, mStatuses.get(0));
        // Gson gives null for an empty string, so no entity reaches the listener.
        assertNull(mEntities.get(0));
    }

    @Test
    public void handleErrorLetsTheRegisteredHandlerDecide() throws Exception {
        // With handleError, AppHandler's own rule accepts status ok, which isValidResponse alone
        // would refuse, and the listener gets the very entity object the handler saw.
        reply(200, "{\"status\":\"ok\",\"name\":\"ann\"}");
        new WebRequestExecutor(builder(RequestMethod.GET).setHandleError(true)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
        assertSame(mEntities.get(0), AppHandler.sEntity);

        // A 503 goes to AppHandler's handleResponse(NetworkStackResponse), which keeps it and
        // returns false, and the listener gets HTTP_ERROR.
        reply(503, "down");
        mStatuses.clear();
        new WebRequestExecutor(builder(RequestMethod.GET).setHandleError(true)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.HTTP_ERROR, mStatuses.get(0));
        assertEquals(503, AppHandler.sResponse.getStatus());
    }

    @Test
    public void bodyThatIsNotJsonReachesTheHandlerAsInvalidJson() throws Exception {
        // A body that is not JSON gives the listener no entity, and the handler receives a
        // NetworkStackResponse with INVALID_JSON_ERROR and the raw body, even without handleError.
        reply(200, "<html>maintenance</html>");
        new WebRequestExecutor(builder(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SERVER_ERROR, mStatuses.get(0));
        assertNull(mEntities.get(0));
        assertEquals(NetworkError.INVALID_JSON_ERROR, AppHandler.sResponse.getError());
        assertEquals("<html>maintenance</html>", AppHandler.sResponse.getResult());

        reply(200, "<html>maintenance</html>");
        // Synchronously the same body throws with SERVER_ERROR, not INVALID_JSON_ERROR.
        try {
            new WebRequestExecutor(builder(RequestMethod.GET)).get();
            fail("a body that is not JSON must throw");
        } catch (WebRequestException e) {
            assertEquals(NetworkError.SERVER_ERROR, e.getError());
        }
    }

    @Test
    public void bodyOfAnotherShapeFallsBackToBaseEntity() throws Exception {
        // name is an object where User expects a string, so parsing into User fails; the entity is
        // expected to fall back to BaseEntity, and because the status is success the request still
        // succeeds.
        reply(200, "{\"status\":\"success\",\"name\":{\"first\":\"ann\"}}");
        new WebRequestExecutor(builder(RequestMethod.GET)).getAsync();
        awaitResponse();
        assertEquals(ResponseStatus.SUCCESS, mStatuses.get(0));
        assertSame(BaseEntity.class, mEntities.get(0).getClass());
        assertEquals("success", ((BaseEntity) mEntities.get(0)).getStatus());
    }
}
