package com.renrania.app;

import android.webkit.ValueCallback;

public final class EvalValueCallback implements ValueCallback {
	public final int $callbackId;

	public final RustWebView $webView;

	public EvalValueCallback(RustWebView rustWebView, int callbackId) {
		this.$webView = rustWebView;
		this.$callbackId = callbackId;
	}

	@Override
	public final void onReceiveValue(Object received) {
		// The view id and callback id let the native side match this value to the eval request
		// that is waiting for it.
		String value = (String) received;
		RustWebView webView = this.$webView;
		String viewId = webView.viewId;
		Rust.onEval(viewId, this.$callbackId, value);
	}
}
