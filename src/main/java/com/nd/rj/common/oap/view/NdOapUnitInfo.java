/*
 * Shows the details of the organization passed in as the "character" extra and switches the
 * current user to it. On create, GetDataTask first calls ChangeUser for that unit in the
 * background, then downloads its info into mUnit only if the switch returned 0. On success it
 * fills the views, points the platform user at the unit and fades out the progress view. A popup
 * menu on ivMore offers add member, organization structure and an info web page. Add member, also
 * reachable from a page button, first fetches authorization and then opens contact import.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.oap.NdOapManagePlatform;
import com.nd.rj.common.oap.NdOapManagePro;
import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapUnit;
import com.nd.rj.common.oap.util.OperableAsyncTask;
import com.nd.rj.common.oap.util.smartimage.ImageLoader;
import com.nd.rj.common.util.ProgressTask;

/**
 * 组织详情：切换到该组织并显示其信息
 */
public class NdOapUnitInfo extends BaseOAPActivity implements OnClickListener{

	/**
	 * Its popup shows the menu inflated into mMenuView; onResume dismisses it if still open.
	 */
	private SpinnerButton ivMore;
	
	private ImageView imUnit;//组织logo
	private TextView tvUnitName;//组织名称
	private TextView tvIntro;//组织简介
	
	private TextView tvUnitCode;
	private TextView tvPostcodeInfo;//组织邮编编号
	private TextView tvEmailInfo;//组织Email
	private TextView tvTelInfo;//组织电话
	private TextView tvFaxInfo;//组织传真
	private TextView tvSiteInfo;//组织网站
	
	/**
	 * Its unitid and oap_id drive both the user switch and the info download.
	 */
	private BindUser mCharacter;
	/**
	 * Filled by GetDataTask in the background and read in doSuccess, so it is null until the task
	 * runs.
	 */
	private OapUnit mUnit;
	private UserInfo mUser;

	private Button btnAddMemer;

