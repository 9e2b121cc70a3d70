/*
 * Cancel listener for a JavaScript dialog: canceling dismisses the dialog and cancels the
 * JsResult.
 */
package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
	public final int action;

	public final JsResult result;

	public JsResultCancelListener(JsResult result, int action) {
		this.action = action;
		this.result = result;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// All three branches do the same thing, so the value of action does not change the
		// outcome.
		switch(this.action) {
			case 0:
				dialog.dismiss();
				this.result.cancel();
				return;
			case 1:
				dialog.dismiss();
				this.result.cancel();
				return;
			default:
				dialog.dismiss();
				this.result.cancel();
		}
	}
}
