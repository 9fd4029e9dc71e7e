package com.torvevex.networklib.listener;

/**
 * Listener for the OK button of the error dialog shown by BaseWebResponseHandler
 */
public interface IErrorDialogClickListener {

    /**
     * Called after the error dialog has been cancelled
     */
    void onDialogClick();
}
