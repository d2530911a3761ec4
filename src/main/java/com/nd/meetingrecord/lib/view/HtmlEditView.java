/*
 * Shows an HTML file in a WebView so its text can be edited in place, and turns the edited page
 * back into plain HTML. initHtmlEdit copies the bundled script assets into the parent directory. A
 * background task then rewrites the source into an editable copy by injecting script tags, a
 * leading and a trailing insertion block, and editable spans around text runs, and loads that
 * copy. Page script calls back through the "note" bridge to swap the WebView for a native text
 * panel and record the edit mode in insertFlag. The OK button reads that flag to send the escaped
 * text back as a JavaScript call. startGetHtml asks the page for its markup, and HandleEditResult
 * strips what the conversion added before passing it to the OnGetHtml listener.
 */
package com.nd.meetingrecord.lib.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nd.meetingrecord.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stacks the WebView and the edit panel llEdit in one frame; the listeners below keep exactly one
 * of them visible at a time.
 */
public class HtmlEditView extends FrameLayout {
	private Context mContext;
	private LinearLayout llEdit;
	private EditText mEditText;
	private WebView wvContent;
	private Button mHtmlOkBtn;
	private Button mHtmlCancelBtn;
	/**
	 * Absolute path of the converted copy, built from mParentPath by getEditableHtmlName; it is
	 * written by handleHtmlContent and loaded in onPostExecute.
	 */
	private String mEditableHtml;
	/**
	 * Used as a plain string prefix with no separator added, so it must end with a path separator:
	 * "dir/" gives "dir/editable.html".
	 */
	private String mParentPath;
	private String mHtmlFileName;
	/**
	 * Asset folder whose contents are copied into mParentPath, the directory the editable copy
	 * lives in, so the relative script sources in JSSRC_HTML resolve against the copied files.
	 */
	private static final String HtmlEditLib = "htmledit";

	public HtmlEditView(Context context) {
		super(context);
		initView(context);
	}

