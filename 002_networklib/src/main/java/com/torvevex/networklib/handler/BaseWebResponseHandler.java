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
 * Base class for handling web errors
 *
 */

public abstract class BaseWebResponseHandler {

    protected WebRequestBuilder mWebRequestBuilder;
    protected Object mProgressDialog;

    public void setWebRequestBuilder(WebRequestBuilder webRequestBuilder) {
        mWebRequestBuilder = webRequestBuilder;
    }

    /**
     * Override this method to handle success object response.
     * If app want to show error dialog only if there is error while parsing response or
     * if server give success response but response status is false from JSON
     * <p/>
     * <p/>
     * return false to indicate error occurred while processing response
     */
    public boolean handleObjectResponse(Object object) {
        // Returning false turns a parsed success into RESPONSE_HANDLING_ERROR and sends it to
        // handleError.
        return true;
    }

    public boolean handleStringResponse(String response) {
        return true;
    }

    public boolean handleJSONObjectResponse(JSONObject jsonObject) {
        return true;
    }

    public boolean handleJSONArrayResponse(JSONArray jsonArray) {
        return true;
    }


    /**
     * Returning false marks a transport-level success as HTTP_ERROR before any parsing is done.
     */
    public boolean isSuccess(NetworkStackResponse responseFromServer) {
        return true;
    }

    /**
     * Override this method to handle error response.
     * Override this method if you want to handle each error separately
     */
    public abstract boolean handleError(NetworkStackResponse networkStackResponse);

    /**
     * This method should be called by app if it wants to show error dialog
     */
    public void showError(int stringID) {
        Context context = mWebRequestBuilder.getContext();
        showError(context.getString(stringID));
    }

    /**
     * This method should be called by app if it wants to show error dialog
     */
    public void showError(String errorMessage) {
        if (mWebRequestBuilder.isShowErrorDialog()) {
            Context context = mWebRequestBuilder.getContext();
            if (!(context instanceof Activity)) {
                // showError needs an Activity context for its dialog; any other context throws
                // instead of showing it, and the check runs only when error dialogs are enabled.
                throw new RuntimeException("Require Activity Instance");
            }

            AlertDialog.Builder alertDialog;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 on, the builder gets an explicit theme resource id; older versions
                // use the context's default theme.
                alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                alertDialog = new AlertDialog.Builder(context);
            }
            alertDialog.setTitle(R.string.app_name)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is not cancelable, so OK is the only way to close it, and
                            // the builder's click listener is called only from here.
                            dialog.cancel();
                            if (mWebRequestBuilder.getErrorDialogClickListener() != null) {
                                mWebRequestBuilder.getErrorDialogClickListener().onDialogClick();
                            }

                        }
                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }


    public static boolean isValidResponse(BaseEntity baseEntity) {
        // A null entity counts as invalid. The status is compared without regard to case, so
        // "success" and "Success" both match.
        return (baseEntity != null && StatusConstant.SUCCESS
                .name()
                .equalsIgnoreCase(baseEntity.getStatus()));
    }

    /**
     * This method is called automatically to show progress dialog when web request is executed
     */
    public void showProgressDialog() {

        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }

        // A progress view set on the builder takes the place of a dialog: it is shown and hidden
        // instead, and no dialog is created.
        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.VISIBLE);
        } else {
            String progressMessage = mWebRequestBuilder.getProgressMessage();
            if (progressMessage == null) {
                progressMessage = mWebRequestBuilder.getContext().getString(R.string.progress_dialog_message);
            }
            ProgressDialog progressDialog = new ProgressDialog(mWebRequestBuilder.getContext());
            progressDialog.setMessage(progressMessage);
            progressDialog.show();
            // Kept so hideProgressDialog can dismiss the same dialog. Only showProgressDialog
            // assigns it, which keeps the later cast valid.
            mProgressDialog = progressDialog;
        }
    }

    /**
     * This method is called automatically dismiss progress dialog when web request is completed
     */
    public void hideProgressDialog() {

        // Uses the same flag and view checks as showProgressDialog, so it undoes exactly what that
        // method did.
        if (!mWebRequestBuilder.isShowProgressDialog()) {
            return;
        }

        if (mWebRequestBuilder.getProgressView() != null) {
            mWebRequestBuilder.getProgressView().setVisibility(View.GONE);
        } else {
            ProgressDialog progressDialog = (ProgressDialog) mProgressDialog;
            // Null when no dialog was ever shown, for example on the no-network path, so hiding is
            // then a no-op.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

}
