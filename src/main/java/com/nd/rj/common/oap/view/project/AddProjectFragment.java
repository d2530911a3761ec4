/*
 * Builds and runs a form that creates a project under an organization. The organization list is
 * loaded in the background and drives either a spinner, which has an extra trailing "add
 * organization" entry, or a free-text organization name field when the list is empty. Members
 * picked from local contacts or from the selected organization's tree are shown in a grid.
 * Submitting runs a staged background task: create the organization, add organization members,
 * create the project, add project members, then sync. mProcess records the last stage started, so
 * a retry after a failure re-runs that stage and skips the earlier ones.
 */
package com.nd.rj.common.oap.view.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.business.OapPro;
import com.nd.rj.common.oap.business.ProjectPro;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.ContactInfo;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.ProjectInfo;
import com.nd.rj.common.oap.util.CommonFun;
import com.nd.rj.common.oap.util.OapProgressTask;
import com.nd.rj.common.oap.view.BaseOAPFragment;
import com.nd.rj.common.oap.view.NdOapAddOrg;
import com.nd.rj.common.oap.view.NdOapImportContact;
import com.nd.rj.common.oap.view.OapTreeShow;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddProjectFragment extends BaseOAPFragment implements OnClickListener {
	/**
	 * Stage marker shared by submit attempts. 0 means no submit is in progress. It is set just
	 * before each remote call, so after a failure it still names the stage that failed.
	 */
	private int mProcess = Process.PROCESS_COMPLETE;
	private Spinner mSpOrg;
	private EditText etOrgName;
	private EditText etProName;
	private EditText etDescrpit;
	/**
	 * Members chosen from the organization tree (request 1001). It is null until the first pick
	 * and cleared whenever another organization is selected.
	 */
	private ArrayList<OapUser> mSelectOapUser;
	private ArrayList<BindUser> mList;
	/**
	 * Organization the project goes under. It is chosen in the spinner, or built in the submit
	 * task after a new organization is created.
	 */
	private BindUser mSelectCharacter;
	private OrgSpinnerAdapter mCharacterAdapter;
	/**
	 * True when the downloaded organization list is non-empty. It decides spinner versus name
	 * field, whether an organization must be created on submit, and whether the member grid shows
	 * its trailing add cell.
	 */
	private boolean mOrgExists;
	/**
	 * The fragment's arguments bundle, also used as a cache for the organization list under
	 * "character_list".
	 */
	private Bundle mPostedData;
	private MemberGridAdapter mMemberAdapter;
	private GridView mMemberGrid;
	private UserInfo mUser;
	private ArrayList<ContactInfo> mSelectContact;
	private TextView tvAddMember;
	private View mView;

	private boolean mShowTitle;
	private int mUnitId = 0;
	private long mUid = 0;
	/**
	 * Unit the spinner should preselect. -1 or less falls back to the user's own OAP unit id.
	 */
	private long mDefaultUnitid;
	private ProjectInfo mPi = null;
	/**
	 * Id array kept after a successful member-add stage, so a retry of later stages reuses it
	 * instead of reallocating.
	 */
	private long[] mUserIds = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Below API 11 the supplied inflater is used directly. Otherwise the activity is wrapped
		// in OapTheme so the layout picks up that theme's styles.
		if (Build.VERSION.SDK_INT < 11) {
			mView = inflater.inflate(R.layout.nd_oap_project_add, null);
		} else {
			LayoutInflater inflaterNew = LayoutInflater.from(new ContextThemeWrapper(getActivity(),
					R.style.OapTheme));
			mView = inflaterNew.inflate(R.layout.nd_oap_project_add, null);
		}
		initView();
		return mView;
	}

	private void initView() {
		// Only when arguments are present are the user, default unit and title bar set up.
		mPostedData = getArguments();
		if (mPostedData != null) {
			mUser = NdOapManagePlatform.getInstance().getUser();
			mDefaultUnitid = mPostedData.getLong("unitid", -1);
			mShowTitle = mPostedData.getBoolean("show_title", false);
			if (mShowTitle) {
				((ViewStub) mView.findViewById(R.id.activity_title)).inflate();
				((TextView) mView.findViewById(R.id.tvTitle)).setText(R.string.oap_project_add);
				mView.findViewById(R.id.tvBack).setOnClickListener(this);
				mView.findViewById(R.id.tvDo).setOnClickListener(this);
				mView.findViewById(R.id.tvDo).setVisibility(View.VISIBLE);
				((TextView) mView.findViewById(R.id.tvDo)).setText(R.string.oap_finish);
			}
		}
		mSpOrg = (Spinner) mView.findViewById(R.id.spinnerOrg);
		mSpOrg.setOnItemSelectedListener(onOrgSelected);
		etOrgName = (EditText) mView.findViewById(R.id.etOrgName);
		etProName = (EditText) mView.findViewById(R.id.etProName);
		etDescrpit = (EditText) mView.findViewById(R.id.etDescript);
		tvAddMember = (TextView) mView.findViewById(R.id.tvAddMemberHint);
		tvAddMember.setOnClickListener(this);
		mSelectContact = new ArrayList<ContactInfo>();

		mMemberGrid = (GridView) mView.findViewById(R.id.memberGrid);
		mMemberAdapter = new MemberGridAdapter();
		mMemberGrid.setAdapter(mMemberAdapter);
		// Loads the organization list. Its doSuccess decides whether the spinner or the name field
		// is shown.
		new ProgressDownList(getActivity(), R.string.oap_getting).execute();
	}

	/**
	 * Called only once mList is filled, because the spinner adapter sizes itself from mList.
	 */
	private void setData() {
		mCharacterAdapter = new OrgSpinnerAdapter();
		mSpOrg.setAdapter(mCharacterAdapter);
		selectDefaultUnit();
	}

	/**
	 * Selects the first entry whose unitid matches the requested unit, or the user's OAP unit when
	 * none was requested. With no match, the spinner keeps its current selection. A new selection
	 * reaches onOrgSelected, which switches the user's context to that unit.
	 */
	private void selectDefaultUnit() {
		if (mDefaultUnitid > 0) {
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				if (mList.get(i).unitid == mDefaultUnitid) {
					mSpOrg.setSelection(i);
					break;
				}
			}
		} else {
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				if (mList.get(i).unitid == mUser.getOapUnitId()) {
					mSpOrg.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Three clickable views share this handler: the add-member hint, the title's done button
		// and the title's back button.
		int id = v.getId();
		if (id == R.id.tvAddMemberHint) {
			Intent intent = new Intent(getActivity(), NdOapImportContact.class);
			// Passes the current contact selection so the picker opens with it preselected. The
			// result returns under the same key as request 1003.
			intent.putExtra("SELECT_CONTACT", mSelectContact);
			intent.putExtra("LOCAL_CHOOSE", true);
			startActivityForResult(intent, 1003);
		} else if (id == R.id.tvDo) {
			submit();
		} else if (id == R.id.tvBack) {
			doBack();
		}
	}

	private void doBack() {
		getActivity().finish();
	}

	/**
	 * Validation order: the name must be present and at least 2 characters, the organization name
	 * must be filled when no organization exists, then the character checks run. Only then does
	 * the staged submit start.
	 */
	private void submit() {
		String name = etProName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(getActivity(), "名字不能为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (name.length() < 2) {
			Toast.makeText(getActivity(), "名字必须是4~20个字符", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!mOrgExists) {
			if (TextUtils.isEmpty(etOrgName.getText().toString())) {
				Toast.makeText(getActivity(), "请填写组织信息!", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Accepts 1 to 60 characters from the CJK range, ASCII letters and digits. The |
		// separators sit inside the class, so a literal | also matches. For example "ab12" passes
		// and "a b" fails on the space.
		String regEx = "^[一-龥|a-z|A-Z|0-9]{1,60}$"; // 中文,字母,数字
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(name);

		if (!m.matches()) {
			Toast.makeText(getActivity(), "项目与组织只允许汉字、字母或数字！", Toast.LENGTH_LONG).show();
			return;
		}

		// The organization name is checked only when it will be used to create a new organization.
		if (!mOrgExists) {
			m = p.matcher(etOrgName.getText());
			if (!m.matches()) {
				Toast.makeText(getActivity(), "项目与组织只允许汉字字母数字！", Toast.LENGTH_LONG).show();
				return;
			}
		}

		ProgressSubmitAdd ps = new ProgressSubmitAdd(getActivity());
		ps.execute();
	}

	/**
	 * Positions below mList.size() are organizations, and the position equal to it is the trailing
	 * "add organization" entry.
	 */
	private OnItemSelectedListener onOrgSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Choosing the trailing entry opens organization creation. Its result (1002) either
			// reloads the list or restores the previous selection.
			if (position == mList.size()) {
				Intent intent = new Intent(getActivity(), NdOapAddOrg.class);
				startActivityForResult(intent, 1002);
			} else {
				mSelectCharacter = mCharacterAdapter.getItem(position);
				// Tree-picked members belong to the previous organization, so they are dropped
				// when the organization changes.
				if (mSelectOapUser != null) {
					mSelectOapUser.clear();
					mMemberAdapter.notifyDataSetChanged();
				}
				// Switches the user's context to the chosen unit and refreshes authorization
				// before members can be added.
				if (mSelectCharacter != null) {
					mDefaultUnitid = mSelectCharacter.unitid;
					ProgressPostAdd pop = new ProgressPostAdd(getActivity());
					pop.execute();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	/**
	 * Attached only to the member grid's trailing add cell. It opens the organization tree for the
	 * selected organization with the current tree picks (request 1001).
	 */
	private OnClickListener onImportFromUnit = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), OapTreeShow.class);
			intent.putExtra("CUR_ORG", mSelectCharacter);
			intent.putExtra("title", R.string.oap_select_member);
			intent.putExtra("member", mSelectOapUser);
			startActivityForResult(intent, 1001);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Handler handler;
		switch (requestCode) {
		// The tree result replaces the whole previous tree selection.
		case 1001:
			if (data != null) {
				mSelectOapUser = data
						.getParcelableArrayListExtra("contacts");
				mMemberAdapter.notifyDataSetChanged();
				mMemberGrid.setVisibility(View.VISIBLE);
			}
			break;
		case 1002:
			// Hides the soft keyboard after a 200 ms delay, once the returning screen has settled.
			handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					CommonFun.SetImeVisibility(getActivity(), etProName, false);
				}
			}, 200);
			
			// After a new organization is created, the cached list is cleared so ProgressDownList
			// downloads it again, and the user's current OAP unit becomes the one to preselect.
			if (resultCode == Activity.RESULT_OK) {
				mDefaultUnitid = mUser.getOapUnitId();
				mPostedData.putSerializable("character_list", null);
				ProgressDownList pd = new ProgressDownList(getActivity(), R.string.oap_list_downloading);
				pd.execute();
			} else {
				selectDefaultUnit();
			}
			break;
		// The contact picker returns the complete selection, so it replaces the list rather than
		// adding to it.
		case 1003:
			if (data != null) {
				ArrayList<ContactInfo> list = (ArrayList<ContactInfo>) data
						.getSerializableExtra("SELECT_CONTACT");
				mSelectContact.clear();
				mSelectContact.addAll(list);
				mMemberAdapter.notifyDataSetChanged();

				mMemberGrid.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Spinner adapter over mList plus one trailing "add organization" entry.
	 */
	private class OrgSpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The +1 is the trailing "add organization" entry.
			return mList.size() + 1;
		}

		@Override
		public BindUser getItem(int position) {
			// Returns null for the trailing entry, which onOrgSelected handles before calling
			// this.
			return position >= mList.size() ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The trailing entry gets Long.MAX_VALUE as its id so it cannot collide with a unit
			// id. Positions beyond it get 0.
			return position == mList.size() ? Long.MAX_VALUE : (position > mList.size() ? 0
					: mList.get(position).unitid);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.nd_oap_spinner_cur_item_org, null);
			}

			// The closed spinner shows the same blue 14sp text for both kinds of entry. Only the
			// label differs.
			if (position == mList.size()) {
				TextView tv = (TextView) convertView.findViewById(R.id.text1);
				tv.setTextSize(14);
				tv.setTextColor(getResources().getColor(R.color.blue));
				tv.setText(R.string.oap_add_org);
			} else {
				TextView tv = (TextView) convertView.findViewById(R.id.text1);
				tv.setTextSize(14);
				tv.setTextColor(getResources().getColor(R.color.blue));
				tv.setText(mList.get(position).unitname);
			}
			return convertView;
		}

		/**
		 * Recycled drop-down rows are reused for both kinds, so the compound drawable is cleared
		 * on organization rows and set only on the add row.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.nd_oap_spinner_item_org, null);
			}

			TextView tv = (TextView) convertView;
			if (position == mList.size()) {
				tv.setTextSize(14);
				tv.setTextColor(getResources().getColor(R.color.oap_orange));
				tv.setText(R.string.oap_add_org);

				Resources res = getResources();
				Drawable add = res.getDrawable(R.drawable.nd_oap_spinner_add);
				add.setBounds(0, 0, add.getMinimumWidth(), add.getMinimumHeight());
				tv.setCompoundDrawables(add, null, null, null);
			} else {
				tv.setTextSize(14);
				tv.setTextColor(getResources().getColor(R.color.black));
				tv.setText(mList.get(position).unitname);
				tv.setCompoundDrawables(null, null, null, null);
			}
			return convertView;
		}

	}

	/**
	 * Grid of pending members. Positions run: local contacts first, then tree-picked users, then,
	 * only when an organization exists, one trailing add cell. For example, 2 contacts and 3 tree
	 * users give 6 cells, with the add cell at position 5.
	 */
	private class MemberGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// mSelectOapUser may still be null, so it is counted only when set.
			int size = mSelectContact.size();
			if (mSelectOapUser != null) {
				size += mSelectOapUser.size();
			}
			if (mOrgExists) {
				++size;
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Contacts come first, then tree users offset by the contact count. For example,
			// position 3 with 2 contacts maps to mSelectOapUser index 1.
			return position < mSelectContact.size() ? mSelectContact.get(position) : (position < getCount() - 1 ? mSelectOapUser
					.get(position - mSelectContact.size()) : mSelectOapUser.get(position
					- mSelectContact.size()));
		}

		/**
		 * Removes from whichever list the position falls in, then refreshes so the grid and the
		 * button tags are renumbered.
		 */
		public void removeItem(int position) {
			if (position < mSelectContact.size()) {
				mSelectContact.remove(position);
			} else if (position < getCount() - 1) {
				mSelectOapUser.remove(position - mSelectContact.size());
			} else {
				mSelectOapUser.remove(position - mSelectContact.size());
			}
			notifyDataSetChanged();
		}

		/**
		 * One listener is shared by every delete button. The row position comes from the button's
		 * tag, which getView refreshes on each bind.
		 */
		private OnClickListener onDel = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				removeItem(position);
				if (mCharacterAdapter != null) {
					mCharacterAdapter.getCount();
				}
			}
		};

		@Override
		public long getItemId(int position) {
			// Contacts use phoneCid, tree users use their uid parsed as a long, and the trailing
			// cell uses -1.
			return position < mSelectContact.size() ? mSelectContact.get(position).phoneCid
					: (position < getCount() - 1 ? Long.parseLong(mSelectOapUser.get(position
							- mSelectContact.size()).uid) : -1);
		}

		/**
		 * Views are recycled, so the avatar, delete button and click listener are reset to the
		 * member defaults before the position-specific branch changes them.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.nd_oap_member_grid_item, null);
				holder = new ViewHolder();
				holder.tvContactName = (TextView) convertView.findViewById(R.id.tvContactName);
				holder.btnDel = (ImageButton) convertView.findViewById(R.id.btnDel);
				holder.btnDel.setOnClickListener(onDel);
				
				holder.ivAvater = (ImageView) convertView.findViewById(R.id.ivAvater);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ivAvater.setImageResource(R.drawable.nd_oap_avater_middle);
			holder.ivAvater.setBackgroundDrawable(null);
			holder.btnDel.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(null);
			
			// Every position except the last holds a contact or tree user. The last one is drawn
			// as the add cell, with no delete button, and opens the organization tree.
			if (position < mSelectContact.size()) {
				holder.tvContactName.setText(mSelectContact.get(position).name);
			} else if (position < getCount() - 1) {
				holder.tvContactName.setText(mSelectOapUser.get(position - mSelectContact.size()).username);
			} else {
				holder.btnDel.setVisibility(View.GONE);
				holder.tvContactName.setText(R.string.oap_add);
				holder.ivAvater.setImageResource(R.drawable.nd_oap_grid_add);
				holder.ivAvater.setBackgroundResource(R.drawable.nd_oap_grid_add);
				convertView.setOnClickListener(onImportFromUnit);
			}

			// Set on every bind, because a recycled view may now represent a different position.
			holder.btnDel.setTag(position);
			return convertView;
		}

		private class ViewHolder {
			TextView tvContactName;
			ImageButton btnDel;
			ImageView ivAvater;
		}
	}

	/**
	 * Fills mList with the user's bound organizations and switches the form between spinner mode
	 * and new-organization mode.
	 */
	private class ProgressDownList extends ProgressTask {

		public ProgressDownList(Context context, int resId) {
			super(context, resId);

		}

		/**
		 * The spinner is filled before mOrgExists is set. The grid is refreshed last because its
		 * cell count depends on mOrgExists.
		 */
		protected void doSuccess() {
			getArguments().putBoolean("show_title", true);
			if (mList != null && mList.size() > 0) {
				mSpOrg.setVisibility(View.VISIBLE);
				etOrgName.setVisibility(View.GONE);
				setData();
				mOrgExists = true;
			} else {
				mSpOrg.setVisibility(View.GONE);
				etOrgName.setVisibility(View.VISIBLE);
				mOrgExists = false;
				tvAddMember.setVisibility(View.VISIBLE);
			}
			if (mMemberAdapter != null) {
				mMemberAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * A non-empty list cached in the arguments is used as is and reported as 0. Otherwise a
		 * fresh list is downloaded into a new ArrayList with the current session id.
		 */
		@SuppressWarnings("unchecked")
		protected Integer doInBackground(Void... params) {
			Integer result;
			mList = (ArrayList<BindUser>) mPostedData.getSerializable("character_list");
			if (mList == null || mList.size() == 0) {
				mList = new ArrayList<BindUser>();
				result = NdOapManagePro.getIntance(getActivity()).DownBindUserList(
						NdOapManagePlatform.getInstance().getUser().getSessionId(), mList);
			} else {
				return 0;
			}
			return result;
		}
	}

	/**
	 * Switches the user to the selected unit and refreshes authorization. The add-member hint is
	 * hidden while this runs and shown only on success.
	 */
	private class ProgressPostAdd extends OapProgressTask {

		public ProgressPostAdd(Context context) {
			super(context);
		}

		protected void doSuccess() {
			tvAddMember.setVisibility(View.VISIBLE);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			tvAddMember.setVisibility(View.GONE);
		}

		/**
		 * The two calls run in order. A non-zero result from ChangeUser stops the task before
		 * GetAuth runs.
		 */
		protected Integer doInBackground(Void... params) {
			int ret = NdOapManagePro.getIntance(getActivity()).ChangeUser(mSelectCharacter.unitid,
					mSelectCharacter.oap_id, mUser, mErrorMsg);
			if (ret != 0) {
				return ret;
			}
			return NdOapManagePro.getIntance(getActivity()).GetAuth(
					NdOapManagePlatform.getInstance().getUser().getSessionId(), mErrorMsg);
		}

		protected void doFail(int result) {
			tvAddMember.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the staged creation described by Process. A retry after doFail resumes at the stage
	 * recorded in mProcess.
	 */
	private class ProgressSubmitAdd extends OapProgressTask {
		public ProgressSubmitAdd(Context context) {
			super(context);
			setProgressDialogAvailable(R.string.oap_submitting);
			// mPi survives failed attempts, so a retry reuses the same ProjectInfo instance.
			if (mPi == null) {
				mPi = new ProjectInfo();
			}
		}

		/**
		 * The activity is finished only when this fragment drew its own title bar. The callbacks
		 * receive the project's unit name and id and the organization used.
		 */
		protected void doSuccess() {
			Toast.makeText(getActivity(), getString(R.string.oap_project_add_success),
					Toast.LENGTH_LONG).show();
			if (mShowTitle) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			mPi.unitname = mSelectCharacter.unitname;
			mPi.unitid = mSelectCharacter.unitid;
			NdOapMisCallbackListener.onAddProjectFinishProcess(mPi);
			NdOapMisCallbackListener.onAddOrgFinishProcess(mSelectCharacter);
		}

		protected Integer doInBackground(Void... params) {
			// Starts from ids kept by an earlier successful member-add stage, or null.
			long userid[] = mUserIds;
			int ret;
			// Stage 1 runs on a first attempt or a retry of stage 1. It creates the organization
			// only in new-organization mode. mSelectCharacter is filled from the user's OAP unit
			// and uid, read after AddOrg returns.
			if (mProcess < Process.PROCESS_ADD_ORG_Member) {
				if (!mOrgExists) {
					mSelectCharacter = new BindUser();
					mProcess = Process.PROCESS_ADD_ORG;
					String orgName = etOrgName.getText().toString();
					// 建立组织
					ret = NdOapManagePro.getIntance(getActivity()).AddOrg(orgName, null,
							mUser.getSessionId(), mErrorMsg);
					mSelectCharacter.unitname = orgName;
					mSelectCharacter.unitid = mUser.getOapUnitId();
					mSelectCharacter.oap_id = mUser.getOapUid();
					if (ret != 0) {
						return ret;
					}
				}
			}

			// Stage 2 runs only with local contacts. The id array is sized for contacts plus tree
			// users: for example, 2 contacts and 3 users give length 5, with the contacts first.
			// It is kept in mUserIds once AddMember succeeds.
			if (mProcess < Process.PROCESS_ADD_PROJECT) {
				if (mSelectContact != null && mSelectContact.size() > 0) {
					if (mSelectOapUser != null && mSelectOapUser.size() > 0) {
						userid = new long[mSelectOapUser.size() + mSelectContact.size()];
					} else {
						userid = new long[mSelectContact.size()];
					}
					mProcess = Process.PROCESS_ADD_ORG_Member;
					// 建立组织成员
					ret = NdOapManagePro.getIntance(getActivity()).AddMember(mSelectContact,
							mUser.getSessionId(), mSelectCharacter.oap_id, userid, false, mErrorMsg);
					if (ret != 0) {
						return ret;
					}
					mUserIds = userid;
				}
			}

			// Stage 3 creates the project under the selected unit and saves the unit id and uid
			// for stage 4. mPi is passed in, and stage 4 reads its oapid.
			if (mProcess < Process.PROCESS_ADD_PROJECT_MEMBER) {
				mUnitId = mSelectCharacter.unitid;
				mUid = mSelectCharacter.oap_id;
				String proName = etProName.getText().toString();
				String descript = etDescrpit.getText().toString();
				mProcess = Process.PROCESS_ADD_PROJECT;
				ret = ProjectPro.getInstance(getActivity()).AddProject(proName, descript, mUnitId,
						mUid, mPi, mErrorMsg);
				if (ret != 0) {
					return ret;
				}
			}
			// 5 is one past the last stage value, so stage 4 runs whenever the task reaches this
			// point.
			if (mProcess < 5) {
				// Tree-user uids fill the slots after the contacts. With no contacts, the array is
				// sized just for tree users and filling starts at index 0, unless ids were kept
				// from an earlier attempt.
				if (mSelectOapUser != null && mSelectOapUser.size() > 0) {
					if (userid == null) {
						userid = new long[mSelectOapUser.size()];
					}
					int totalSize = mSelectOapUser.size() + mSelectContact.size();
					int contactSize = mSelectContact.size();
					for (int i = contactSize; i < (totalSize); ++i) {
						userid[i] = Long.parseLong(mSelectOapUser.get((int) i - contactSize).uid);
					}
				}
				// Project members are added only when there is at least one id.
				if (userid != null && userid.length > 0) {
					mProcess = Process.PROCESS_ADD_PROJECT_MEMBER;
					// 建立项目成员
					ret = ProjectPro.getInstance(getActivity()).AddProjectMember(mUnitId, mUid,
							mPi.oapid, userid, mErrorMsg);
					if (ret != 0) {
						return ret;
					}
				}
			}

			// Resets the stage marker and kept ids before the final sync, so the next submit
			// starts from the beginning.
			mProcess = Process.PROCESS_COMPLETE;
			mUserIds = null;
			return OapPro.getInstance(mContext).SyncAllProject(mUser, mErrorMsg);
		}

		/**
		 * mProcess still names the stage that failed. After stages 2 to 4 the organization list is
		 * reloaded, because an organization may now exist.
		 */
		protected void doFail(int result) {
			switch (mProcess) {
			case Process.PROCESS_ADD_ORG:
				break;
			case Process.PROCESS_ADD_ORG_Member: {
				new ProgressDownList(getActivity(), R.string.oap_getting).execute();
				mMemberAdapter.notifyDataSetChanged();
			}
				break;
			case Process.PROCESS_ADD_PROJECT: {
				new ProgressDownList(getActivity(), R.string.oap_getting).execute();
			}
				break;
			// At this point the project already exists, so the organization name and description
			// fields are disabled.
			case Process.PROCESS_ADD_PROJECT_MEMBER: {
				etOrgName.setEnabled(false);
				etDescrpit.setEnabled(false);
				new ProgressDownList(getActivity(), R.string.oap_getting).execute();
			}
				break;
			case Process.PROCESS_COMPLETE:
				break;
			}
			super.doFail(result);
		}
	}

	/**
	 * Stage codes for ProgressSubmitAdd. The code compares them with <, so they must stay in
	 * ascending order of execution, with 0 meaning idle or complete.
	 */
	private class Process {
		private static final int PROCESS_COMPLETE = 0;
		private static final int PROCESS_ADD_ORG = 1;
		private static final int PROCESS_ADD_ORG_Member = 2;
		private static final int PROCESS_ADD_PROJECT = 3;
		private static final int PROCESS_ADD_PROJECT_MEMBER = 4;
	}
}
