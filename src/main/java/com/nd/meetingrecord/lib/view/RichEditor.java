/*
 * Base layout that wraps a RichEditText and moves text between HTML and the field. Subclasses must
 * assign mEditText in initView before the other methods are used. Output for the mobile edit view
 * runs getHtmlContent → handleEditContent → handleResult → ConvertToEditSpan, which wraps each
 * text run in an editable span. setText takes a simpler route: it unescapes a few entities and
 * turns newlines into spaces.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RichEditor extends LinearLayout {
	public RichEditText mEditText;
		
	public RichEditor(Context context) {
		super(context);
	}
	
	public RichEditor(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public Editable getText() {
		return mEditText.getText();
	}
	
	// 特殊符号转换
	protected String handleResult(String result) {
		// Each regexReplace pass deletes a closing-then-reopening tag run that sits between text,
		// so adjacent runs of the same style merge; for example "a</b><b>c" becomes "ac". The
		// lookarounds skip runs that touch other tags. After that, numeric character references
		// are decoded one at a time, rescanning from the start each time, so "&#65;" becomes "A".
		StringBuilder buf = new StringBuilder(result);
		int offset;

		offset = "</u><u>".length();
		buf = regexReplace("(?<!>)</u><u>(?!<)", buf, offset);

		offset = "</i><i>".length();
		buf = regexReplace("(?<!>)</i><i>(?!<)", buf, offset);

		offset = "</i></i><i><i>".length();
		buf = regexReplace("(?<!>)</[ui]></[ui]><[ui]><[ui]>(?!<)", buf, offset);

		offset = "</i></i><i><i>".length();
		buf = regexReplace("(?<!>)</[ub]></[ub]><[ub]><[ub]>(?!<)", buf, offset);

		offset = "</i></i><i><i>".length();
		buf = regexReplace("(?<!>)</[ib]></[ib]><[ib]><[ib]>(?!<)", buf, offset);

		offset = "</i></i></i><i><i><i>".length();
		buf = regexReplace("(?<!>)</[uib]></[uib]></[uib]><[uib]><[uib]><[uib]>(?!<)", buf, offset);

		offset = "</b><b>".length();
		buf = regexReplace("(?<!>)</b><b>(?!<)", buf, offset);

		Pattern pattern = Pattern.compile("&#(x)?([^&]{1,5});");
		Matcher m = pattern.matcher(buf);
		while (m.find()) {
			buf.replace(m.start(), m.start() + m.group().length(), Html.fromHtml(m.group()).toString());
			m = pattern.matcher(buf);
		}

		return buf.toString();
	}

	// 转换编辑态的运行符
	private String handleEditContent(String result) {
		// The last character of the serialised HTML is dropped before cleaning, unless the string
		// is one character long.
		if (result.length() > 1)
			result = result.substring(0, result.length() - 1);
		result = handleResult(result);
		StringBuilder buf = new StringBuilder(result);
		return ConvertToEditSpan(buf).replace("\n", "");
	}

	/*
	 * 把一段HTML语句中的内容包进可编辑的span标签里，为手机编辑态用，如：<p>Hello World</p> 转换后：<span class="editable">Hello World</span>
	 */
	public static String ConvertToEditSpan(StringBuilder sb) {
		String begin = "<span class=\"editable\">";
		String end = "</span>";
		// The loop walks from one '>' to the next. Where text follows, it inserts the span opening
		// and puts the closing tag before the next '<'. "<p>Hi</p>" becomes "<p><span
		// class="editable">Hi</span></p>". The final substring then cuts the first 3 and last 4
		// characters, which removes the outer "<p>" and "</p>".
		int $begin, $end = 0;
		while ($end < sb.length()) {
			$begin = $end;
			int i = sb.indexOf(">", $begin);
			if (i + 1 >= sb.length())
				break;
			if (sb.charAt(i + 1) == '<') {
				$end = sb.indexOf(">", $begin + 1);
				continue;
			}
			sb.insert(i + 1, begin);
			$end = sb.indexOf("<", i + begin.length() + 1);
			sb.insert($end, end);
		}
		return sb.length() > 3 ? sb.substring(3, sb.length() - 4) : "";
	}

	private StringBuilder regexReplace(String regex, StringBuilder buf, int offset) {
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(buf);
		while (m.find()) {
			// Removes offset characters from the match start, which is the whole match for every
			// pattern handleResult passes, then rescans from the beginning.
			buf = buf.replace(m.start(), m.start() + offset, "");
			m = pattern.matcher(buf);
		}
		return buf;
	}
	
	public String getHtmlContent() {
		String content = Html.toHtml(mEditText.getText());
		return handleEditContent(content);
	}

	public void setText(String html) {
		String res = replaceHtmlEscape(html);
		mEditText.setText(res);
	}

	private String replaceHtmlEscape(String str) {
		return str.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
			.replace("\n", " ").replace("\r\n", " ");
	}

	public void setSelectionEnd() {
		mEditText.setSelection(mEditText.getText().length());
	}

	public int getSelectionEnd() {
		return mEditText.getSelectionEnd();
	}
	
	public void setSelection(int index) {
		mEditText.setSelection(index);
	}
	
	public int length() {
		return mEditText.length();
	}
	
	public void setFontSize(int fontSize) {
		mEditText.setTextSize(fontSize);
	}
	
	protected abstract void initView();
	protected abstract void setListener();
}
