package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancel handler for a JavaScript dialog. Every kind dismisses and cancels the result, so the page
 * gets an answer even when no button was pressed.
 */
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int i) {
        this.kind = i;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        int i = this.kind;
        JsResult jsResult = this.result;
        switch (i) {
            case 0:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            default:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
        }
    }
}
