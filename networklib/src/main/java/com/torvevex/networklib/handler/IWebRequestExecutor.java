/*
 * Runs a request asynchronously, or synchronously returning the parsed entity or throwing
 * WebRequestException.
 */
package com.torvevex.networklib.handler;

import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.exception.WebRequestException;

public interface IWebRequestExecutor {

    void getAsync();

    BaseEntity get() throws WebRequestException;
}
