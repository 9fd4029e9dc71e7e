/*
 * Base class for response handlers that turn a request's outcome into user feedback. Subclasses
 * decide success in the two handleResponse methods, while the shared methods show an error alert
 * and a progress indicator according to the builder's flags. setWebRequestBuilder has to be called
 * before any other instance method, because each of them reads mWebRequestBuilder.
 * WebRequestExecutor calls showProgressDialog and hideProgressDialog as a pair, and the dialog
 * created by the first is kept in mProgressDialog so the second can dismiss it.
 */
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

public abstract class BaseWebResponseHandler {
    protected WebRequestBuilder mWebRequestBuilder;

    /**
     * Held as Object. Only showProgressDialog stores a ProgressDialog here, and hideProgressDialog
     * casts it back; it stays null when a progress view is used instead.
     */
    protected Object mProgressDialog;

    public void setWebRequestBuilder(WebRequestBuilder webRequestBuilder) {
        mWebRequestBuilder = webRequestBuilder;
    }

    /**
     * @param response base entity object.
     */
    public abstract boolean handleResponse(BaseEntity response);

    /**
     * @param networkStackResponse response object.
     */
    public abstract boolean handleResponse(NetworkStackResponse networkStackResponse);

    public void handleNetworkError() {
        Log.e("NetworkError", "handleNetworkError");
        showError(R.string.error_network_error);
    }

    /**
     * Resolves the string resource through the builder's context, so the builder must already hold
     * a context.
     */
    public void showError(int messageId) {
        Context context = mWebRequestBuilder.getContext();
        showError(context.getString(messageId));
    }

    /**
     * Does nothing unless the builder enables error dialogs. The dialog needs an Activity context;
     * any other context throws a RuntimeException instead of showing it.
     */
    public void showError(String message) {
        if (mWebRequestBuilder.isShowErrorDialog()) {
            Context context = mWebRequestBuilder.getContext();
            if (!(context instanceof Activity)) {
                throw new RuntimeException("Require Activity Instance");
            }
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Platform material alert dialog theme
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            // The dialog is not cancelable, so dismissing it goes through OK, which also calls the
            // builder's error click listener when one is set.
            builder.setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (mWebRequestBuilder.getErrorDialogClickListener() != null) {
                                mWebRequestBuilder.getErrorDialogClickListener().onDialogClick();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Static check used when the handler is bypassed. A null entity, or any status other than the
     * SUCCESS enum name compared case-insensitively, is invalid; for example "success" passes and
     * "error" fails.
     */
    public static boolean isValidResponse(BaseEntity baseEntity) {
        return baseEntity != null && StatusConstant.SUCCESS.name().equalsIgnoreCase(baseEntity.getStatus());
    }

    public void showProgressDialog() {
        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }

        // A view supplied by the caller takes precedence over a dialog; it is only made visible,
        // never created here.
        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.VISIBLE);
        } else {
            String message = mWebRequestBuilder.getProgressMessage();
            // Falls back to the library's default message when the builder gives none.
            if (message == null) {
                message = mWebRequestBuilder.getContext().getString(R.string.progress_dialog_message);
            }
            ProgressDialog progressDialog = new ProgressDialog(mWebRequestBuilder.getContext());
            progressDialog.setMessage(message);
            progressDialog.show();

            mProgressDialog = progressDialog;
        }
    }

    public void hideProgressDialog() {
        // Uses the same flag and view checks as showProgressDialog, so it undoes whichever
        // indicator that method used.
        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }

        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.GONE);
        } else {
            ProgressDialog progressDialog = (ProgressDialog) mProgressDialog;
            // Still null if showProgressDialog never created a dialog. After dismissal the field
            // is not cleared.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
