/*
 * Checks what the user sees through the registered AppHandler: the error dialog when the device is
 * offline, for both asynchronous and synchronous calls; the alert built by showError and its
 * button callback; the cases where showError shows nothing or fails; and the progress dialog or
 * custom progress view around an asynchronous request. Each test runs on RequestHarness's Activity
 * and local server, and ShadowDialog.getLatestDialog gives the newest dialog Robolectric has
 * recorded.
 */
package com.torvevex.networklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.exception.WebRequestException;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.handler.WebRequestBuilder.RequestMethod;
import com.torvevex.networklib.handler.WebRequestExecutor;
import com.torvevex.networklib.listener.IWebResponseListener.ResponseStatus;
import com.torvevex.networklib.stack.NetworkStackResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the user sees: the error dialog, the offline case and progress.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerDialogsTest extends RequestHarness {

    /**
     * Reads a TextView's text inside a dialog, such as its title or message; if the id is not in
     * the dialog's layout, findViewById gives null and this throws a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Builds an AppHandler outside any executor, so showError can be called directly with only
     * this builder's settings.
     */
    private AppHandler handlerFor(WebRequestBuilder builder) {
        AppHandler handler = new AppHandler();
        handler.setWebRequestBuilder(builder);
        return handler;
    }

    @Test
    public void offlineRequestsReportNoNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isNetworkAvailable return false, which is the
        // offline case both requests below hit.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With handleError on, the error goes through AppHandler.handleNetworkError, counted once,
        // and the listener still gets HTTP_ERROR with a NetworkStackResponse carrying
        // NO_NETWORK_ERROR.
        new WebRequestExecutor(builder(RequestMethod.GET).setHandleError(true).setShowErrorDialog(true)).getAsync();
        assertEquals(ResponseStatus.HTTP_ERROR, mStatuses.get(0));
        assertEquals(NetworkError.NO_NETWORK_ERROR, ((NetworkStackResponse) mEntities.get(0)).getError());
        assertEquals(1, AppHandler.sNetworkErrors);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.error_network_error), text(dialog, android.R.id.message));

        // Dismissed so that a showing dialog found after the synchronous call can only be a new
        // one.
        dialog.dismiss();

        // the synchronous call runs off the main thread, where no dialog can be built
        WebRequestExecutor executor = new WebRequestExecutor(builder(RequestMethod.GET).setShowErrorDialog(true));
        // A one-element array lets the lambda hand back the exception, since a lambda cannot
        // assign an outer local variable.
        Object[] thrown = {null};
        Thread worker = new Thread(() -> {
            try {
                executor.get();
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        // join waits for the call to end, so thrown[0] is set before it is read.
        worker.start();
        worker.join();
        assertEquals(NetworkError.NO_NETWORK_ERROR, ((WebRequestException) thrown[0]).getError());
        // Runs the work queued for the main thread by the worker; only after this is the second
        // handleNetworkError counted and the new dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppHandler.sNetworkErrors);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Neither request reached the server: the offline case ends before any network call.
        assertEquals(0, mServer.getRequestCount());
    }

    @Test
    public void showErrorShowsAlertWhoseButtonCallsTheClickListener() {
        boolean[] clicked = {false};
        // The click listener is a lambda flipping a flag, so the test can see whether the dialog's
        // button reached it.
        handlerFor(builder(RequestMethod.GET).setShowErrorDialog(true)
                .setErrorDialogClickListener(() -> clicked[0] = true)).showError("Try later");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.app_name), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Try later", text(dialog, android.R.id.message));
        // The positive button must both call the listener and close the dialog; idling the main
        // looper lets any posted work run before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showErrorNeedsTheDialogSwitchAndAnActivity() {
        // The error-dialog flag is false by default, so showError shows no dialog at all.
        handlerFor(builder(RequestMethod.GET)).showError("hidden");
        assertNull(ShadowDialog.getLatestDialog());

        try {
            // An application context is not an Activity and cannot host the dialog window, so the
            // call is expected to throw a RuntimeException and leave no dialog recorded.
            handlerFor(builder(RequestMethod.GET).setShowErrorDialog(true)
                    .setContext(mActivity.getApplicationContext())).showError("no activity");
            fail("an error dialog needs an Activity");
        } catch (RuntimeException expected) {
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void progressShowsWhileAsyncRequestRuns() throws Exception {
        // Queued before the request so the server has a reply ready.
        reply(200, "{\"status\":\"success\"}");
        new WebRequestExecutor(builder(RequestMethod.GET).setShowProgressDialog(true)).getAsync();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Without setProgressMessage the dialog shows the library's progress_dialog_message
        // string.
        assertEquals(mActivity.getString(R.string.progress_dialog_message), shadowOf(dialog).getMessage().toString());
        awaitResponse();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(dialog).hasBeenDismissed());

        reply(200, "{\"status\":\"success\"}");
        // A custom view starts GONE; with setProgressView it should be made VISIBLE during the
        // request and GONE again after.
        View progress = new View(mActivity);
        progress.setVisibility(View.GONE);
        // Cleared so awaitResponse waits for this second reply instead of returning at once on the
        // first one's status.
        mStatuses.clear();
        new WebRequestExecutor(builder(RequestMethod.GET).setShowProgressDialog(true).setProgressView(progress)).getAsync();
        assertEquals(View.VISIBLE, progress.getVisibility());
        awaitResponse();
        assertEquals(View.GONE, progress.getVisibility());
        // The latest dialog is still the first one, so a progress view replaces the progress
        // dialog rather than adding to it.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
