/*
 * Checked exception that wraps a cause; its message is the cause's toString().
 */
package com.dorvito.screen.recorder.report.error;

public class ReportException extends Exception {

    public ReportException(Throwable cause) {
        super(cause);
    }
}
