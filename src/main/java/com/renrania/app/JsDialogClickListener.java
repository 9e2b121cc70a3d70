package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Button handler for a JavaScript dialog. Kinds 0 and 1 confirm; kind 2 and any other kind cancel.
 * Every kind dismisses the dialog before answering.
 */
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int i) {
        this.kind = i;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        JsResult jsResult = this.result;
        switch (i2) {
            case 0:
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 2:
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
