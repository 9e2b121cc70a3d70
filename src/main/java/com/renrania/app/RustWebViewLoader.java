/*
 * Loads a string into the RustWebView, either as HTML data or as a URL, depending on action.
 */
package com.renrania.app;

public final class RustWebViewLoader implements Runnable {
	// 0 — загрузить HTML, иначе — загрузить URL.
	public final int action;

	public final RustWebView webView;

	public final String content;

	public RustWebViewLoader(RustWebView webView, String content, int action) {
		this.action = action;
		this.webView = webView;
		this.content = content;
	}

	@Override
	public final void run() {
		switch(this.action) {
			case 0:
				// With a null encoding the content is not decoded as base64.
				this.webView.loadData(this.content, "text/html", null);
				return;
			default:
				this.webView.loadUrl(this.content);
		}
	}
}
