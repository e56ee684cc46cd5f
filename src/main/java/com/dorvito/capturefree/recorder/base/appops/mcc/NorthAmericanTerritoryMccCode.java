/*
 * Maps each constant to a two-letter region tag and a three-digit code string, passed to the
 * constructor in that order. Several constants share the tag US with consecutive codes 310 through
 * 316, and getCode returns only the code.
 */
package com.dorvito.capturefree.recorder.base.appops.mcc;

// 北美领土
public enum NorthAmericanTerritoryMccCode {
    USA1("US", "310"),
    USA2("US", "311"),
    USA3("US", "312"),
    USA4("US", "313"),
    USA5("US", "314"),
    USA6("US", "315"),
    USA7("US", "316"),
    PUERTO_RICO("PR", "330"),
    VIRGIN_ISLANDS("VI", "332"),
    NORTHERN_MARIANA_ISLANDS("MP", "534"),
    GUAM("GU", "535"),
    SAMOA("AS", "544");

    private NorthAmericanTerritoryMccCode(String s, String code) {
        country = s;
        this.code = code;
    }
    private String country;
    private String code;

    public String getCode() {
        return code;
    }
}
