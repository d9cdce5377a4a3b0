/*
 * Outcome listener for DnsCall.enqueue: succeed gets the response, failed gets code 6 and the
 * IOException text.
 */
package com.vivo.httpdns.callback;

public interface RequestCallback<T> {

    void succeed(T response);

    void failed(int code, String msg);
}
