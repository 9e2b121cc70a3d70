package com.renrania.app;

import android.webkit.ValueCallback;

// To listen to the eval function (to have a returned value)
public final class EvalCallback implements ValueCallback {
    public final RustWebView webView;
    public final int callbackId;

    public EvalCallback(RustWebView webView, int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    /**
     * Passes the script result on to Rust with the view and callback ids; non-string values throw
     * ClassCastException.
     */
    @Override
    public final void onReceiveValue(Object value) {
        Rust.onEval(this.webView.viewId, this.callbackId, (String) value);
    }
}
