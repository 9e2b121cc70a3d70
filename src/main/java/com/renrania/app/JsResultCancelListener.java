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
		JsResult current;
		switch(this.action) {
			case 0:
				current = this.result;
				dialog.dismiss();
				current.cancel();
				return;
			case 1:
				current = this.result;
				dialog.dismiss();
				current.cancel();
				return;
			default:
				current = this.result;
				dialog.dismiss();
				current.cancel();
		}
	}
}
