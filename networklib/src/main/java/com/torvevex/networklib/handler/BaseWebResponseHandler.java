package com.torvevex.networklib.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.torvevex.networklib.R;
import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.stack.NetworkStackResponse;

/**
 * Response handler implementation for network responses
 * Display loading if request initiated with loading arguments
 * Shows alert with server error/network error on request
 */
public abstract class BaseWebResponseHandler {

    /**
     * Must be set before any other method is called. The error and progress methods dereference it
     * without a null check.
     */
    protected WebRequestBuilder mWebRequestBuilder;
    /**
     * Holds the ProgressDialog created by showProgressDialog. hideProgressDialog casts it back.
     */
    protected Object mProgressDialog;

    /**
     * Set web request fields and will be used for showing and hiding progress based configurations
     *
     * @param webRequestFields
     */
    public void setWebRequestBuilder(WebRequestBuilder webRequestFields) {
        mWebRequestBuilder = webRequestFields;
    }

    /**
     * Child class checks the parsed entity for errors and displays alert if required
     *
     * @param entity http response entity
     * @return true if response is valid
     */
    public abstract boolean handleResponse(BaseEntity entity);


    /**
     * Child class checks the raw stack response for errors and displays alert if required
     *
     * @param response http response entity
     * @return true if response is valid
     */
    public abstract boolean handleResponse(NetworkStackResponse response);

    /**
     * Default implementation
     * Get called when no network is available
     * Shows alert with string of R.string.error_network_error
     */
    public void handleNetworkError() {
        Log.e("NetworkError", "handleNetworkError");
        showError(R.string.error_network_error);
    }

    /**
     * Show error message from string resource
     *
     * @param messageId
     */
    public void showError(int messageId) {
        // messageId must be a string resource. It is resolved against the request's context.
        Context context = mWebRequestBuilder.getContext();
        String message = context.getString(messageId);
        showError(message);
    }

    /**
     * Shows error dialog for given error message
     *
     * @param message error message for the network error
     */
    public void showError(String message) {
        // Nothing is shown when the request turned error dialogs off.
        if (mWebRequestBuilder.isShowErrorDialog()) {
            Context context = mWebRequestBuilder.getContext();
            // An AlertDialog needs an Activity context. Any other context throws here instead of
            // failing silently.
            if (context instanceof Activity) {
                AlertDialog.Builder builder;
                // On API 21 and above the builder gets an explicit theme id. Older versions use
                // the context's theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is not cancelable, so this button is the only exit. The
                        // optional click listener runs only after the dialog is cancelled.
                        dialog.cancel();
                        if (mWebRequestBuilder.getErrorDialogClickListener() != null) {
                            mWebRequestBuilder.getErrorDialogClickListener().onDialogClick();
                        }
                    }
                }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                throw new RuntimeException("Require Activity Instance");
            }
        }
    }

    /**
     * Mark the response valid based on the web response entity attribute - BaseEntity.getStatus() equals StatusConstant.SUCCESS.name()
     *
     * @param entity
     * @return - true if success flag match in response, otherwise false
     */
    public static boolean isValidResponse(BaseEntity entity) {
        // The match ignores case, so "success" and "SUCCESS" both pass. A null entity or null
        // status counts as invalid.
        return entity != null && StatusConstant.SUCCESS.name().equalsIgnoreCase(entity.getStatus());
    }

    /**
     * Displays progress dialog
     * Once response received then it will be hides with useful of hideProgressDialog
     */
    public void showProgressDialog() {
        // hideProgressDialog checks the same flag, so show and hide stay paired.
        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }
        // A caller-supplied progress view takes precedence over a dialog.
        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.VISIBLE);
        } else {
            String message = mWebRequestBuilder.getProgressMessage();
            // Only a null message falls back to the default string. An empty message is shown as
            // is.
            if (message == null) {
                message = mWebRequestBuilder.getContext().getString(R.string.progress_dialog_message);
            }
            ProgressDialog progressDialog = new ProgressDialog(mWebRequestBuilder.getContext());
            progressDialog.setMessage(message);
            progressDialog.show();
            // Only the latest dialog is kept. A second call on the same handler replaces the
            // reference.
            mProgressDialog = progressDialog;
        }
    }

    /**
     * Hides progress dialog
     * useful of when response received
     * show with useful of showProgressDialog
     */
    public void hideProgressDialog() {
        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }
        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.GONE);
        } else {
            // Null when no dialog was created, for example when a progress view was used.
            ProgressDialog progressDialog = (ProgressDialog) mProgressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
