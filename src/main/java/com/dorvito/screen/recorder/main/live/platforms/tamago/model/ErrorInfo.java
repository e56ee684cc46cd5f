/*
 * Plain holder that pairs a numeric error code with its message; both fields are public and
 * mutable.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.model;

public class ErrorInfo {
    public int code;
    public String message;

    public ErrorInfo() {
    }

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
