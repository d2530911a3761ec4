/*
 * Shows or hides the soft keyboard for an EditText through the activity's InputMethodManager.
 */
package com.nd.rj.common.oap.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CommonFun {

	/**
	 * 显示或隐藏软键盘
	 */
	public static void SetImeVisibility(Activity activity, EditText editText, boolean visible) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			// The field takes focus first so that the keyboard opens for it. Hiding only needs the
			// field's window token.
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
