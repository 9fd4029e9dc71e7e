package com.torvevex.networklib.exception;

/**
 * Kinds of request failure; reordering constants changes their ordinal values.
 */
public enum NetworkError {

    NO_NETWORK_ERROR,

    /**
     * Error occurred while establishing connection to server.
     */
    CONNECTION_ERROR,

    /**
     * Non 200 response error.
     */
    HTTP_ERROR,

    /**
     * Error response passing JSON from server.
     */
    SERVER_ERROR,

    /**
     * Response not in valid JSON format.
     */
    INVALID_JSON_ERROR,
    UNKNOWN_ERROR
}
