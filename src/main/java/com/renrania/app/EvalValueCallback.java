/*
 * Forwards the string result of a WebView JavaScript evaluation to Rust.onEval, together with the
 * view's id and the callback id this object was created with.
 */
package com.renrania.app;

import android.webkit.ValueCallback;

public final class EvalValueCallback implements ValueCallback {
	public final int callbackId;

	public final RustWebView webView;

	public EvalValueCallback(RustWebView webView, int callbackId) {
		this.webView = webView;
		this.callbackId = callbackId;
	}

	@Override
	public final void onReceiveValue(Object received) {
		String value = (String) received;
		Rust.onEval(this.webView.viewId, this.callbackId, value);
	}
}
