/*
 * Holds the arguments of the publishDownload command; the constructor sets the three strings to
 * empty and toGallery stays false unless the argument parser supplies values.
 */
package com.plugin.download;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PublishDownloadArgs {
    private final String sourcePath;
    private final String fileName;
    private final String mimeType;
    private boolean toGallery;

    public PublishDownloadArgs() {
        sourcePath = "";
        fileName = "";
        mimeType = "";
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final String getSourcePath() {
        return this.sourcePath;
    }

    public final boolean getToGallery() {
        return this.toGallery;
    }
}
