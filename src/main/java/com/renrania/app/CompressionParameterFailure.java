/*
 * Carries a compression reason code as a checked exception, so a catcher can read the code from
 * reason instead of parsing the message.
 */
package com.renrania.app;

/**
 * Checked failure for encoding parameters that are invalid or unsupported; it keeps its
 * compression reason code both as the message and as a field.
 */
public final class CompressionParameterFailure extends Exception {
    public final String reason;

    public CompressionParameterFailure(String reason) {
        super(reason);
        this.reason = reason;
    }
}
