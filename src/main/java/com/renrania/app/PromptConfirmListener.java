/*
 * Handles a JavaScript prompt's confirm button by dismissing the dialog and confirming the
 * JsPromptResult with the entered text trimmed at both ends.
 */
package com.renrania.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
	public final EditText input;

	public final JsPromptResult result;

	public PromptConfirmListener(EditText input, JsPromptResult result) {
		this.input = input;
		this.result = result;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String text = this.input.getText().toString();
		int end = text.length() - 1;
		int start = 0;
		boolean startFound = false;
		// Отбрасывает пробелы и управляющие символы с обоих концов.
		while (start <= end) {
			// The front character is tested until startFound is set, and the back character after
			// that; any char up to U+0020 counts as blank.
			boolean whitespace = text.charAt(!startFound ? start : end) <= ' ';
			if (!startFound) {
				if (!whitespace) {
					startFound = true;
				} else {
					start++;
				}
			} else if (whitespace) {
				end--;
			} else {
				break;
			}
		}
		// For "  ab " start stops at 2 and end at 3, giving "ab". Text that is all blank leaves
		// start past end and yields an empty string.
		String trimmed = text.subSequence(start, end + 1).toString();
		this.result.confirm(trimmed);
	}
}
