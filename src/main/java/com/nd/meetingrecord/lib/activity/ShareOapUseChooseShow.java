/*
 * Lets the user pick contacts to share a meeting record with, then returns that pick to the
 * caller. The starting selection comes from the "selectacc" intent extra. A background loadThread
 * downloads bound users and contacts into local tables, and its closing message makes mHandler
 * reload the selection and rebuild the list on the UI thread. refreshView merges the selected
 * users, which are shown first, with the stored contacts, while text typed in the search box swaps
 * in search results instead. The confirm button returns mSelectList with RESULT_OK and stores the
 * attend-person checkbox in a static flag.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.atomoperation.OperUseUser;
import com.nd.rj.common.oap.business.TodoPro;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.oap.view.OapAddNewAcc;
import com.nd.rj.common.oap.view.adapter.UseUserAdapter;

import java.util.ArrayList;

public class ShareOapUseChooseShow extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Backing list of the adapter; refreshView clears and refills this same object instead of
	 * replacing it.
	 */
	private ArrayList<UseUser> mList;
	private ListView lvContact;
	private UseUserAdapter mAdapter;
	private EditText mSearchText;
	
	/**
	 * Scratch list for contact and search queries; refreshView replaces it with comparePerson's
	 * result, so any holder of the old reference sees stale data after a refresh.
	 */
	private ArrayList<UseUser> tmp;
	/**
	 * Current selection, used by the adapter, the selection callback, the confirm button and
	 * loadThread; getExistUser reloads it from the intent.
	 */
	private ArrayList<UseUser> mSelectList;
	private UserInfo mUser;
	
	private LinearLayout llshare_tip;
	private CheckBox cbShareToAttendPerson;
	
	public static final String SHARE_SELECTED_USER = "shareto_list";
    public static final String SHARE_TO_ATTEND = "ShareToAttendPerson";
    
    protected static final int LOAD_ITEM = 0;
    
	/**
	 * Created while the activity is constructed, so it runs on the UI thread, where loadThread's
	 * LOAD_ITEM message is handled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LOAD_ITEM:
				// The selection is reloaded before the rebuild because refreshView reads
				// mSelectList.
				getExistUser();
				refreshView();				
				break;
			default:
				break;
			}
			// Hides the empty-list tip once anything is listed; nothing here makes it visible
			// again.
			if (mList.size() > 0) {
				llshare_tip.setVisibility(View.GONE);
			}
		}
	};
	
	
	@Override
	protected void init() {
		setContentView(R.layout.share_use_choose);
		initView();
	}
	
	
	private void initView() {
				
		TextView tvTopTitleName = (TextView) findViewById(R.id.tvTopTitleName);
		tvTopTitleName.setText(R.string.share_record);
		
		ImageButton btnTopRight = (ImageButton) findViewById(R.id.btnTopRight);
		btnTopRight.setImageResource(R.drawable.btn_sure);
		btnTopRight.setOnClickListener(onFinish);
		
		findViewById(R.id.btnTopBack).setOnClickListener(this);
		
		lvContact = (ListView)findViewById(R.id.contactList);
		
		mSearchText = (EditText)findViewById(R.id.etSearchCondition);		
		mList = new ArrayList<UseUser>();
		tmp = new ArrayList<UseUser>();
		
		mUser = DataController.getInstance().getUserInfo();
		NdOapManagePlatform.getInstance().setUserInfo(mUser);	
		
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Blank or whitespace-only text restores the full merged list; any other text
				// shows only the search matches for the current user, e.g. "  " rebuilds
				// everything while "li" shows just the matching contacts.
				String key = mSearchText.getText().toString();
				if (key == null || "".equals(key.trim())) {
					refreshView();
				} else {
					tmp.clear();
					OperUseUser.getInstance().selectUseUserSearch(tmp, mUser.getUapUid(), key);
					mAdapter.setList(tmp);
					mAdapter.notifyDataSetChanged();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mAdapter = new UseUserAdapter(this, mList);
		lvContact.setAdapter(mAdapter);
		
		findViewById(R.id.search1).setOnClickListener(onFinish);		
		findViewById(R.id.add_acc).setOnClickListener(onFinish);
		
		cbShareToAttendPerson = (CheckBox)findViewById(R.id.cbShareToAttendPerson);
		
		// The flag is static, so the checkbox keeps its last confirmed state each time this screen
		// opens within the same process.
		cbShareToAttendPerson.setChecked(Const.isShareToAttendPerson);
	
		mSearchText.clearFocus();
		
		llshare_tip = (LinearLayout)findViewById(R.id.share_tip);
		
		// Runs before the thread starts, so the adapter has a selection list before any rebuild.
		getExistUser();
			
		// The thread posts LOAD_ITEM when done, even if it fails, so the full list first appears
		// only after the download attempt.
		loadThread loadThread = new loadThread();
		loadThread.start();
		
		NdOapMisCallbackListener.setOnSelectMemberFinished(new NdOapMisCallbackListener.IAddAcceptListener() {
			
			@Override
			public void onFinished(ArrayList<UseUser> userList) {
		
				// Replaces the contents in place, so the list object held by the adapter and the
				// load thread stays the same.
				mSelectList.clear();
				mSelectList.addAll(userList);
				mSearchText.clearFocus();
				refreshView();
			}
		});
	}
	
	/**
	 * Rebuilds mList with the selected users first, in reverse order, then the contacts from the
	 * local table. tmp is replaced by the result of comparePerson.
	 */
	private void refreshView() {

		// mList must be empty before sortSelectUser appends the selected users to it.
		mList.clear();
		tmp.clear();
		//去重
		OperUseUser.getInstance().selectUseUser(tmp, mUser.getUapUid());
		PubFunction.changeSelectValue(mSelectList, tmp);
		
		sortSelectUser(mSelectList);
		tmp = PubFunction.comparePerson(mSelectList, tmp);
		
		mList.addAll(tmp);		
		
		if (mList.size() > 0) {
			llshare_tip.setVisibility(View.GONE);
		}
		
		mAdapter.setList(mList);
		mAdapter.setSelectList(mSelectList);
		mAdapter.notifyDataSetChanged();			
	}
	
	private void doBack() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnTopBack) {
			this.doBack();
		}
	}
	
	private View.OnClickListener onFinish = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The search entry and the add-account button both open the account picker with the
			// current selection under "selectacc", using request code 1004.
			if (v.getId() == R.id.add_acc || v.getId() == R.id.search1) {
				Intent t = new Intent(ShareOapUseChooseShow.this,OapAddNewAcc.class);
				t.putExtra("hasValue", true);
				t.putExtra("selectacc", mSelectList);
				startActivityForResult(t, 1004);
				
			}else if(v.getId() == R.id.btnTopRight){
				//分享给出席人复选框
				Intent intent = new Intent();
				// Saves the checkbox into the static flag that initView reads the next time the
				// screen opens.
				Const.isShareToAttendPerson = cbShareToAttendPerson.isChecked();
				intent.putExtra(SHARE_SELECTED_USER, mSelectList);
				setResult(RESULT_OK, intent);
				finish();
				
			}
			
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	private void getExistUser() {
		// A missing extra gives an empty list, so mSelectList is never null after this method.
		mSelectList = (ArrayList<UseUser>) getIntent().getSerializableExtra("selectacc");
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
	
	/**
	 * Downloads bound users and contacts, then replaces the local contact table. It runs off the
	 * UI thread but shares mSelectList with it.
	 */
	public class loadThread extends Thread {

		@Override
		public void run() {
			super.run();
			
			try {
				// Bound users are synced first, so the organisation lookups below can find unit
				// names in the fresh table.
				syncBindUser();		
				ArrayList<UseUser> contacts = new ArrayList<UseUser>();
				//同步OAP联系人
				if (TodoPro.getInstance(ShareOapUseChooseShow.this).GetContact(contacts) == 0) {
					//插入数据库				
					OperUseUser.getInstance().DelUseUser();
					// Reached only when GetContact returns 0, after the local contact table has
					// been emptied. If no contacts came back, only the selected users get
					// organisation names and nothing is inserted; otherwise each contact is filled
					// in and stored.
					if(contacts.isEmpty() && !mSelectList.isEmpty()){
						for (UseUser use : mSelectList) {
							//如果是非绑定用户，填充数据
							if (use.orgname.equals("")) {
								// An organisation name is looked up only when orgname is empty and
								// oapid is neither empty nor "0". The lookup tries reportor_oapid
								// first, then unitid; if both are empty, orgname stays empty.
								if (!TextUtils.isEmpty(use.oapid) && !use.oapid.equals("0")) {
									//获取用户的部门信息
									BindUser bind = new BindUser();
									if (!use.reportor_oapid.equals("")) {
									    OperOap.getInstance().selectBindUserByOAPID(use.reportor_oapid, bind);
									    use.orgname = bind.unitname;
									} else if (!use.unitid.equals("")) {
									    OperOap.getInstance().selectBindUserByUNITID(use.unitid, bind);
									    use.orgname = bind.unitname;
									}									
								}
							}
						}
					}else{
						for (UseUser use : contacts) {
							//如果是非绑定用户，填充数据
							if (use.orgname.equals("")) {
								if (!TextUtils.isEmpty(use.oapid) && !use.oapid.equals("0")) {
									//获取用户的部门信息
									BindUser bind = new BindUser();
									
									if (!use.reportor_oapid.equals("")) {
										OperOap.getInstance().selectBindUserByOAPID(use.reportor_oapid, bind);
										//组织名称
										use.orgname = bind.unitname;
									} else if (!use.unitid.equals("")) {
										OperOap.getInstance().selectBindUserByUNITID(use.unitid, bind);
										use.orgname = bind.unitname;
									}							
								}
							}
							OperUseUser.getInstance().InsertUseUser(use);
						}						
					}					
				}
			} catch (Exception e) {
				// Errors are only printed; the finally block still posts the refresh.
				e.printStackTrace();
				
			}finally{
				// Always sent, so the UI rebuilds from whatever the local table now holds.
				Message msg = mHandler.obtainMessage();
				msg.what = LOAD_ITEM;
				msg.sendToTarget();
			}
		}
		
		private void syncBindUser() {
			// All bound users of this account are deleted first, so whatever the download returns
			// replaces them entirely.
			OperOap.getInstance().deletAllBindUser(mUser.getUapUid());
			ArrayList<BindUser> users = new ArrayList<BindUser>();
			ArrayList<BindUser> tmp_users = new ArrayList<BindUser>();
			//同步绑定用户
			NdOapManagePro.getIntance(ShareOapUseChooseShow.this).DownBindUserList(mUser.getSessionId(), users);
			
			// Keeps the first user for each oap_id, compared with ==, by scanning the kept list
			// each time; e.g. ids 5, 7, 5 give 5, 7.
			for (BindUser user : users) {
				boolean flag = true;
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
				// Only users with a non-zero unitid and a non-empty username are stored.
				if (user.unitid != 0 && !user.username.equals("")) {
					OperOap.getInstance().InsertBindUser(user);
				}
			}
		}
	}
	
	//按倒序将已选用户加入列表
	private void sortSelectUser(ArrayList<UseUser> list){
		int size = 0;
		if(list!=null){
			size = list.size();
			// Appends from last to first after what mList already holds, e.g. [A, B, C] adds C, B,
			// A; a null list adds nothing.
			for(int i=size;i>0;i--){
				mList.add(list.get(i-1));
			}
		}
	}
}
