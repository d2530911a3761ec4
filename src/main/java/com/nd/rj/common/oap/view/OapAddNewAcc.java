/*
 * Activity that lets the user add recipients to a list of UseUser entries, which arrives and is
 * handed back through the "selectacc" extra. Entries come from two places: phone contacts chosen
 * in NdOapImportContact (request 1001), or members chosen in OapTreeShow for one of the user's
 * bound units (request 1005). Both paths merge the result into mSelectList, pass it to
 * NdOapMisCallbackListener.onAddAcceptFinishProcess and finish. The bound-unit list is downloaded
 * by ProgressDownList the first time the header is expanded, and again after NdOapAddOrg returns
 * (request 1002).
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.UseUser;
import com.nd.rj.common.oap.view.adapter.OapOldCharacterAdapter;
import com.nd.rj.common.oap.view.adapter.OapOldCharacterAdapter.OnChangeUser;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

public class OapAddNewAcc extends BaseOAPActivity implements
		OnClickListener {

	private ArrayList<BindUser> mList = new ArrayList<BindUser>();
	private ListView org_list;
	private OapOldCharacterAdapter mAdapter;
	private UserInfo mUser;
	/**
	 * Never null once init has run; entries are added to and removed from this same list, and it
	 * is written back into the intent before finishing.
	 */
	private ArrayList<UseUser> mSelectList;//intent
	/**
	 * Taken from the "hasValue" extra, defaulting to true; decides whether the back button simply
	 * closes or returns to OapUseChooseShow.
	 */
	private boolean flag;
	

		
	
	
	protected void init() {		
		setContentView(R.layout.nd_oap_add_new_accept);

		flag = getIntent().getBooleanExtra("hasValue", true);
		
		//注册返回按钮事件
		findViewById(R.id.tvBack).setOnClickListener(this);
		
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.oap_add_new_accept);
				
		findViewById(R.id.banner2).setOnClickListener(this);
		findViewById(R.id.tv2).setOnClickListener(this);
		findViewById(R.id.iv2).setOnClickListener(this);
		// These three views share one listener that toggles the bound-unit list open and closed.
		findViewById(R.id.iv3).setOnClickListener(onAddOrgHead);
		findViewById(R.id.tv3).setOnClickListener(onAddOrgHead);
		findViewById(R.id.tvlin).setOnClickListener(onAddOrgHead);
		
		org_list = (ListView) findViewById(R.id.bind_use_list);	
		mUser = NdOapManagePlatform.getInstance().getUser();		
		mSelectList = (ArrayList<UseUser>) getIntent()
				.getSerializableExtra("selectacc");	
		if (mSelectList == null) {
			mSelectList = new ArrayList<UseUser>();
		}		
	}	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvBack) {
			// With no incoming value, back reopens the chooser screen and passes it the current
			// selection, so entries added there are not lost.
			if(flag){
				finish();
			}else{
				Intent t = new Intent(OapAddNewAcc.this,
						OapUseChooseShow.class);
				t.putExtra("selectacc", mSelectList);
				t.putExtra("can_choose_self", getIntent()
							.getBooleanExtra("can_choose_self", false));
				t.putExtra("can_choose_self", getIntent()
						.getBooleanExtra("can_choose_self", false));
				startActivity(t);
				finish();
			}
		} else if (v.getId() == R.id.tv2) {			
			ArrayList<ContactInfo> mSelectContact = new ArrayList<ContactInfo>();
			// Only entries that have both a contact and a name are sent as preselected contacts;
			// the import screen receives them under "SELECT_CONTACT".
			if (!(mSelectList == null || mSelectList.isEmpty())) {
				for (UseUser use : mSelectList) {
					if (!(use.contactinfo.equals("") || use.name.equals(""))) {
						ContactInfo info = new ContactInfo();
						info.contactMethod = use.contactinfo;
						info.name = use.name;
						mSelectContact.add(info);
					}
				}
			}
			Intent intent = new Intent(this, NdOapImportContact.class);
			intent.putExtra("LOCAL_CHOOSE", true);
			intent.putExtra("SELECT_CONTACT", mSelectContact);
			startActivityForResult(intent, 1001);
		}
	}
	
	private void setData() {		
		mAdapter = new OapOldCharacterAdapter(this);
		mAdapter.setData(mList);
		org_list.setAdapter(mAdapter);
		// Selects only the first unit whose unitid, as a string, equals the user's current OAP
		// unit id; if none matches, nothing is preselected.
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			BindUser c = mList.get(i);
			String unitid = String.valueOf(c.unitid);
			if (unitid.equals(mUser.getOapUnitId())) {
				mAdapter.setSelectedCharacter(c);
				break;
			}
		}

		mAdapter.setOnChangeUser(onChangeUser);
	}
	
	private OnChangeUser onChangeUser = new OnChangeUser() {

		@Override
		public int onChange(BindUser character, StringBuilder errMsg) {
			// Delegates switching to the chosen unit and returns the result code to the adapter,
			// which fills errMsg on failure.
			int result = NdOapManagePro.getIntance(OapAddNewAcc.this)
					.ChangeUser(character.unitid, character.oap_id, mUser,
							errMsg);
			return result;
		}

		@Override
		public int onFinish(BindUser character, StringBuilder errMsg) {
			Intent t = new Intent(OapAddNewAcc.this,
					OapTreeShow.class);
			t.putExtra("can_choose_self", true);
			if (!(mSelectList == null || mSelectList.isEmpty())) {
				ArrayList<OapUser> selectOapUsers = new ArrayList<OapUser>();
				for (UseUser user : mSelectList) {
					OapUser tmp = new OapUser();
					// Preselects in the tree only entries with an oapid that were reported under
					// the chosen unit's oap_id. For example, with oap_id 42 only entries whose
					// reportor_oapid is "42" are passed as "member".
					if (!(user.oapid.equals("") || !user.reportor_oapid
							.equals(String.valueOf(character.oap_id)))) {
						tmp.uid = user.oapid;
						tmp.uap_uid = user.uapid;
						tmp.username = user.name;
						tmp.spell1 = user.spell1;
						tmp.spell2 = user.spell2;
						tmp.depts = user.depts;
						tmp.unitid = user.unitid;
						tmp.unitname = user.orgname;
						selectOapUsers.add(tmp);
					}
				}
				t.putExtra("member",
						selectOapUsers);
			}
			t.putExtra("can_choose_self", getIntent()
					.getBooleanExtra("can_choose_self", false));
			// The picked members come back in onActivityResult under request 1005.
			startActivityForResult(t,
					1005);
			return 0;
		}

	};	
	
	/**
	 * isOpen tracks whether the list is shown; firstOpen makes sure the footer is added and the
	 * download runs only on the first expansion.
	 */
	boolean isOpen=false;
	boolean firstOpen=true;
	private OnClickListener onAddOrgHead = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen==false) {				
				if (firstOpen) {						
					org_list.setVisibility(View.VISIBLE);				
					// 添加新机构Footer
					View v1 = LayoutInflater.from(OapAddNewAcc.this)
							.inflate(R.layout.nd_oap_add_org_footer, null);
					// The footer opens NdOapAddOrg, and a successful return there reloads the unit
					// list.
					v1.setTag(true);
					org_list.addFooterView(v1);
					v1.setOnClickListener(onAddOrg);
					ImageView iv3 = (ImageView) findViewById(R.id.iv3);
					iv3.setBackgroundResource(R.drawable.nd_oap_button_down);					
					ProgressDownList download = new ProgressDownList(
							OapAddNewAcc.this, R.string.oap_list_downloading);
					download.execute();					
					firstOpen=false;
					isOpen=true;
				} else {
					org_list.setVisibility(View.VISIBLE);
					ImageView iv3 = (ImageView) findViewById(R.id.iv3);
					iv3.setBackgroundResource(R.drawable.nd_oap_button_down);
					isOpen=true;
				}
			} else {
				// Collapsing only hides the list; its adapter and footer are kept for the next
				// expansion.
				ImageView iv3 = (ImageView) findViewById(R.id.iv3);
				iv3.setBackgroundResource(R.drawable.oap_icon_add);
				org_list.setVisibility(View.GONE);
				isOpen=false;
			}
		}
	};
	
	private OnClickListener onAddOrg = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OapAddNewAcc.this,
					NdOapAddOrg.class);
			startActivityForResult(intent,
					1002);		
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				ArrayList<ContactInfo> mSelectContact = (ArrayList<ContactInfo>) data
						.getSerializableExtra("SELECT_CONTACT");
				// The duplicate check runs only against this snapshot of the entries that existed
				// beforehand, so contacts added during this loop are not compared with each other.
				ArrayList<UseUser> tmpList = new ArrayList<UseUser>();
				tmpList.addAll(mSelectList);
				for (ContactInfo info : mSelectContact) {
					boolean flag = false;
					for (UseUser use : tmpList) {
						// A contact counts as already present when its contact method (a null one
						// is treated as "") and its name both match an existing entry.
						if ((info.contactMethod == null ? "" : info.contactMethod).equals(use.contactinfo)
								&& info.name.equals(use.name)) {
							flag = true;
							break;
						}
					}
					if (flag == false) {
						UseUser use_tmp = new UseUser();
						use_tmp.name = info.name;
						if (use_tmp.name == null)
							use_tmp.name = "";
						// Null fields are stored as "", because the contact-export step in onClick
						// calls equals on contactinfo and name.
						use_tmp.contactinfo = info.contactMethod;
						if (use_tmp.contactinfo == null)
							use_tmp.contactinfo = "";
						mSelectList.add(use_tmp);
					}
				}
				getIntent().putExtra("selectacc",
						mSelectList);				
				NdOapMisCallbackListener.onAddAcceptFinishProcess(mSelectList);
				finish();
			}				
			break;
		case 1005:
			if (resultCode == RESULT_OK && data != null) {			
				ArrayList<OapUser> selectOapUsers = data
						.getParcelableArrayListExtra("contacts");
				// i advances only when nothing was removed, because remove shifts the next element
				// into slot i. For example, [A(rep 7), B(contact), C(rep 7)] with user uid 7
				// removes A at i=0, keeps B at i=0, then removes C, leaving [B].
				for (int i = 0; i < mSelectList.size();) {
					UseUser use = mSelectList.get(i);
					// The tree result replaces all earlier tree picks made under the current
					// user's oap uid, so members deselected in the tree disappear.
					if (!(use.oapid.equals("") || !use.reportor_oapid
							.equals(String.valueOf(mUser.getOapUid())))) {
						mSelectList.remove(use);
					} else {
						i++;
					}
				}
				for (OapUser oapUser : selectOapUsers) {
					UseUser use_tmp = new UseUser();
					use_tmp.depts = oapUser.depts;
					use_tmp.unitid = oapUser.unitid;
					use_tmp.oapid = oapUser.uid;
					use_tmp.uapid = oapUser.uap_uid;
					use_tmp.name = oapUser.username;
					use_tmp.orgname = oapUser.unitname;
					// Each new entry is stamped with the current user as reporter; that is the
					// field the removal loop above and onFinish filter on.
					use_tmp.reportor_name = mUser.getUserName();
					use_tmp.reportor_oapid = String.valueOf(mUser.getOapUid());
					mSelectList.add(use_tmp);
				}
				getIntent().putExtra("selectacc",
						mSelectList);
				NdOapMisCallbackListener.onAddAcceptFinishProcess(mSelectList);	
				finish();
			}
			break;
		case 1002:
			if (resultCode==RESULT_OK) {
				// A new organisation was added, so the bound-unit list is downloaded again and the
				// adapter rebuilt.
				ProgressDownList download = new ProgressDownList(OapAddNewAcc.this,
						R.string.oap_list_downloading);
				download.execute();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init, because init calls setContentView and the window feature has to
		// be requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}


	/**
	 * Runs the download in doInBackground, and in doSuccess rebuilds the adapter through setData
	 * from the mList that was just filled.
	 */
	private class ProgressDownList extends ProgressTask {

		public ProgressDownList(Context context, int resId) {
			super(context, resId);
		}

		@Override
		protected void doSuccess() {
			setData();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// A fresh list on each run keeps a reload from appending the units to the previous
			// result.
			mList = new ArrayList<BindUser>();
			int result = NdOapManagePro.getIntance(OapAddNewAcc.this)
					.DownBindUserList(mUser.getSessionId(), mList);
			return result;
		}
	};

}
