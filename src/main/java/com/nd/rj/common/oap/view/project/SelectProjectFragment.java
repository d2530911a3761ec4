/*
 * Shows the user's bound accounts as groups of an expandable list, with each account's projects as
 * its children, and reports the chosen project through NdOapMisCallbackListener. onCreateView
 * builds the views and loads the stored lists from OapPro. When no project groups come back, it
 * runs ProgressDownList, which clears local bound users and projects, downloads the bound-user
 * list, switches to each account to download its projects, and reloads the list on success.
 * mCharacterList and mProjectList are parallel: group i is account i and its children are
 * mProjectList entry i.
 */
package com.nd.rj.common.oap.view.project;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.atomoperation.OperOap;
import com.nd.rj.common.oap.atomoperation.OperProject;
import com.nd.rj.common.oap.business.OapPro;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapGroupInfo;
import com.nd.rj.common.oap.entity.ProjectInfo;
import com.nd.rj.common.oap.util.OapProgressTask;
import com.nd.rj.common.oap.view.BaseOAPFragment;

import java.util.ArrayList;

public class SelectProjectFragment extends BaseOAPFragment implements View.OnClickListener {
	/**
	 * Assigned only in initView when arguments are present; setData and the download task both
	 * read it.
	 */
	private UserInfo mUser;
	private ArrayList<BindUser> mCharacterList;
	/**
	 * Entry i holds the projects of mCharacterList entry i. GetProjectInfo fills both lists
	 * together, so their sizes must match or the adapter's getChildrenCount fails.
	 */
	private ArrayList<ArrayList<OapGroupInfo> > mProjectList;
	private ProjectAdapter mAdapter;
	private ExpandableListView lvProject;
	
	private LayoutInflater mInflater;
	private Bundle mPostedData;
	private View mView;
	
	/**
	 * When true, the fragment inflates its own title bar and finishes the host activity after a
	 * selection or a newly added project.
	 */
	private boolean mShowTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the adapter's group rows can be inflated later.
		mInflater = inflater;
		mView = inflater.inflate(R.layout.nd_oap_select_project, null);
		
		// initView must run first, because setData reads mUser and sets the adapter on lvProject,
		// and both are assigned in initView.
		initView();
		setData();
		// An empty project list after the local load starts a full download behind a progress
		// dialog.
		if (mProjectList.isEmpty()) { // 项目为空，则后台下载
			ProgressDownList pDown = new ProgressDownList(getActivity());
			pDown.setProgressDialogAvailable(R.string.oap_getting);
			pDown.execute();
		}

