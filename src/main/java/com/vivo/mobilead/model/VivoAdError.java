/*
 * Both fields are final and set once in the constructor, and callers read the message back through
 * getErrorMsg.
 */
package com.vivo.mobilead.model;

/**
 * An ad error: a code and its message.
 */
public class VivoAdError {

    private final int code;

    private final String errorMsg;

    public VivoAdError(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
