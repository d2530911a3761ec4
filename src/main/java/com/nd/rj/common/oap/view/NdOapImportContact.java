/*
 * Lets the user pick contacts from the phone's address book, search them, and then either return
 * the selection to the caller or submit it as new members. On start, GetContactList loads the
 * local contacts, drops nameless ones and restores any preselection passed in SELECT_CONTACT. Each
 * keystroke triggers the search button, and searches filter a backup copy of the full list. Finish
 * checks the names and, depending on LOCAL_CHOOSE, returns the selection or runs ProgressSubmit.
 * Contacts picked on the add-member screen are merged into the selection, and finish is then
 * triggered automatically.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.util.ContactFilter;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;
import java.util.Iterator;

public class NdOapImportContact extends BaseOAPActivity implements View.OnClickListener {

	/**
	 * Read from the LOCAL_CHOOSE extra. When true, finishing returns the selection to the caller
	 * instead of submitting it.
	 */
	private boolean mLocalChoose = false; // 从本地通讯录选择
	private ListView lvContact;
	private ContactAdapter mAdapter;
	/**
	 * The list shown in the ListView. After a search it holds only the filter results, not the
	 * full contact set.
	 */
	private ArrayList<ContactInfo> mList;
	private EditText mSearchText;
	private TextView tvSearch;
	private Button btnOther;
	// 当前组织
	private BindUser mCharacter;

	private TextView rightBtn;

	/**
	 * The last search text read by onSearch, used as the filter input.
	 */
	private String sSearchCondition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_import_contact);

		initView();

	}

	private void initView() {
		findViewById(R.id.tvBack).setOnClickListener(this);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.oap_import_from_phone);

		// 右侧完成按钮
		rightBtn = (TextView) findViewById(R.id.tvDo);
		rightBtn.setText(R.string.oap_finish);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(onFinish);

		lvContact = (ListView) findViewById(R.id.contactList);

		mSearchText = (EditText) findViewById(R.id.etSearchCondition);
		mSearchText.addTextChangedListener(onSearchChange);

		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(onSearch);

		btnOther = (Button) findViewById(R.id.btnAddOther);
		btnOther.setOnClickListener(this);

		mSearchText.clearFocus();

		Intent _intent = getIntent();
		// The add-other button is visible unless the caller explicitly passes NEED_ADDOTHER as
		// false.
		btnOther.setVisibility(_intent.getBooleanExtra("NEED_ADDOTHER", true) ? View.VISIBLE : View.GONE);
		// 获取当前组织
		mCharacter = (BindUser) _intent.getSerializableExtra("CUR_ORG");
		if (mCharacter != null) {
			((TextView) findViewById(R.id.curOrg)).setText(mCharacter.unitname);
		}

		mLocalChoose = _intent.getBooleanExtra("LOCAL_CHOOSE", false);
		// Loading starts only after every view and listener is set up, because doSuccess uses
		// lvContact and creates the adapter that the other listeners rely on.
		new GetContactList(this, R.string.oap_getting).execute();
	}

	private void doBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvBack) {
			doBack();
		} else if (id == R.id.btnAddOther) {
			// 添加其他成员
			Intent _intent = new Intent(this, NdOapAddMember.class);
			// Request code 1003 matches the case in onActivityResult that merges the returned
			// contacts.
			startActivityForResult(_intent, 1003);
		}

	}

	/**
	 * transData:数据源转换
	 * 
	 */
	private void transData(final ArrayList<ContactInfo> souce, ArrayList<ContactInfo> target) {
		// Copies element references only, so source and target share the same ContactInfo objects,
		// and source is left unchanged.
		target.clear();
		for (ContactInfo contactInfo : souce) {
			target.add(contactInfo);
		}
	}

	/**
	 * filtData:数据过滤
	 * 
	 */
	private void filtData() {
		// Empties the list object the adapter currently holds before mList is pointed at the new
		// filter result. The full set survives in the separate backup list. The list and the
		// pinyin setting are handed to ContactFilter through static setters, so they must be set
		// before doFilter runs.
		mList.clear();
		ContactFilter.setToBeFilteredContactInfosList(mBakContactList);
		ContactFilter.setQuanpinSupported(true);
		mList = (ArrayList<ContactInfo>) ContactFilter.doFilter(sSearchCondition);
	}

	private View.OnClickListener onSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sSearchCondition = mSearchText.getText().toString();
			// An empty search restores the full backup. If no search has run yet, the backup is
			// null and the adapter keeps what it already shows.
			if (TextUtils.isEmpty(sSearchCondition)) {
				if (mBakContactList != null) {
					mAdapter.setList(mBakContactList);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				new SearchContactList(NdOapImportContact.this, R.string.oap_searching).execute();
			}
		}
	};

	private View.OnClickListener onFinish = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Strips apostrophes from each selected name in place. It stops at the first name that
			// is blank after trimming, shows a toast and leaves the screen open, with the names
			// checked so far already stripped.
			if (null != mAdapter.mSelectList) {
				Iterator<ContactInfo> iterator = mAdapter.mSelectList.iterator();
				ContactInfo c;
				while (iterator.hasNext()) {
					c = iterator.next();
					c.name = c.name.replace("'", "");
					if (TextUtils.isEmpty(c.name.toString().trim())) {
						Toast.makeText(getBaseContext(), "名字不能为空", Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The callback is told first, and then the selection is returned inside the same
				// intent that started this screen.
				if (mLocalChoose) {
					NdOapMisCallbackListener.onAddMemberFinishProcess(mAdapter.mSelectList);
					Intent _data = getIntent();
					_data.putExtra("SELECT_CONTACT", mAdapter.mSelectList);
					setResult(RESULT_OK, _data);
					finish();
				} else {
					// An empty selection just closes the screen, with no submission and no
					// explicit result.
					if (!mAdapter.mSelectList.isEmpty()) {
						new ProgressSubmit(NdOapImportContact.this, R.string.oap_submitting).execute();
					} else {
						finish();
					}
				}
			}
		}
	};

	/**
	 * Backup of the full contact list. It is created on the first non-empty search and stays null
	 * until then.
	 */
	private ArrayList<ContactInfo> mBakContactList;

	private class GetContactList extends ProgressTask {

		public GetContactList(Context context, int resId) {
			super(context, resId);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			mList = new ArrayList<ContactInfo>();
			return NdOapManagePro.getIntance(NdOapImportContact.this).getLocalContact(NdOapImportContact.this, mList);
		}

		@Override
		protected void doSuccess() {
			// Contacts with a null or empty name are removed before the adapter sees the list.
			Iterator<ContactInfo> iterator = mList.iterator();
			while (iterator.hasNext()) {
				ContactInfo next = iterator.next();
				if (TextUtils.isEmpty(next.name)) {
					iterator.remove();
				}
			}
			mAdapter = new ContactAdapter(NdOapImportContact.this, mList);
			lvContact.setAdapter(mAdapter);
			// 恢复数据。从其他地方返回时候。
			Intent _Oldinit = getIntent();
			ArrayList<ContactInfo> mOldSelectList;
			mOldSelectList = (ArrayList<ContactInfo>) _Oldinit.getSerializableExtra("SELECT_CONTACT");
			// Any preselection in the starting intent's SELECT_CONTACT extra is reapplied to the
			// new adapter.
			if (mOldSelectList != null && mOldSelectList.size() > 0) {
				mAdapter.addSelectContacts(mOldSelectList);
			}
		}
	}

	private class SearchContactList extends ProgressTask {
		public SearchContactList(Context context, int resId) {
			super(context, resId);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The backup is taken only when it is missing or empty, and it comes from mList as
			// loaded. Later searches therefore filter the full set, not the previous results.
			if (null == mBakContactList || mBakContactList.size() == 0) {
				mBakContactList = new ArrayList<ContactInfo>();
				transData(mList, mBakContactList);
			}
			filtData();
			// The return value is fixed; the filtered contacts travel back in mList.
			return 0;
		}

		@Override
		protected void doSuccess() {
			mAdapter.setList(mList);
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1003:
			if (resultCode == RESULT_OK) {

				ArrayList<ContactInfo> tempContact = (ArrayList<ContactInfo>) data
				    .getSerializableExtra("SELECT_CONTACT");

				// Contacts chosen on the add-member screen join the current selection.
				mAdapter.mSelectList.addAll(tempContact);
				mAdapter.notifyDataSetChanged();

				// Clicking finish programmatically runs the merged selection through name checking
				// and then returns or submits it at once.
				rightBtn.performClick();
			}
			break;
		default:
			break;
		}
	}

	private class ProgressSubmit extends ProgressTask {

		public ProgressSubmit(Context context, int resId) {
			super(context, resId);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Submits the whole selection with the session id and user id, and passes mErrorMsg so
			// AddMember can fill in an error message.
			return NdOapManagePro.getIntance(NdOapImportContact.this).AddMember(
			    mAdapter.mSelectList, NdOapManagePlatform.getInstance().getUser().getSessionId(),
			    NdOapManagePlatform.getInstance().getUser().getOapUid(), mErrorMsg);
		}

		@Override
		protected void doSuccess() {
			Toast.makeText(NdOapImportContact.this, R.string.oap_submit_success, Toast.LENGTH_SHORT).show();
			// When the direct_back extra is true, the success screen is skipped and this screen
			// simply closes.
			boolean flag = getIntent().getBooleanExtra("direct_back", false);
			if (!flag) {
				startActivity(new Intent(NdOapImportContact.this, NdOapAddMemberSuccess.class));
			}
			finish();
		}

		@Override
		protected void doFail(int result) {
			super.doFail(result);
			// On failure the list is redrawn and the selection is kept, so the user can try again.
			mAdapter.notifyDataSetChanged();
		}
	}

	private TextWatcher onSearchChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every text change runs the search listener, so each keystroke either starts a
			// SearchContactList or restores the full list.
			tvSearch.performClick();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
