package com.torvevex.networklib.handler;

/**
 * Overall request outcome: only SUCCESS or FAILURE, no partial state.
 */
public enum StatusConstant {

    /**
     * Request completed successfully.
     */
    SUCCESS,

    /**
     * Request completed unsuccessfully due to a network or server error.
     */
    FAILURE,

}
