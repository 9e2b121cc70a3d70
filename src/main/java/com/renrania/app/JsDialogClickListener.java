/*
 * Handles a button press on a JavaScript dialog. It dismisses the dialog, then confirms the
 * JsResult for kinds 0 and 1 and cancels it for kind 2 and any other kind. The which argument is
 * ignored, so only the kind fixed at construction decides the outcome.
 */
package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            case 2:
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
