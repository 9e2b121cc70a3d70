/*
 * Loads content into a RustWebView from whichever thread runs the task. Kind 0 passes the content
 * to loadData as text/html with a null encoding. Any other kind passes it to loadUrl as a URL.
 */
package com.renrania.app;

public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView webView;
    public final String content;

    public WebViewLoadTask(RustWebView webView, String content, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.webView.loadData(this.content, "text/html", null);
                return;
            default:
                this.webView.loadUrl(this.content);
                return;
        }
    }
}