	private View mMenuView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_unit_info);
		
		findViewById(R.id.tvBack).setOnClickListener(this);
		
		ivMore = (SpinnerButton) findViewById(R.id.ivMore);
		ivMore.setVisibility(View.VISIBLE);
		// The menu is inflated up front so its buttons can be wired before the popup is first
		// shown.
		mMenuView = LayoutInflater.from(this).inflate(R.layout.nd_oap_unit_menu, null);
		ivMore.setResIdAndViewCreatedListener(mMenuView,null);
		// The popup width is given in dp, here 140.
		ivMore.getPopupWindow().setWidthInDp(140);
		
		
		//添加成员
		mMenuView.findViewById(R.id.btnAddMember).setOnClickListener(onAddMember);
		
		//集团结构--组织结构
		mMenuView.findViewById(R.id.btnUnitStruct).setTag("http://desk.oa.portal.example/m_ag2/m_department");
		mMenuView.findViewById(R.id.btnUnitStruct).setOnClickListener(new OnStruct());
		
		//填写资料
		mMenuView.findViewById(R.id.btnFillInfo).setOnClickListener(new OnWeb());
		// OnWeb reads the URL from this tag and the title from the button text at click time, so
		// the tag only has to be set before the first click.
		mMenuView.findViewById(R.id.btnFillInfo).setTag("http://desk.oa.portal.example/m_index");
		
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.oap_detail);
		
		imUnit = (ImageView) findViewById(R.id.imUnit);
		tvIntro = (TextView) findViewById(R.id.tvIntro);
		
		tvUnitCode = (TextView) findViewById(R.id.tvUnitCode);
		tvUnitName = (TextView) findViewById(R.id.tvUnitName);
		tvTelInfo = (TextView) findViewById(R.id.tvTelInfo);
		tvEmailInfo = (TextView) findViewById(R.id.tvEmailInfo);
		tvPostcodeInfo = (TextView) findViewById(R.id.tvPostcodeInfo);
		tvFaxInfo = (TextView) findViewById(R.id.tvFaxInfo);
		tvSiteInfo = (TextView) findViewById(R.id.tvSiteInfo);
		
		//传递过来的单位
		mCharacter = (BindUser) getIntent().getSerializableExtra("character");
		mUser = NdOapManagePlatform.getInstance().getUser();
		
		btnAddMemer = (Button) findViewById(R.id.btnAddMember);
		// The page button and the menu item share onAddMember, so both take the same authorization
		// path.
		btnAddMemer.setOnClickListener(onAddMember);
		
		// Started last, after all view fields are assigned, because doSuccess writes into them.
		new GetDataTask(this).execute();
	}
	
	/**
	 * 添加成员
	 */
	private OnClickListener onAddMember = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// ProgressPostAdd opens the contact import screen only from doSuccess, after
			// authorization.
			new ProgressPostAdd(NdOapUnitInfo.this, R.string.oap_getting_auth).execute();
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvBack) {
			doBack();
		}
	}
	
	private void doBack(){
		finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes a popup left open when a screen launched from the menu returns here.
		if(ivMore.getPopupWindow()!=null&&ivMore.getPopupWindow().isShowing()){
			ivMore.getPopupWindow().dismiss();
		}
	}
	
	/**
	 * 组织网页链接
	 */
	private class OnWeb implements OnClickListener{
		@Override
		public void onClick(View v) {
			String url = (String) v.getTag();
			String title = ((TextView)v).getText().toString();
			Intent intent = new Intent(NdOapUnitInfo.this, NdOapWeb.class);
			intent.putExtra("url", url);
			intent.putExtra("title",title);
			startActivity(intent);
		}
	}
	
	/**
	 * 集团结构--组织结构
	 */
	private class OnStruct implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NdOapUnitInfo.this, OapTreeShow.class);
			intent.putExtra("CUR_ORG", mCharacter);
			// purpose is passed as false and the title as a string resource id, not as text.
			intent.putExtra("purpose", false);
			intent.putExtra("title", R.string.oap_unit_struct);
			startActivity(intent);
		}
	}
	
	
	/**
	 * 获取授权，成功后进入导入联系人
	 */
	private class ProgressPostAdd extends ProgressTask{

		public ProgressPostAdd(Context context, int strId) {
			super(context, strId);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The session id is read from the platform user at run time, not from mUser.
			int result = NdOapManagePro.getIntance(NdOapUnitInfo.this).GetAuth(
					NdOapManagePlatform.getInstance().getUser().getSessionId(),mErrorMsg);
			return result;
		}
		
		@Override
		protected void doSuccess() {
			Intent intent = new Intent(mContext,NdOapImportContact.class);
			mContext.startActivity(intent);
		}
	}
	
	
	private class GetDataTask extends OperableAsyncTask{

		public GetDataTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The null check lets a layout without the pd view still run the task.
			if(findViewById(R.id.pd) != null){
				findViewById(R.id.pd).invalidate();
			}
		}
		
		@Override
		protected void doSuccess() {
			//设置logo
			ImageLoader il =  new ImageLoader(NdOapUnitInfo.this);
			// The logo URL is built from the downloaded unit's id and loaded into imUnit.
			il.DisplayImage(OapCom.getInstance(NdOapUnitInfo.this).
					getUnitImageURL(mUnit.unitid), imUnit);
			
			//设置单位名称
			tvUnitName.setText(mUnit.name);
			
			//设置组织号
			tvUnitCode.setText(String.format(getString(R.string.oap_unit_code), mUnit.unitcode));
			
			//设置信息
			tvTelInfo.setText(mUnit.telephone);
			tvEmailInfo.setText(mUnit.email);
			tvPostcodeInfo.setText(mUnit.postcode);
			tvFaxInfo.setText(mUnit.fax);
			tvSiteInfo.setText(mUnit.site);
			
			//设置单位简介
			if(!TextUtils.isEmpty(mUnit.intro)){
				tvIntro.setText(mUnit.intro);
			}else{
				tvIntro.setVisibility(View.GONE);
				findViewById(R.id.rlIntro).setVisibility(View.GONE);
			}
			
			//切换单位
			NdOapManagePlatform.getInstance().getUser().setOapUnitId(mCharacter.unitid);
			
			//隐藏进度条
			if(!NdOapUnitInfo.this.isFinishing()&&findViewById(R.id.pd)!=null){
				AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
				anim.setDuration(500);
				anim.setFillAfter(true);
				findViewById(R.id.pd).startAnimation(anim);
			}
			
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			
			//切换单位
			int iResult = NdOapManagePro.getIntance(NdOapUnitInfo.this).
					ChangeUser(mCharacter.unitid, mCharacter.oap_id, mUser, mErrorMsg);
			
			// If the switch returns non-zero, its code is returned as is and no download happens.
			if(iResult==0){
				// A fresh OapUnit is created for DownUnitInfo to fill in place.
				mUnit = new OapUnit();
				iResult = NdOapManagePro.getIntance(NdOapUnitInfo.this).
					DownUnitInfo(mUser.getSessionId(), mCharacter.unitid, mUnit, mErrorMsg);
			}
			
			return iResult;
		}
		
	}
	
}
