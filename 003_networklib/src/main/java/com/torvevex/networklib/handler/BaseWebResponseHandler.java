package com.torvevex.networklib.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.torvevex.networklib.R;
import com.torvevex.networklib.constants.StatusConstant;
import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.model.NetworkStackResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Base web response handler.
 */
public abstract class BaseWebResponseHandler {

    /**
     * The M web request builder.
     */
    protected WebRequestBuilder mWebRequestBuilder;
    /**
     * The M progress dialog.
     */
    protected Object mProgressDialog;

    /**
     * Sets web request builder.
     *
     * @param webRequestBuilder the web request builder
     */
    public void setWebRequestBuilder(WebRequestBuilder webRequestBuilder) {
        // Must be called before showError or the progress methods, because they all read
        // mWebRequestBuilder.
        this.mWebRequestBuilder = webRequestBuilder;
    }

    /**
     * Handle object response boolean.
     *
     * @param responseObject the response object
     * @return the boolean
     */
    public boolean handleObjectResponse(Object responseObject) {
        // Returning true accepts the response. If a handler returns false, the executor marks the
        // response failed with RESPONSE_HANDLING_ERROR.
        return true;
    }

    /**
     * Handle string response boolean.
     *
     * @param responseString the response string
     * @return the boolean
     */
    @SuppressWarnings("unused")
    public boolean handleStringResponse(String responseString) {
        return true;
    }

    /**
     * Handle json object response boolean.
     *
     * @param responseJsonObject the response json object
     * @return the boolean
     */
    @SuppressWarnings("unused")
    public boolean handleJSONObjectResponse(JSONObject responseJsonObject) {
        return true;
    }

    /**
     * Handle json array response boolean.
     *
     * @param responseJsonArray the response json array
     * @return the boolean
     */
    @SuppressWarnings("unused")
    public boolean handleJSONArrayResponse(JSONArray responseJsonArray) {
        return true;
    }

    /**
     * Handle error.
     *
     * @param response the response
     */
    public abstract boolean handleError(NetworkStackResponse response);

    /**
     * Show error.
     *
     * @param resId the res id
     */
    public void showError(int resId) {
        Context context = mWebRequestBuilder.getContext();
        String message = context.getString(resId);
        showError(message);
    }

    /**
     * Show error.
     *
     * @param message the message
     */
    public void showError(String message) {
        // Nothing is shown when error dialogs are off. The Activity check below only applies when
        // they are on.
        if (mWebRequestBuilder.isShowErrorDialog()) {

            Context context = mWebRequestBuilder.getContext();
            // A dialog needs an Activity context. Any other context throws here instead of failing
            // inside the dialog code.
            if (!(context instanceof Activity)) {
                throw new RuntimeException("Require Activity Instance");
            }

            AlertDialog.Builder builder;
            // On API 21 and above the dialog uses the Material alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            // The dialog is not cancelable, so it can only be closed with OK, and that path is
            // what runs the optional click listener.
            builder.setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
     * Is valid response boolean.
     *
     * @param baseEntity the base entity
     * @return the boolean
     */
    public static boolean isValidResponse(BaseEntity baseEntity) {
        // A null entity is invalid. The status is compared to the enum name ignoring case, so
        // "success" and "SUCCESS" both count.
        return (baseEntity != null && StatusConstant.SUCCESS.name().equalsIgnoreCase(baseEntity.getStatus()));
    }

    /**
     * Show progress dialog.
     */
    public void showProgressDialog() {
        if (!mWebRequestBuilder.isShowProgressDialog()) return;

        // A progress view takes precedence over a dialog and is toggled by visibility. In that
        // case no dialog is created.
        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.VISIBLE);
            return;
        }

        String message = mWebRequestBuilder.getProgressMessage();
        // A null message falls back to the library's default progress text.
        if (message == null) {
            message = mWebRequestBuilder.getContext().getString(R.string.progress_dialog_message);
        }
        ProgressDialog progressDialog = new ProgressDialog(mWebRequestBuilder.getContext());
        progressDialog.setMessage(message);
        progressDialog.show();
        // Kept so hideProgressDialog can dismiss the same dialog.
        mProgressDialog = progressDialog;
    }

    /**
     * Hide progress dialog.
     */
    public void hideProgressDialog() {
        if (!mWebRequestBuilder.isShowProgressDialog()) return;

        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.GONE);
            return;
        }

        // Stays null if showProgressDialog never created a dialog.
        ProgressDialog progressDialog = (ProgressDialog) mProgressDialog;
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
