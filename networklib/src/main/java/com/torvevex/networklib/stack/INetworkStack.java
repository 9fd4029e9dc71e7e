/*
 * Starts a network request in the background, or runs it blocking and returns its response.
 */
package com.torvevex.networklib.stack;

public interface INetworkStack {

    void getAsync();
    NetworkStackResponse getSync();

}