		return mView;
	}

	private void initView() {
		mPostedData = getArguments();
		if (null != mPostedData) {
			mUser = NdOapManagePlatform.getInstance().getUser();
			
			mShowTitle = mPostedData.getBoolean("show_title", false);
			
			// The title bar sits in a ViewStub that is inflated only here. Its back text closes
			// the activity, and its action button, shown with a refresh icon, starts the download
			// again.
			if (mShowTitle) {
				((ViewStub) mView.findViewById(R.id.activity_title)).inflate();
				
				((TextView) mView.findViewById(R.id.tvTitle)).setText(R.string.oap_select_project);
				mView.findViewById(R.id.tvBack).setOnClickListener(this);
				ImageButton btnDo = (ImageButton) mView.findViewById(R.id.imgBtnDo);
				btnDo.setVisibility(View.VISIBLE);
				btnDo.setOnClickListener(this);
				btnDo.setImageResource(R.drawable.nd_oap_refresh_normal);
			}
		}
		
		lvProject = (ExpandableListView) mView.findViewById(R.id.lvProject);
		lvProject.setGroupIndicator(getResources().getDrawable(R.drawable.nd_oap_tree_indicator));
		lvProject.setOnChildClickListener(onProjectClick);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Three controls share this listener: the title bar's back and refresh controls, and the
		// empty-state add button wired in doFail. That button passes -1 as the unit id, while the
		// group plus icons pass their own account's unitid.
		if (id == R.id.tvBack) {
			getActivity().finish();
		} else if (id == R.id.imgBtnDo) {
			ProgressDownList pDown = new ProgressDownList(getActivity());
			pDown.setProgressDialogAvailable(R.string.oap_getting);
			pDown.execute();
		} else if (id == R.id.btnAddProject) {
			startAddProject(-1L);
		}
	}
	
	// 获取项目数据
	private void setData() {
		// New lists are created on each call, and a new adapter is attached to read them. As a
		// result, a reload after a download replaces the old rows and resets which groups are
		// expanded.
		mCharacterList = new ArrayList<BindUser>();
		mProjectList = new ArrayList<ArrayList<OapGroupInfo> >();
		int ret = OapPro.getInstance(getActivity()).GetProjectInfo(mUser.getUapUid(), mCharacterList, mProjectList);
		// A nonzero result is a string resource id, which getString turns into the toast text.
		if (ret != 0) {
			Toast.makeText(getActivity(), getString(ret), Toast.LENGTH_SHORT).show();
		} else {
			mAdapter = new ProjectAdapter();
			lvProject.setAdapter(mAdapter);
			// 默认展开第一个分组
			if (mCharacterList.size() >= 1) {
				lvProject.expandGroup(0);
			}
		}
	}
	
	
	/**
	 * Passes the tapped child's OapGroupInfo to the registered select callback and returns true to
	 * mark the click as handled. Only the titled, standalone screen closes afterward.
	 */
	private ExpandableListView.OnChildClickListener onProjectClick = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			NdOapMisCallbackListener.onFinishSelectProject(mProjectList.get(groupPosition).get(childPosition));
			if (mShowTitle) {
				getActivity().finish();
			}
			return true;
		}
	};


    // 下载绑定帐号列表
    private class ProgressDownList extends OapProgressTask {
    	
        public ProgressDownList(Context context) {
            super(context);
        }
        
        @Override
        protected void doSuccess() {
        	// The download has rewritten the local data, so the lists and the adapter are rebuilt
        	// from it.
        	setData();
        }
        
		@Override
		protected void doFail(int result) {
			// oap_no_data means no account returned any project. The list is swapped for the
			// rlNoData panel and its add button is routed to onClick. Any other code gets the base
			// task's failure handling.
			if (result == R.string.oap_no_data) {
				mView.findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.lvProject).setVisibility(View.GONE);
				mView.findViewById(R.id.btnAddProject).setOnClickListener(SelectProjectFragment.this);
			} else {
				super.doFail(result);
			}
		}
        
        /**
         * Runs off the main thread and returns the first nonzero code, a string resource id. Local
         * bound users for this uid are deleted before the bound-user list is downloaded, and local
         * projects are cleared after it and before any project download.
         */
        @Override
        protected Integer doInBackground(Void... params) {
        	ArrayList<BindUser> characterList = new ArrayList<BindUser>();
        	Integer ret = 0;
        	ret = OperOap.getInstance().deletAllBindUser(NdOapManagePlatform.getInstance().getUser().getUapUid());
        	if (ret != 0) {
        		return ret;
        	}
	        ret = NdOapManagePro.getIntance(getActivity()).DownBindUserList(NdOapManagePlatform.getInstance().getUser().getSessionId(), characterList);
	        if (ret != 0) {
	    		return ret;
	    	}

	        ret = OperProject.getInstance().ClearProject(NdOapManagePlatform.getInstance().getUser().getUapUid());
	        if (ret != 0) {
	        	return ret;
	        }
	        

        	boolean hasDataFlag = false;
            for (BindUser c : characterList) {
            	// For each account, ChangeUser is called with its unitid and oap_id before
            	// DownProjectInfo uses mUser's session id. oap_no_data for a single account is
            	// reset to 0 and skipped, while any other error ends the task.
            	ret = NdOapManagePro.getIntance(getActivity()).ChangeUser(c.unitid, c.oap_id, mUser, mErrorMsg);
            	if (ret != 0) {
    				return ret;
    			}
            	
            	ret = OapPro.getInstance(getActivity()).DownProjectInfo(mUser.getSessionId(), c, mErrorMsg);
            	if (ret == 0) {
            		hasDataFlag = true;
            		continue;
            	} else if (ret == R.string.oap_no_data){
            		ret = 0;
            		continue;
            	}
            	return ret;
            }
            // For example, if two accounts both answer oap_no_data, the loop ends with ret 0,
            // which this check turns into oap_no_data so doFail shows the empty panel. An empty
            // account list gives the same result.
            if (!hasDataFlag) {
            	ret = R.string.oap_no_data;
            }
            return ret;
        }
    }
	

private View.OnClickListener onClickCreateProject = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		// getGroupView tags the plus icon with its group's BindUser, so the new project goes under
		// that account's unitid.
		BindUser bu = (BindUser) v.getTag(); // 获取绑定用户对应的项目组
		long unitid = bu.unitid;
		startAddProject(unitid);
	}
	
};

