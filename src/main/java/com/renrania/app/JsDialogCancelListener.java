/*
 * Handles a cancelled JavaScript dialog by dismissing it and cancelling its JsResult. Every kind
 * takes the same path.
 */
package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                // The JsResult must be settled, or the page's script stays blocked waiting for the
                // dialog's answer.
                this.result.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            default:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
        }
    }
}
