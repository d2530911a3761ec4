/*
 * Edits the text to share and shows the SNSModleMgr image if one exists, with a live count of
 * characters left. On send it rejects empty or too-long text, then finishes at once. A background
 * thread then posts to each bound service in turn and reports each result, and the end, to the
 * SNSShare listener on the UI thread.
 */
package com.nd.rj.common.microblogging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.microblogging.help.ConfigSet;
import com.nd.rj.common.microblogging.help.StrFun;

import java.util.ArrayList;

/**
 * 编辑微博内容（及 SNSModleMgr 中的图片），发送到所有已绑定的微博
 */
public class SNSEditWeiBo extends Activity {
	private static final int MAX_LENGTH = 140; //微博字数上限

	private EditText m_edtBlog;
	private TextView m_tvCount;
	private SNSModleMgr m_mgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_sns_edit);

		m_mgr = SNSModleMgr.GetInstance(this);
		m_edtBlog = (EditText) findViewById(R.id.edtBlog);
		m_tvCount = (TextView) findViewById(R.id.textViewHit);
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		Bitmap bm = m_mgr.GetBitMap();
		if (bm != null) {
			ivImage.setImageBitmap(bm);
		} else {
			ivImage.setVisibility(View.GONE);
		}

		m_edtBlog.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The count can go negative, and onSend then refuses to send.
				m_tvCount.setText(String.format(getString(R.string.sns_count_hint), getRemain()));
			}
		});
		// Set after the watcher is added, so the starting text also updates the count.
		m_edtBlog.setText(getIntent().getStringExtra(ExtraParam.SNS_CONTENT));

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSend).setOnClickListener(onSend);
	}

	// 剩余字数：每条微博还要附上"来自"的文字，按最长的扣除
	private int getRemain() {
		// Example: if the longest from text counts 10 and the content counts 100, 140 - 10 - 100
		// leaves 30.
		return MAX_LENGTH - SNSShare.getMaxFromWhereLength() - StrFun.getSNSStringLength(m_edtBlog.getText().toString());
	}

	private View.OnClickListener onSend = new View.OnClickListener() {
		public void onClick(View v) {
			// The trimmed text is checked and sent, so whitespace-only input counts as empty.
			// getRemain still counts the untrimmed editor text.
			String content = m_edtBlog.getText().toString().trim();
			if (content.length() == 0) {
				Toast.makeText(SNSEditWeiBo.this, R.string.sns_empty, Toast.LENGTH_SHORT).show();
			} else if (getRemain() < 0) {
				Toast.makeText(SNSEditWeiBo.this, R.string.sns_content_too_long, Toast.LENGTH_SHORT).show();
			} else {
				// The application context is used because the activity finishes while the thread
				// is still sending.
				send(getApplicationContext(), content);
				finish();
			}
		}
	};

	/**
	 * 在后台线程逐个发送到已绑定的微博，结果在主线程通知 SNSShare 的监听
	 */
	private void send(final Context ctx, final String content) {
		// Created on the UI thread, so the posted callbacks run there.
		final Handler handler = new Handler();
		// The listener is read once, before the thread starts, and a later change does not affect
		// this send.
		final SNSShare.OnShareProcessListener listener = SNSShare.getInstance().getShareProcessListener();
		new Thread() {
			@Override
			public void run() {
				ConfigSet set = new ConfigSet(ctx);
				ArrayList<Object> items = ConfigFile.getInstance(ctx).GetSNSSupport();
				for (int i = 0; i < items.size(); i++) {
					SNSType type = (SNSType) items.get(i);
					if (!set.getBindState(type.snstype, false))
						continue;
					notify(type, SNSShare.OnShareProcessListener.SNS_SEND_WAIT);
					// A null from text sends the content alone. Otherwise the from text is
					// appended, the space getRemain set aside for it.
					String from = SNSShare.getFromWhere(type.snstype);
					int nRes = m_mgr.SendContentByBitmap(type.snstype, from == null ? content : content + from, m_mgr.GetBitMap());
					// 0 counts as success, and any other result as failure.
					notify(type, nRes == 0 ? SNSShare.OnShareProcessListener.SNS_SEND_SUCCESS
							: SNSShare.OnShareProcessListener.SNS_SEND_FIALURE);
				}
				// Sent after the loop even when no service is bound, so the listener always learns
				// the batch ended.
				notify(null, 0);
			}

			// type 为 null 表示全部发送完成
			private void notify(final SNSType type, final int iSendStatus) {
				// With no listener nothing is posted, but sending still goes ahead.
				if (listener == null)
					return;
				handler.post(new Runnable() {
					public void run() {
						if (type == null) {
							listener.OnFinish();
						} else {
							listener.OnItemFinishRes(type.snstype, type.snsname, iSendStatus);
						}
					}
				});
			}
		}.start();
	}
}
