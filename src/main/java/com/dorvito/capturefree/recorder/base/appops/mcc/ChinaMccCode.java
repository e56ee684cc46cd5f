/*
 * Two enum constants, each holding a fixed three-digit code string that the private constructor
 * stores and getCode returns.
 */
package com.dorvito.capturefree.recorder.base.appops.mcc;

public enum  ChinaMccCode {
    CN1("460"),
    CN2("461");
    private ChinaMccCode(String s) {
        code = s;
    }
    private String code;

    public String getCode() {
        return code;
    }
}
