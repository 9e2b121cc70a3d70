/*
 * Checked exception that carries a short failure code as both its message and its reason field.
 */
package com.renrania.app;

public final class CompressionInspectionFailure extends Exception {
    public final String reason;

    public CompressionInspectionFailure(String reason) {
        super(reason);
        this.reason = reason;
    }
}
