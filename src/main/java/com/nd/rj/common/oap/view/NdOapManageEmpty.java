/*
 * Shows the screen for when the user has no organization, with one of two title bars picked by the
 * "show_title" argument. In activity mode the back control ends the manage process and closes the
 * activity. In fragment mode a switcher asks the callback listener to toggle fragments. Adding an
 * organization launches NdOapAddOrg for result, and a successful result reloads either the hosting
 * NdOapManageActivity or the parent fragment. The intro button opens NdOapWeb on a fixed page.
 */
package com.nd.rj.common.oap.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.nd.rj.common.oap.NdOapMisCallbackListener;
import com.nd.rj.common.oap.R;

/**
 * 没有组织时，显示
 */
public class NdOapManageEmpty extends BaseOAPFragment implements OnClickListener{
	
	private View mView;
	/**
	 * Chooses which title bar is inflated and, after an add, whether the hosting activity or
	 * mParentFragment is reloaded.
	 */
	private boolean mShowTitle;
	/**
	 * Only the one-argument constructor sets this; otherwise it stays null and a successful add in
	 * fragment mode reloads nothing.
	 */
	private NdOapFragment mParentFragment;
	
	public NdOapManageEmpty() {
	}
	
	public NdOapManageEmpty(NdOapFragment parentFragment) {
		mParentFragment = parentFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.nd_oap_manage_empty,null);
		
		//根据show_title显示不同的标题栏
		Bundle bundle = getArguments();
		// The arguments bundle must be set before the view is built because it is used without a
		// check; a missing key means the fragment-style bar.
		mShowTitle = bundle.getBoolean("show_title",false);
		if(mShowTitle){
			//Activity中的标题
			((ViewStub)mView.findViewById(R.id.activity_title)).inflate();
			
			((TextView)mView.findViewById(R.id.tvTitle)).setText(R.string.oap_manage);
			// tvBack is looked up only after its stub is inflated, so it exists only in the
			// activity-style bar; onClick routes it to doBack.
			mView.findViewById(R.id.tvBack).setOnClickListener(this);
		}else{
			//Fragment中的标题
			((ViewStub)mView.findViewById(R.id.fragment_title)).inflate();
			
			((TextView)mView.findViewById(R.id.tvTitle)).setText(R.string.oap_manage);
			// The fragment-style bar has a switcher instead of back; onClick forwards it to
			// onFragmentToggle.
			mView.findViewById(R.id.tvSwitcher).setOnClickListener(this);
		}
		
		
		mView.findViewById(R.id.btnAddOrg).setOnClickListener(onAddOrg);
		
		mView.findViewById(R.id.btnEnterOrg).setOnClickListener(onEnterOrg);//查看介绍
		return mView;
	}
	
	//查看介绍
	private OnClickListener onEnterOrg = new OnClickListener(){
		@Override
		public void onClick(View v){
			Intent intent = new Intent(getActivity(), NdOapWeb.class);
			intent.putExtra("url","http://oa.portal.example/m_join");
			// The clicked button's own label becomes the web page title.
			intent.putExtra("title", ((Button)v).getText());
			startActivity(intent);
		}
	};
	
	//添加组织					
	private OnClickListener onAddOrg = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), NdOapAddOrg.class);
			// Request code 1002 is matched in onActivityResult to reload once an organization was
			// added.
			startActivityForResult(intent,1002);
		}
	};
	

	/**
	 * 监听返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the back key is consumed (true, after doBack); any other key returns false so the
		// caller keeps handling it.
		boolean keyEvent = false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			doBack();
			keyEvent= true;
		}
		return keyEvent;
	}
	
	/**
	 * 点击返回，结束管理流程并关闭页面
	 */
	private void doBack(){
		// The listener is told the process ended, with null, before the activity closes.
		NdOapMisCallbackListener.onFinishManageProcess(null);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvBack) {
			doBack();
		} else if (id == R.id.tvSwitcher) {
			NdOapMisCallbackListener.onFragmentToggle();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 1002:
			// A cancelled or failed add leaves the screen as it is.
			if(resultCode==Activity.RESULT_OK){
				if(mShowTitle){
					((NdOapManageActivity)getActivity()).reloadData();
				}else{
					if(mParentFragment!=null){
						mParentFragment.reloadData();
					}
				}
			}
			break;
		}
	}
}
