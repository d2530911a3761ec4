/*
 * Shows related software from the local recommend store and refreshes it from the server. init
 * wires the views and calls setView, which gathers the app id and version numbers, shows the
 * stored entries at once and, when a network is available, syncs on a background thread. A
 * successful sync posts message 263 to UpdateHandler, which reloads the list on the UI thread.
 * Tapping an entry opens NdSoftDetailView with that entry.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.NdRecommendComFun;
import com.nd.rj.common.recommend.NdSoftRecommendPro;
import com.nd.rj.common.recommend.atomoperation.OperSoftRecommendVersion;
import com.nd.rj.common.recommend.communication.NdSoftRecommendSynCom;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.view.NdSoftListAdapter;
import com.nd.rj.common.util.ComfunHelp;

import java.util.ArrayList;

public class SoftwareRecommend extends SettingsBaseActivity {
	
	private LinearLayout no_data;
	
	private ListView lv91SoftList = null;
	//91相关软件适配器
	private NdSoftListAdapter adapter91soft = null;
	private NdSoftRecommendPro saim = null;	
	private Context ctx;
	private UpdateHandler handler = new UpdateHandler();
	//应用程序ID
	private String nAppId = null;
	//应用程序版本号
	private int nAppVersoin = 1;
	//软件版本号
	private int nSoftVersoin = 1;
	
	@Override
	protected void init() {
		setContentView(R.layout.meeting_recommend_soft);
		ctx = this;
		findViewById(R.id.btnTopBack).setOnClickListener(back);	
		
		TextView tv = (TextView)findViewById(R.id.tvTopTitleName);
		tv.setText(R.string.remend_soft);
		
		lv91SoftList = (ListView) findViewById(R.id.lv91SoftList);
		
		lv91SoftList.setOnItemClickListener(m_ItemClieckList);	
		
		no_data = (LinearLayout)findViewById(R.id.no_data);
		
		setView();
		
		// Sets directory names in the recommend library's static constants; this runs after
		// setView has already done the first list load.
		NdRecommendConst.DIR.SoftDir = ".91meetingrecord" + DataController.separatorChar + "document";
		NdRecommendConst.DIR.DownloadRecommendSoft = "download";
		NdRecommendConst.DIR.Icon = "icon";		
	}

	private void setView(){
		saim = new NdSoftRecommendPro(ctx);
		// These three values are passed to updateDataFromSvr; the app id becomes a string through
		// concatenation.
		nAppVersoin = OperSoftRecommendVersion.getInstance().GetSoftRecommendVersion().getAppVersoin();
		nAppId = DataController.getInstance().getUpgrade_appid() + "";
		nSoftVersoin = NdRecommendComFun.getAppVersionCode(ctx);
		
		setListView();
	}

	private void setListView() {
		// 获取数据源数据
		getSoftData();
		
		// Stored data is shown first. The server sync runs only when a network is available, and
		// the list stays as it is unless the sync returns 0.
		if (ComfunHelp.isNetworkAvailable(ctx)) {
			new Thread() {
				@Override
				public void run(){
					NdSoftRecommendSynCom syn = new NdSoftRecommendSynCom(SoftwareRecommend.this);
					//同步数据
					int result = syn.updateDataFromSvr(nAppVersoin, nAppId, nSoftVersoin);
					if (result == 0) {
						// 发送消息
						Message msg = new Message();
						// Must match the case handled in UpdateHandler.
						msg.what = 263;
						handler.sendMessage(msg);	
					}
				}										
			}.start();			
		}
	}
	
	/**
	 * @Title: getSoftData 
	 * @Description: 从数据库中获取相关软件数据 
	 * 
	 */
	private void getSoftData(){
		ArrayList<NdSoftInfoExt> sie = saim.GetSoftInfoExt("");
		
		// A null or empty result shows the no_data view and hides the list.
		if (sie == null || sie.size() == 0) {
			no_data.setVisibility(View.VISIBLE);
			lv91SoftList.setVisibility(View.GONE);
		} else {		
			NdSoftInfoExt sinfo = new NdSoftInfoExt();
			ArrayList<NdSoftInfoExt> recommendList = new ArrayList<NdSoftInfoExt>();
			ArrayList<NdSoftInfoExt> s91List = new ArrayList<NdSoftInfoExt>();
			
			for (int i = 0; i < sie.size(); i++) {
				sinfo = sie.get(i);
				// Entries whose type name equals this literal go to recommendList; only the others
				// are displayed.
				if (sinfo.getTypeName().equals("软件推荐")) {
					recommendList.add(sinfo);
				} else {
					s91List.add(sinfo);
				}
			}
			
			// A new adapter is built on each load, so a reload after the sync replaces the
			// previous one.
			adapter91soft = new NdSoftListAdapter(this, lv91SoftList);
			adapter91soft.setItems(s91List);
			no_data.setVisibility(View.GONE);
			lv91SoftList.setVisibility(View.VISIBLE);
			lv91SoftList.setAdapter(adapter91soft);			
			adapter91soft.notifyDataSetChanged();			
		}				
	}
	
	//获取并设置相关软件数据
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// The handler is created with the activity on the UI thread, so getSoftData runs
			// there.
			switch (msg.what) {
			case 263:
				getSoftData();
				break;

			default:
				break;
			}
		}
	}
	
	//监听相关软件列表点击
	private AdapterView.OnItemClickListener m_ItemClieckList = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				NdSoftInfoExt sInfo = (NdSoftInfoExt) adapter91soft
						.getItem(position);
				// Entries with an empty soft name open nothing.
				if (sInfo.getSoftName().length() < 1) {
					return;
				}
				
				Intent intent = new Intent(SoftwareRecommend.this, NdSoftDetailView.class);

				Bundle mBundle = new Bundle();
				// The detail screen gets the entry under "data" and its type name under "title".
				mBundle.putSerializable("data", sInfo);
				mBundle.putString("title", sInfo.getTypeName());
				intent.putExtras(mBundle);
				// 启动
				startActivity(intent);
			} catch (Exception e) {
				// Any failure, such as a bad cast, is printed and the tap is ignored.
				e.printStackTrace();
			}
		}

	};
	
	//返回事件
    private android.view.View.OnClickListener back = new android.view.View.OnClickListener() {
		
		public void onClick(View v) {
			finish();			
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the default key handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
