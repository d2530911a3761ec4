/*
 * A feedback screen. The user types a question and sends it in a ProgressTask through SuggestPro.
 * On success, the list of that user's questions and replies is rebuilt. Opening the screen loads
 * the list with a server fetch, while a reload after sending does not fetch. The adapter reads
 * mSuggestLst, which is replaced only when a load succeeds.
 */
package com.nd.rj.common.suggest.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.suggest.SuggestPro;
import com.nd.rj.common.suggest.entity.SuggestInfo;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

/**
 * 意见反馈：提交问题，并列出该用户的问题及回复
 */
public class UISubmitOpinionAty extends Activity {
	private long mUid;
	private String mProdId;
	private String mProdName;

	private EditText mEdtSuggest;
	private ArrayList<SuggestInfo> mSuggestLst = new ArrayList<SuggestInfo>();
	private SuggestAdapter mAdapter = new SuggestAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_suggest_submitopinion);

		// The user id defaults to 0 when the intent has no USER_ID. The product extras are null
		// when missing.
		mUid = getIntent().getLongExtra("USER_ID", 0);
		mProdId = getIntent().getStringExtra("PROD_ID");
		mProdName = getIntent().getStringExtra("PROD_NAME");

		// The question text is typed in the view with id edtBlogId.
		mEdtSuggest = (EditText) findViewById(R.id.edtBlogId);
		((ListView) findViewById(R.id.SuggestList)).setAdapter(mAdapter);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		// 进入时从服务器下载回复
		loadList(true);
	}

	private void submit() {
		// Trimmed, so input made only of spaces counts as empty and is rejected before any upload.
		final String question = mEdtSuggest.getText().toString().trim();
		if (question.length() == 0) {
			Toast.makeText(this, R.string.suggest_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		new ProgressTask(this, R.string.suggest_uploading) {
			@Override
			protected Integer doInBackground(Void... params) {
				return SuggestPro.getInstance(mContext).addNewSuggest(mContext, mUid, mProdId, mProdName, question);
			}

			@Override
			protected void doSuccess() {
				Toast.makeText(mContext, R.string.suggest_success, Toast.LENGTH_SHORT).show();
				// The field is cleared only after a successful send, so text is kept for a retry
				// when sending fails.
				mEdtSuggest.setText("");
				// false skips the server fetch and only rebuilds the list.
				loadList(false);
			}

			@Override
			protected void doFail(int result) {
				Toast.makeText(mContext, R.string.suggest_fail, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	// bDown 为 true 时先从服务器取回复
	private void loadList(final boolean bDown) {
		// A fresh list is filled for each load and swapped in only in doSuccess, so the adapter
		// never reads a half-filled list, and a failed load keeps the old rows.
		final ArrayList<SuggestInfo> lst = new ArrayList<SuggestInfo>();
		new ProgressTask(this, R.string.suggest_downing) {
			@Override
			protected Integer doInBackground(Void... params) {
				return SuggestPro.getInstance(mContext).getSuggestList(mContext, mProdId, mUid, lst, bDown);
			}

			@Override
			protected void doSuccess() {
				mSuggestLst = lst;
				// Called after the swap, so the ListView recounts against the new list.
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private class SuggestAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSuggestLst.size();
		}

		@Override
		public Object getItem(int position) {
			return mSuggestLst.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, since rows have no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and its two texts are overwritten.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.nd_suggest_item, parent, false);
			}
			SuggestInfo obj = mSuggestLst.get(position);
			((TextView) convertView.findViewById(R.id.suggestText)).setText(obj.ASK_DATE + "  " + obj.QUEST);
			((TextView) convertView.findViewById(R.id.respondText)).setText(
					getString(R.string.suggest_reply) + obj.ANSWER + "  " + obj.ANSWER_TIME);
			return convertView;
		}
	}
}
