/*
 * Note body editor that inflates its own layout, binds the RichEditText inside it and applies the
 * configured font size. HTML comes in through setText, which parses it into styled spans. It goes
 * out through getHtml, which serialises the spans, merges redundant tags with
 * RichEditor.handleResult and turns paragraph breaks into line breaks. setState switches between a
 * read-only view mode and editable modes. The focus and listener helpers forward straight to the
 * inner field.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.BaseEditActivity;
import com.nd.meetingrecord.lib.config.ConfigController;

public class NoteEditor extends RichEditor {
	
	protected BaseEditActivity.EditState mEditState;
	
	public NoteEditor(Context context) {
		super(context);
	}
	
	public NoteEditor(Context context, AttributeSet attr) {
		super(context, attr);
		// The layout must be inflated before initView, because initView finds etEditContent among
		// the inflated children.
		LayoutInflater.from(context).inflate(R.layout.note_editor, this, true);
		initView();
	}
	
	public String getHtml() {
		String result = handleResult(Html.toHtml(getText()));
		// 如果原始文档中存在“<p></p>”的节点，而且没有在此段落中输入字符的话会转换为两个换行，这里转换为两个换行符
		result = result.replace("</p>\n<p>", "<br><br>");
		return result;
	}
	
	@Override
	public void setText(String text) {
		Spanned spannable = Html.fromHtml(text);
		if (spannable.length() > 0) {
			// A single trailing space left by the HTML parse is dropped, so "abc " becomes "abc".
			// Empty input clears the field.
			if (spannable.charAt(spannable.length() - 1) == ' ')
				mEditText.setText(spannable.subSequence(0, spannable.length() - 1));
			else
				mEditText.setText(spannable);
		} else
			mEditText.setText("");
	}
	
	@Override
	protected void initView() {
		mEditText = (RichEditText) findViewById(R.id.etEditContent);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ConfigController.getInstance()
			.getFontSize());
	}
	
	@Override
	protected void setListener() {
	}
	
	public void focusText() {
		mEditText.requestFocus();
	}

	/**
	 * View state makes the field unfocusable and blocks long-press; any other state restores focus
	 * by touch and re-enables long-press.
	 */
	public void setState(BaseEditActivity.EditState es) {
		mEditState = es;
		if (es == BaseEditActivity.EditState.esView) {
			mEditText.setFocusable(false);
			mEditText.setLongClickable(false);
		} else {
			mEditText.setFocusable(true);
			mEditText.setFocusableInTouchMode(true);
			mEditText.setLongClickable(true);
		}
	}
	
	public void addTextChangedListener(TextWatcher tw) {
		mEditText.addTextChangedListener(tw);
	}
}
