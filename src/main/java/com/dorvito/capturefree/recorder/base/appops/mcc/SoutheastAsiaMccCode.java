/*
 * Six constants, each storing one three-digit code string that the private constructor receives
 * and getCode returns.
 */
package com.dorvito.capturefree.recorder.base.appops.mcc;

//东南亚地区
public enum SoutheastAsiaMccCode {
    INDONESIA("510"),
    MALAYSIA("502"),
    SINGAPORE("525"),
    PHILIPPINES("515"),
    VIETNAM("452"),
    THAILAND("520");
    private SoutheastAsiaMccCode(String s) {
        code = s;
    }
    private String code;

    public String getCode() {
        return code;
    }
}
