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
				RustWebView htmlView = this.webView;
				String html = this.content;
				// A null encoding means the content is not base64 and is read as URL-encoded text.
				htmlView.loadData(html, "text/html", (String)null);
				return;
			default:
				RustWebView urlView = this.webView;
				String url = this.content;
				urlView.loadUrl(url);
		}
	}
}
