/*
 * Click listener for a JavaScript dialog button that dismisses the dialog and then confirms or
 * cancels the JsResult.
 */
package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
	// 0 и 1 подтверждают результат, остальные значения его отменяют.
	public final int action;

	public final JsResult result;

	public JsResultClickListener(JsResult result, int action) {
		this.action = action;
		this.result = result;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The which argument is not consulted, so only action decides the outcome, whichever
		// button was pressed.
		switch(this.action) {
			case 0:
				dialog.dismiss();
				this.result.confirm();
				return;
			case 1:
				dialog.dismiss();
				this.result.confirm();
				return;
			case 2:
				dialog.dismiss();
				this.result.cancel();
				return;
			default:
				dialog.dismiss();
				this.result.cancel();
		}
	}
}
