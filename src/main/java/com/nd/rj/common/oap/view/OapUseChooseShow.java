/*
 * Shows the current user's stored contacts as a selectable list, filters it as the search text
 * changes, and passes the chosen contacts on. Loading runs in two stages. loadLocalThread reads
 * the local UseUser rows and posts LOAD_LOCAL. That handler shows the rows and starts loadThread,
 * which refreshes bind users and contacts from the server, rewrites the local table and posts
 * LOAD_ITEM with a fresh local read. Every list refresh also calls getExistUser, which gives the
 * adapter the selection from the "selectacc" extra. The confirm button sends that selection to
 * NdOapMisCallbackListener, and the add and search buttons open OapAddNewAcc instead.
 */
package com.nd.rj.common.oap.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.atomoperation.OperUseUser;
import com.nd.rj.common.oap.business.TodoPro;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.oap.view.adapter.UseUserAdapter;

import java.util.ArrayList;

public class OapUseChooseShow extends BaseOAPActivity implements
		OnClickListener, OnItemClickListener{

	private ListView lvContact;
	/**
	 * Backing list shared with mAdapter; it is cleared and refilled in place, so
	 * notifyDataSetChanged is enough to show new contents.
	 */
	private ArrayList<UseUser> mList;
	private EditText mSearchText;
	/**
	 * Stays null until the first list refresh calls getExistUser.
	 */
	private ArrayList<UseUser> mSelectList;
	private UseUserAdapter mAdapter;
	/**
	 * Written by loadLocalThread off the main thread and read only in the LOAD_LOCAL handler,
	 * after that thread's message arrives.
	 */
	private ArrayList<UseUser> tmp;
	protected static final int LOAD_ITEM = 0;
	private static final int LOAD_LOCAL = 1;
	private UserInfo mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_use_choose);
		initView();
	}

	private void initView() {

		findViewById(R.id.tvBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.oap_usual_contactlist);
		TextView rightBtn = (TextView)findViewById(R.id.tvDo);
		rightBtn.setText(R.string.oap_confirm);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(onFinish);
		
		lvContact = (ListView)findViewById(R.id.contactList);
		mSearchText = (EditText)findViewById(R.id.etSearchCondition);
		findViewById(R.id.search1).setOnClickListener(onFinish);
		findViewById(R.id.add_acc).setOnClickListener(onFinish);
		mSearchText.clearFocus();
		mList = new ArrayList<UseUser>();

		
		mUser = NdOapManagePlatform.getInstance().getUser();

		mSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0,int arg1, int arg2, int arg3) {
				
				// Blank text reloads every stored contact for the user; any other text runs the
				// keyword search with the untrimmed text.
				String key = mSearchText.getText().toString();
				if (key == null || "".equals(key.trim())) {
					mList.clear();
					OperUseUser.getInstance().selectUseUser(mList,mUser.getUapUid());
					mAdapter.setList(mList);
					getExistUser();
					mAdapter.notifyDataSetChanged();
				}else {
					mList.clear();
					OperUseUser.getInstance().selectUseUserSearch(mList,mUser.getUapUid(),key);
					mAdapter.setList(mList);
					getExistUser();
					mAdapter.notifyDataSetChanged();
				}
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			public void afterTextChanged(Editable arg0) {

			}
		});

		mAdapter = new UseUserAdapter(this, mList);
		lvContact.setAdapter(mAdapter);
		// Started only after mAdapter exists, because the LOAD_LOCAL handler uses it.
		new loadLocalThread().start();
	}

	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Local rows are shown first, and the server stage is started only from here, so it
			// begins after the local read has finished.
			case LOAD_LOCAL:
				mList.clear();
				mList.addAll(tmp);
				getExistUser();
				mAdapter.notifyDataSetChanged();
				new loadThread().start();
				break;
			case LOAD_ITEM:
				ArrayList<UseUser> list = (ArrayList<UseUser>) msg.obj;
				// An empty list here comes from the local re-read, or from an exception thrown
				// before it. The screen then replaces itself with OapAddNewAcc, unless it is
				// already closing.
				if (list.isEmpty() && !isFinishing()) {
					Intent t = new Intent(OapUseChooseShow.this,
							OapAddNewAcc.class);
					t.putExtra("hasValue", true);
					t.putExtra("selectacc", mSelectList);
					t.putExtra("can_choose_self", OapUseChooseShow.this.getIntent().getBooleanExtra("can_choose_self", false));
					OapUseChooseShow.this.startActivity(t);
					finish();
				} else {
					mList.clear();
					mList.addAll(list);
					getExistUser();
					mAdapter.notifyDataSetChanged();
				}
				break;

			}
		}
	};

	private void doBack(){
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvBack) {
			doBack();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {}

	private View.OnClickListener onFinish = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons leave for OapAddNewAcc and close this screen; hasValue carries whether
			// the current list is empty.
			if (v.getId() == R.id.add_acc || v.getId() == R.id.search1) {
				Intent t = new Intent(OapUseChooseShow.this,
						OapAddNewAcc.class);
				t.putExtra("hasValue", mList.isEmpty());
				t.putExtra("selectacc", mSelectList);
				t.putExtra("can_choose_self", OapUseChooseShow.this.getIntent().getBooleanExtra("can_choose_self", false));
				OapUseChooseShow.this.startActivityForResult(t,
						1004);
				finish();
			} else if (v.getId() == R.id.tvDo) {
					NdOapMisCallbackListener.onAddAcceptFinishProcess( mSelectList);
					finish();
			}
		}
	};

	public class loadLocalThread extends Thread {
		@Override
		public void run() {
			super.run();
			tmp = new ArrayList<UseUser>();
			OperUseUser.getInstance().selectUseUser(tmp,mUser.getUapUid());

			Message msg = mHandler.obtainMessage();
			msg.what = LOAD_LOCAL;

			msg.sendToTarget();

		}
	}

	public class loadThread extends Thread {
		@Override
		public void run() {
			super.run();
			ArrayList<UseUser> netList = new ArrayList<UseUser>();
			try {
				// Bind users are synced first because the contact loop below reads unit names from
				// that table.
				syncBindUser();
				// Only a return of 0 replaces the stored contacts; otherwise the existing rows are
				// kept and re-read below.
				if (TodoPro.getInstance(OapUseChooseShow.this).GetContact(
						netList) == 0) {
					OperUseUser.getInstance().DelUseUser();
					for (UseUser use : netList) {
						// A contact with no org name and an oapid other than empty or "0" takes a
						// bind user's unit name. The lookup is by reporter oapid when set, else by
						// unit id.
						if (use.orgname.equals("") && !TextUtils.isEmpty(use.oapid) && !use.oapid.equals("0")) {
							BindUser bind = new BindUser();
							if(!use.reportor_oapid.equals("")){
								OperOap.getInstance().selectBindUserByOAPID(use.reportor_oapid, bind);
								use.orgname = bind.unitname;
							}else if(!use.unitid.equals("")){
								OperOap.getInstance().selectBindUserByUNITID(use.unitid, bind);
								use.orgname = bind.unitname;
							}
						}
						OperUseUser.getInstance().InsertUseUser(use);
					}
				}
				netList.clear();
				OperUseUser.getInstance().selectUseUser(netList,mUser.getUapUid());

			} catch (Exception error) {
				error.printStackTrace();
			} finally {
				Message msg = mHandler.obtainMessage();
				msg.what = LOAD_ITEM;
				msg.obj = netList;
				msg.sendToTarget();
			}
		}

		private void syncBindUser() {
			// Clears the user's stored bind users first, so the table ends up holding only this
			// download.
			OperOap.getInstance().deletAllBindUser(mUser.getUapUid());
			ArrayList<BindUser> users = new ArrayList<BindUser>();
			ArrayList<BindUser> tmp_users = new ArrayList<BindUser>();
			NdOapManagePro.getIntance(OapUseChooseShow.this)
					.DownBindUserList(mUser.getSessionId(), users);
			boolean flag;
			// Keeps the first user for each oap_id: ids 5, 5, 7 leave two entries, 5 and 7.
			for (BindUser user : users) {
				flag = true;
				for (BindUser tmp : tmp_users) {
					if (tmp.oap_id == user.oap_id) {
						flag = false;
					}
				}
				if (flag) {
					tmp_users.add(user);
				}
			}
			for (BindUser user : tmp_users) {
				if (user.unitid != 0 && !user.username.equals("")) {
					OperOap.getInstance().InsertBindUser(user);
				}
			}
		}
	}

	private void getExistUser() {
		
		// Taken from the launching intent on every refresh and handed to the adapter; a missing
		// extra becomes an empty list.
		mSelectList = (ArrayList<UseUser>) getIntent().getSerializableExtra(
				"selectacc");
		if (mSelectList != null) {
			if (!mSelectList.isEmpty()) {
				ArrayList<UseUser> oaplist = new ArrayList<UseUser>();
				oaplist.addAll(mSelectList);
			}
		} else {
			mSelectList = new ArrayList<UseUser>();
		}
		mAdapter.setSelectList(mSelectList);
	}
}