	public HtmlEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HtmlEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_htmledit, this);
		llEdit = (LinearLayout) findViewById(R.id.llEdit);
		llEdit.setVisibility(View.GONE);
		wvContent = (WebView) findViewById(R.id.wvContent);
		wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wvContent.setVisibility(View.VISIBLE);
		wvContent.bringToFront();
		wvContent.setWebChromeClient(webChromeClient);
		wvContent.setWebViewClient(contentClient);
		wvContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wvContent.getSettings().setJavaScriptEnabled(true);
		mEditText = (EditText) findViewById(R.id.editText);
		mHtmlOkBtn = (Button) findViewById(R.id.confirm_edit);
		mHtmlCancelBtn = (Button) findViewById(R.id.cancel_edit);
	}

	/**
	 * Runs the file conversion off the UI thread behind a cancelable progress dialog, then loads
	 * the result; messageId is the string resource shown in the dialog.
	 */
	private class DoHandleContent extends AsyncTask<Void, Void, Integer> {
		protected ProgressDialog progressDialog;
		private int messageId;

		public DoHandleContent(int messageId) {
			this.messageId = messageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(mContext
					.getString(messageId));
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consumes only the search key; every other key goes on to the dialog's
					// default handling.
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_SEARCH:
						return true;
					default:
						return false;
					}
				}

			});
			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {

				// Dismissal is guarded so an exception here does not stop the page load that
				// follows.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			wvContent.loadUrl("file://" + mEditableHtml);
			wvContent.setWebViewClient(contentClient);
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.html_edit_hint),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			handleHtmlContent();
			return null;
		}
	}

	/**
	 * Reads mHtmlFileName, converts it and writes the result to mEditableHtml. I/O errors are only
	 * printed, and the input stream is closed in the finally block either way.
	 */
	private void handleHtmlContent() {

	
		FileInputStream htmlis = null;
		try {
			htmlis = new FileInputStream(new File(mHtmlFileName));
			String editAble = ConverToEditFile(htmlis);

			writeFileData(mEditableHtml, editAble);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (htmlis != null) {
				try {
					htmlis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * HandleEditResult removes this block by exact text match, so it must stay identical to what
	 * ConverToEditFile inserts.
	 */
	private static final String JSSRC_HTML = "\n"
			+ "\t<script type=\"text/javascript\" src=\"lib/jquery126.js\"></script>\n"
			+ "\t<script type=\"text/javascript\" src=\"lib/handler.js\"></script>\n";
	/**
	 * Both placeholder blocks are located later by their full text, both in the span loop below
	 * and during removal, so their markup must match exactly.
	 */
	private static final String ADDBEGIN_HTML = "<div class=\"addbegin\" style=\"background-color:#F1F3F5; font-size:1.0em;margin-bottom:10px;\">插入文本</div>";
	private static final String ADDLAST_HTML = "<div class=\"addlast\" style=\"background-color:#F1F3F5; font-size:1.0em;margin-top:10px;\">插入文本</div>";

	/**
	 * Upper and lower case variants are searched separately because StringBuilder.indexOf is
	 * case-sensitive; a mixed-case tag such as "<Body" matches neither.
	 */
	private static final class HTML_TAG {
		public static final String HEAD_TAG = "<HEAD";
		public static final String HEAD_TAG_LOWCASE = "<head";
		public static final String HEAD_END_TAG = "</HEAD";
		public static final String HEAD_END_TAG_LOWCASE = "</head";
		public static final String BODY_TAG = "<BODY";
		public static final String BODY_TAG_LOWCASE = "<body";
		public static final String BODY_END_TAG_LOWCASE = "</body>";
		public static final String BODY_END_TAG = "</BODY>";
		public static final String HTML_END_TAG = "</HTML>";
		public static final String HTML_END_LOWCASE_TAG = "</html>";
	}

	private String summary = "";

	/**
	 * Builds the editable document in successive passes, each searching the buffer as changed by
	 * the passes before it. Bytes are decoded with the platform default charset, the same charset
	 * writeFileData encodes with.
	 */
	private String ConverToEditFile(InputStream is) throws IOException {
		StringBuilder fileContent = new StringBuilder(new String(
				InputStreamToByte(is)));

		// 先修改文档头部 合修改引用js地址
		int headPosition = fileContent.indexOf("<HEAD");
		if (headPosition == -1) {
			headPosition = fileContent.indexOf("<head");
		}
		// With no head tag, the whole content is wrapped in a head-plus-body shell and the head is
		// taken to start at index 0.
		if (headPosition == -1) {
			fileContent
					.insert(0,
							"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			// 整个文档里面没有找到任何head和body标签,系统自动加上
			fileContent.insert(fileContent.length(), "</body>");
			headPosition = 0;
		}
		// The scripts go right after the '>' that closes the opening head tag. For example, with the
		// inserted wrapper headPosition is 0, so the scripts go at index 6, just inside the head element.
		fileContent.insert(fileContent.indexOf(">", headPosition) + 1,
				JSSRC_HTML);
		// Finds the body open tag, falling back to the head close tag. Since "<BODY" and "<body"
		// are 5 characters long, a miss gives end = -1 + 5 = 4, and 4 - 5 == -1 is how each miss
		// is detected before trying the next tag.
		int end = fileContent.indexOf(HTML_TAG.BODY_TAG)
				+ HTML_TAG.BODY_TAG.length();
		if (end - HTML_TAG.BODY_TAG_LOWCASE.length() == -1) {
			end = fileContent.indexOf(HTML_TAG.BODY_TAG_LOWCASE)
					+ HTML_TAG.BODY_TAG_LOWCASE.length();
			if (end - HTML_TAG.BODY_TAG_LOWCASE.length() == -1) {
				end = fileContent.indexOf(HTML_TAG.HEAD_END_TAG)
						+ HTML_TAG.HEAD_END_TAG.length();
				if (end - HTML_TAG.HEAD_END_TAG.length() == -1) {
					end = fileContent.indexOf(HTML_TAG.HEAD_END_TAG_LOWCASE)
							+ HTML_TAG.HEAD_END_TAG_LOWCASE.length();
				}
			}
		}

		// 找到头部的文档添加 插入文本的向文档未尾添加
		end = fileContent.indexOf(">", end) + 1;
		// The start block goes right after the '>' that ends the tag found above, so it becomes
		// the first content of the body.
		fileContent.insert(end, ADDBEGIN_HTML);

		// The end block goes before the closing body tag. If there is none, it goes before the
		// closing html tag, and failing that at the end of the document.
		int lastInsertPosition = fileContent.indexOf(HTML_TAG.BODY_END_TAG);
		if (lastInsertPosition == -1) {
			lastInsertPosition = fileContent
					.indexOf(HTML_TAG.BODY_END_TAG_LOWCASE);
			if (lastInsertPosition == -1) {
				lastInsertPosition = fileContent.indexOf(HTML_TAG.HTML_END_TAG);
				if (lastInsertPosition == -1) {
					lastInsertPosition = fileContent
							.indexOf(HTML_TAG.HTML_END_LOWCASE_TAG);
					if (lastInsertPosition == -1) {
						lastInsertPosition = fileContent.length();
					}
				}
			}
		}
		fileContent.insert(lastInsertPosition, ADDLAST_HTML);

		// 处理只能编辑的span class=editable
		int end_insert_addbegin = fileContent
				.indexOf(ADDBEGIN_HTML) + ADDBEGIN_HTML.length() - 1;

		// Walks tag by tag from the last character of the start block up to the end block. Text
		// directly after a '>' is wrapped in an editable span; for example, ">abc<p>" becomes
		// "><span class="editable">abc</span><p>". The walk stops once the next '>' is at or past
		// the end block.
		while (end_insert_addbegin < fileContent.length()) {
			int start = fileContent
					.indexOf(">", end_insert_addbegin);
			// 查找到了最后一个插入文本标签 说明所有的节点都已经处理过 则退出循环
			int end_insert_lastinsert = fileContent
					.indexOf(ADDLAST_HTML, end_insert_addbegin);
			if (start + 1 >= end_insert_lastinsert) {
				break;
			}
			// Any non-'<' character counts as text, so whitespace such as a newline between two
			// tags is wrapped as well.
			if (fileContent.charAt(start + 1) != '<') {
				fileContent.insert(start + 1,
						"<span class=\"editable\">");
				// Searching from start + 7 skips the '<' of the span just inserted at start + 1,
				// so the match is the '<' that ends the text run. The next pass then resumes from
				// the inserted "</span>".
				int endinsert = fileContent.indexOf("<", start + 7);
				end_insert_addbegin = endinsert;
				fileContent.insert(endinsert, "</span>");
			} else {
				// A tag follows immediately, so the walk moves on to the next '>'.
				end_insert_addbegin = fileContent
						.indexOf(">", end_insert_addbegin + 1);
			}

		}

		return fileContent.toString();
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * Reads one byte per call until end of stream and keeps the whole file in memory.
	 */
	private byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	private void removeEditable() {
		String HTML_EDITABLE_BEGIN = "<div><span class=\"editable\">";
		String HTML_EDITABLE_END = "</span></div>";
		int lengthBegin = HTML_EDITABLE_BEGIN.length();
		int lengEnd = HTML_EDITABLE_END.length();
	}

	/**
	 * Reverses ConverToEditFile on the markup returned by the page. It removes the first
	 * occurrence of the start block, the end block and the script block by exact text, then
	 * unwraps every editable span.
	 */
	private String HandleEditResult(StringBuilder fileContent) {
		// 清除插入的标签
		int endinsert = fileContent.indexOf(ADDBEGIN_HTML);
		fileContent.replace(endinsert, endinsert + ADDBEGIN_HTML.length(), "");

		endinsert = fileContent.indexOf(ADDLAST_HTML);
		fileContent.replace(endinsert, endinsert + ADDLAST_HTML.length(), "");

		// 清除script标签
		endinsert = fileContent.indexOf(JSSRC_HTML);
		fileContent.replace(endinsert, endinsert + JSSRC_HTML.length(), "");

		// 清除span class=editable标签
		String HTML_EDITABLE_BEGIN = "<span class=\"editable\">";
		String HTML_EDITABLE_END = "</span>";
		int lengthBegin = HTML_EDITABLE_BEGIN.length();
		int lengEnd = HTML_EDITABLE_END.length();

		int startIndex = fileContent.indexOf(HTML_EDITABLE_BEGIN, 0);
		// Each pass removes the opener at startIndex, then the first "</span>" at or after that
		// index. Searching again from the same index then finds the next opener, since the removed
		// text has moved everything left.
		while (startIndex < fileContent.length() && startIndex != -1) {
			endinsert = fileContent.indexOf(HTML_EDITABLE_BEGIN, startIndex);
			fileContent.replace(endinsert, endinsert + lengthBegin, "");

			endinsert = fileContent.indexOf(HTML_EDITABLE_END, startIndex);
			if (endinsert != -1) {
				fileContent.replace(endinsert, endinsert + lengEnd, "");
			}
			startIndex = fileContent.indexOf(HTML_EDITABLE_BEGIN, startIndex);
		}

		return fileContent.toString();
	}

	/**
	 * Deletes any existing file and recreates it, encoding with the platform default charset.
	 */
	private void writeFileData(String filename, String message)
			throws IOException {

		File file = new File(filename);
		file.delete();

		FileOutputStream os = new FileOutputStream(new File(filename));
		os.write(message.getBytes());
		os.flush();
		os.close();

	}

	/**
	 * Appends directly to mParentPath with no separator; see that field.
	 */
	public String getEditableHtmlName() {
		StringBuilder sbPath = new StringBuilder(mParentPath);
			sbPath.append("editable.html");
		 return sbPath.toString();
	}

	/**
	 * Copies an asset folder into dir recursively, replacing files that already exist. Errors on
	 * one entry are printed and the loop continues with the next.
	 */
	private void CopyAssets(String assetDir, String dir) {
		String[] files = null;

		try {
			files = getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		File mWorkingPath = new File(dir);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}

		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];
				// names containing '.' are treated as files, others as folders.
				if (fileName.contains(".")) {
					File outFile = new File(mWorkingPath, fileName);
					if (outFile.exists())
						outFile.delete();

					InputStream in = null;
					// An empty assetDir means the asset root, where names are opened without a
					// folder prefix.
					if (assetDir.length() != 0)
						in = mContext.getAssets().open(
								assetDir + "/" + fileName);
					else
						in = mContext.getAssets().open(fileName);
					OutputStream out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					// if it is folder
					if (assetDir.length() == 0)
						CopyAssets(fileName, dir + fileName + "/");
					else
						CopyAssets(assetDir + "/" + fileName, dir + fileName
								+ "/");
				}

			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Set by the bridge callbacks (0 replaces the clicked text, 1 adds at the start, 2 adds at the
	 * end) and read by onHtmlOk to choose which page function to call.
	 */
	private int insertFlag;

	// 处理html内容的 回调类
	@SuppressLint("HandlerLeak")
	private final class NoteJavaScriptInterface {
		NoteJavaScriptInterface() {
		}

		/**
		 * Strips the conversion's additions and passes the result to the listener set by
		 * startGetHtml; the listener runs on the bridge thread.
		 */
		public void getHtml(String html) {
			StringBuilder sbInserHtml = new StringBuilder(html);
			html = HandleEditResult(sbInserHtml);
			mOnGetHtml.OnGetComplete(html);
		}

		public void getTemp(String html) {

		}

		public void removeImage() {

		}

		/**
		 * Switches to the native editor prefilled with the clicked text, with the cursor at its
		 * end, in replace mode.
		 */
		public void htmldata(final String text, final String fontWeight,
				final String fontStyle, final String textDecoration) {
			wvHandler.post(new Runnable() {

				@Override
				public void run() {
					llEdit.setVisibility(VISIBLE);
					wvContent.setVisibility(GONE);
					mEditText.setText(text);
					mEditText.setSelection(mEditText.getText().length());
					mEditText.requestFocus();
					insertFlag = 0;
				}
			});
		}

		/**
		 * Opens an empty editor in start-insertion mode.
		 */
		public void addBegin() {
			wvHandler.post(new Runnable() {

				@Override
				public void run() {
					mEditText.setText("");
					llEdit.setVisibility(VISIBLE);
					wvContent.setVisibility(GONE);
					mEditText.requestFocus();
					insertFlag = 1;
				}
			});

		}

		/**
		 * Opens an empty editor in end-insertion mode.
		 */
		public void addLast() {

			wvHandler.post(new Runnable() {

				@Override
				public void run() {
					mEditText.setText("");
					llEdit.setVisibility(VISIBLE);
					wvContent.setVisibility(GONE);
					insertFlag = 2;
					mEditText.requestFocus();
				}
			});
		}
	}

	/**
	 * Returning true keeps every navigation inside this view: javascript: URLs are run through
	 * loadUrl and any other link is ignored.
	 */
	private final WebViewClient contentClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("javascript:")) {
				view.loadUrl(url);
			}
			return true;
		}
	};
	/**
	 * Replaces the page's confirm() with a native dialog. Returning true tells the WebView the
	 * dialog will settle the JsResult. OK confirms it, while the neutral button and any cancel
	 * reject it.
	 */
	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle(mContext.getString(R.string.confirm_info));
			builder.setMessage(message)
					.setPositiveButton(mContext.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
			builder.setNeutralButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			// Consumes every key, so keys never reach the dialog's default handling.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		};

		// Each progress event asks wvHandler to show the loading dialog. At 100 it hides the
		// dialog and hooks every img so a click asks for confirmation (through onJsConfirm) and
		// removes the image with jQuery, which JSSRC_HTML loads.
		public void onProgressChanged(WebView view, int progress) {
			wvHandler.sendEmptyMessage(0);
			if (progress == 100) {
				wvHandler.sendEmptyMessage(1);
				StringBuilder jsCmd = new StringBuilder();
				jsCmd.append("javascript:"
						+ "var imgs = document.getElementsByTagName(\"img\");");
				jsCmd.append("for(var i=0; i<imgs.length;i++){(function(j){imgs[j].onclick=function(e){if(confirm('是否删除选择的图片附件')==true){$(this).remove();};e.stopPropagation();return false;}})(i)}");
				wvContent.loadUrl(jsCmd.toString());

			}
			super.onProgressChanged(view, progress);
		}
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the view; bridge callbacks post through it. Message 0 creates the loading dialog once and
	 * shows it, and message 1 dismisses it and clears pd so the next load creates a fresh one.
	 */
	private final Handler wvHandler = new Handler() {

		private ProgressDialog pd;

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (pd == null) {
						pd = new ProgressDialog(mContext);
						pd.setCancelable(false);
						pd.setOnKeyListener(onPdKeyListener);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setMessage(mContext
								.getString(R.string.loading_wait));
					}
					if (!pd.isShowing()) {
						pd.show();
					}
					break;
				case 1:
					if (pd.isShowing()) {
						pd.dismiss();
						pd = null;
					}
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Consumes only the search key on the loading dialog.
	 */
	private final DialogInterface.OnKeyListener onPdKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return false;
			}
		}

	};

	/**
	 * 确定编辑内容
	 */
	private final OnClickListener onHtmlOk = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Turns newlines into <br> and wraps the text in an editable span so HandleEditResult
			// strips the wrapper later. For example, "a\nb" is sent as edit('\x3cspan
			// class=\"editable\"\x3ea\x3cbr\x3eb\x3c/span\x3e').
			String note = mEditText.getText().toString()
					.replace("\n", "<br>");
			note = "<span class=\"editable\">" + note + "</span>";
			// escape for the single-quoted JavaScript string literal
			note = escapeJsString(note);
			wvContent.clearView();
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			String jsString = "";
			switch (insertFlag) {
			case 0:
				jsString = "javascript:" + "edit('" + note + "')";
				if (note.equals("")) {
					jsString = "javascript:clean()";
				}
				wvContent.loadUrl(jsString);
				break;
			case 1:
				wvContent.loadUrl("javascript:" + "addbegin('" + note + "')");
				break;
			case 2:
				wvContent.loadUrl("javascript:" + "addlast('" + note + "')");
				break;
			}
			// Whatever the mode, the WebView is shown again and the editor hidden.
			wvContent.setVisibility(View.VISIBLE);
			llEdit.setVisibility(View.GONE);
		}
	};

	/**
	 * 取消编辑
	 */
	private final OnClickListener onHtmlCancel = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Discards the typed text; insertFlag stays as it was until the next bridge callback
			// sets it.
			wvContent.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			llEdit.setVisibility(View.GONE);
		}
	};

	/**
	 * 插入本地图片 需要在javascript中将该图片按照正确的html格式传递回来
	 * 
	 * @param fileName
	 */
	public void addHtmlImage(String fileName) {
		// The name is escaped so it stays one string argument to the page function.
		wvContent.loadUrl("javascript:" + "addImageAttach('" + escapeJsString(fileName) + "')");
	}

	private static String escapeJsString(String value) {
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again. "%" is hex-escaped because loadUrl percent-decodes javascript: URLs. The
		// two line separators would otherwise end the string literal. A null value becomes the
		// text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\"", "\\\"").replace("%", "\\x25")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
				.replace("<", "\\x3c").replace(">", "\\x3e");
	}

	/**
	 * 
	 * 插入其它附件 需要在javascript中将该附件按照正确的html格式传递回来
	 * 
	 * @param fileName
	 */
	public void addOtherAttach(String fileName) {
		// Same escaping as addHtmlImage, calling the page's addOtherAttach instead.
		wvContent.loadUrl("javascript:" + "addOtherAttach('" + escapeJsString(fileName) + "')");
	}

	/**
	 * 
	 * @param filePath
	 *            本地路径的临时html文件路径
	 * @param parentPath
	 *            还原文件路径
	 */
	public void initHtmlEdit(String filePath, String parentPath) {
		// The paths must be set first, because getEditableHtmlName reads mParentPath. Assets are
		// copied on the calling thread before the task starts.
		mParentPath = parentPath;
		mHtmlFileName = filePath;
		mEditableHtml = getEditableHtmlName();
		CopyAssets(HtmlEditLib, parentPath);
		DoHandleContent doHandle = new DoHandleContent(R.string.handling_html);
		doHandle.execute(new Void[] {});

		// When this method runs on the UI thread, onPostExecute cannot run before it returns, so
		// the bridge and button listeners are in place before the converted page loads.
		wvContent.addJavascriptInterface(new NoteJavaScriptInterface(), "note");
		mHtmlOkBtn.setOnClickListener(onHtmlOk);
		mHtmlCancelBtn.setOnClickListener(onHtmlCancel);
	}

	private OnGetHtml mOnGetHtml;

	public interface OnGetHtml {
		void OnGetComplete(String html);
	}

	/**
	 * 异步获取html内容
	 * 
	 * @param onGetHtml
	 */
	public void startGetHtml(OnGetHtml onGetHtml) {
		// The listener is stored before the page is asked, because NoteJavaScriptInterface.getHtml
		// reads this field when the page answers.
		this.mOnGetHtml = onGetHtml;
		wvContent.loadUrl("javascript:getHtml()");

	}

	public void saveHtml() {
		// Commits text still open in the editor exactly as an OK tap would; isShown is false if
		// any ancestor is hidden.
		if (llEdit.isShown()) {
			mHtmlOkBtn.performClick();
		}
	}
}
