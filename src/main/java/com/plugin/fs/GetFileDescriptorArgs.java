/*
 * Carries the uri and mode strings of the getFileDescriptor command; mode goes to the content
 * resolver or to ParcelFileDescriptor.parseMode.
 */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class GetFileDescriptorArgs {
    public String mode;
    public String uri;

    public final String getMode() {
        return this.mode;
    }

    public final String getUri() {
        return this.uri;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }
}
