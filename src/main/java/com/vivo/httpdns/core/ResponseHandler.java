/*
 * Single-method hook that receives a response of type T.
 */
package com.vivo.httpdns.core;

public interface ResponseHandler<T> {

    void handle(T response);
}
