/*
 * EditText that passes each selection change, after the framework has handled it, to one optional
 * OnSelectionChange callback. Setting a new callback replaces the old one.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RichEditText extends EditText {
	public interface OnSelectionChange {
		void onChange(int start, int end);
	}

	private OnSelectionChange onSelectionChanged;

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectionChanged(OnSelectionChange onSelectionChanged) {
		this.onSelectionChanged = onSelectionChanged;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);

		// The callback is null until set, so earlier changes reach nobody.
		if (onSelectionChanged != null)
			onSelectionChanged.onChange(selStart, selEnd);
	}
}