private void startAddProject(long unitid) {
	// The current select callback is captured now and registered again before it is invoked. The
	// new project therefore reaches the listener that was active when this flow began.
	final NdOapMisCallbackListener.ISelectProjectListener selectCallBack = NdOapMisCallbackListener.getOnSelectProjectFinished();
	NdOapManagePlatform.getInstance().startAddProject(getActivity(),
		NdOapManagePlatform.getInstance().mAppid, mCharacterList, mUser, unitid, new NdOapMisCallbackListener.IAddProjectFinishedListener() {

			@Override
			public void onFinished(ProjectInfo project) {
				// Wraps the created project as an OapGroupInfo, the same type as the list's
				// children, with project set to 1 and the current user's oap uid. The select
				// callback thus gets the same shape as a tapped row.
				OapGroupInfo oap = new OapGroupInfo();
				oap.gid = project.oapid;
				oap.gname = project.name;
				oap.unitname = project.unitname;
				oap.project = 1;
				oap.userid = mUser.getOapUid();
				
				NdOapMisCallbackListener.setOnSelectProjectFinished(selectCallBack);
				NdOapMisCallbackListener.onFinishSelectProject(oap);
				if (mShowTitle) {
					getActivity().finish();
				} else {
					// In the embedded case, the empty panel is hidden and the lists are reloaded
					// through the same objects the existing adapter reads, then the adapter is
					// notified.
					mView.findViewById(R.id.rlNoData).setVisibility(View.GONE);
					mView.findViewById(R.id.lvProject).setVisibility(View.VISIBLE);
					OapPro.getInstance(getActivity()).GetProjectInfo(mUser.getUapUid(), mCharacterList, mProjectList);
					mAdapter.notifyDataSetChanged();
					int cListSize = mAdapter.getGroupCount();
					// 默认展开第一个分组
					if (cListSize >= 1) {
						lvProject.expandGroup(0);
					}
				}
			}
		});
}


// 适配器
private class ProjectAdapter extends BaseExpandableListAdapter {

	// 一级数据数量
	@Override
	public int getGroupCount() {
		return mCharacterList.size();
	}

	// 对应一级数据下的二级数据数量
	@Override
	public int getChildrenCount(int groupPosition) {
		// Depends on mProjectList having an entry for every group index below getGroupCount.
		return mProjectList.get(groupPosition).size();
	}

	// 获取对应一级的数据内容
	@Override
	public Object getGroup(int groupPosition) {
		return mCharacterList.get(groupPosition);
	}

	// 获取二级数的数据内容
	@Override
	public OapGroupInfo getChild(int groupPosition, int childPosition) {
		return mProjectList.get(groupPosition).get(childPosition);
	}

	// 一级数据的id
	@Override
	public long getGroupId(int groupPosition) {
		return mCharacterList.get(groupPosition).oap_id;
	}

	// 二级数据的id
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mProjectList.get(groupPosition).get(childPosition).gid;
	}

	/**
	 * Group ids come from oap_id and child ids from gid. They are declared unstable, so the list
	 * does not rely on them to keep state across data changes.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	// 一级样式
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		BindUser info = (BindUser) getGroup(groupPosition);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.nd_oap_exlistview_group_item, null);
			holder = new GroupViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.tvName);
			holder.ivAdd = (ImageView) convertView.findViewById(R.id.ivAdd);
			// The listener is attached once per inflated row. The BindUser tag is set on every
			// bind because a recycled row can show a different group.
			holder.ivAdd.setOnClickListener(onClickCreateProject);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		holder.name.setText(info.unitname);

		holder.ivAdd.setTag(info); // 把这个绑定用户对象模型放在按钮上

		return convertView;
	}

	// 二级样式，直接用android自带样式即可
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(
							android.R.layout.simple_expandable_list_item_1,
							null);
		}

		TextView tv = (TextView) convertView;
		 // Padding is in pixels: 50 on the left indents children under their group, and 10 above
		 // and below.
		 tv.setPadding(50, 10, 0, 10);
		 // getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being
		 // scaled a second time.
		 tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_small));
		 tv.setTextColor(getResources().getColor(R.color.black));
		tv.setText(mProjectList.get(groupPosition).get(childPosition).gname);
		return convertView;
	}

	// 二级数据均可选中
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds a group row's views so recycled rows skip findViewById.
	 */
	class GroupViewHolder {
		TextView name;
		ImageView ivAdd;
	}

}
}
