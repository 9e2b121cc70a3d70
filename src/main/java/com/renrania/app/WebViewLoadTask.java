package com.renrania.app;

/**
 * Kind 0 loads content as an HTML string with null encoding. Any other kind treats content as a
 * URL.
 */
public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView webView;
    public final String content;

    public WebViewLoadTask(RustWebView rustWebView, String str, int i) {
        this.kind = i;
        this.webView = rustWebView;
        this.content = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.content;
        RustWebView rustWebView = this.webView;
        switch (i) {
            case 0:
                rustWebView.loadData(str, "text/html", null);
                return;
            default:
                rustWebView.loadUrl(str);
                return;
        }
    }
}
