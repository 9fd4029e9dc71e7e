/*
 * Checked exception that carries a NetworkError, so a failed synchronous request tells its caller
 * why; toString appends that error.
 */
package com.torvevex.networklib.exception;

public class WebRequestException extends Exception {

    private NetworkError error;

    public WebRequestException(final NetworkError error) {
        this.error = error;
    }

    public NetworkError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "WebRequestException{" +
                "error=" + error +
                "} " + super.toString();
    }
}
