/*
 * Shows locally stored software entries in two lists, switched by a pair of tab labels, and then
 * refreshes them from the server. onCreate wires up the views and listeners. setView reads the
 * version numbers and the app id, then setListView fills both lists at once from local data. When
 * a network is available, a background thread syncs with the server and, on a zero result, posts a
 * message whose handler rebuilds both lists on the UI thread. Tapping an entry opens
 * NdSoftDetailView with that entry.
 */
package com.nd.rj.common.recommend.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.recommend.NdRecommendComFun;
import com.nd.rj.common.recommend.NdSoftRecommendPro;
import com.nd.rj.common.recommend.atomoperation.OperSoftRecommendVersion;
import com.nd.rj.common.recommend.communication.NdSoftRecommendSynCom;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.util.ComfunHelp;

import java.util.ArrayList;

public class RecommendSoftDemo extends Activity {
	private ListView recommendSoftList = null;
	private ListView lv91SoftList = null;

	private Context ctx;
	
	private NdSoftListAdapter adapterReSoft = null;
	private NdSoftListAdapter adapter91soft = null;
	private NdSoftRecommendPro saim = null;
	private LinearLayout no_data;

	/**
	 * Created with the activity on the main thread, so handleMessage and the list rebuild it
	 * triggers run on the UI thread even when the message is sent from the sync thread.
	 */
	private UpdateHandler handler = new UpdateHandler();
	private TextView tvRecommend;
	private TextView tvSoft91;
	
	private String nAppId = null;
	private int nAppVersoin = 1;  ////当前最新列表版本号
	private int nSoftVersoin = 1; //当前软件版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示标题
		setContentView(R.layout.nd_recommend_soft_demo);
		this.ctx = this;
		
		recommendSoftList = (ListView) findViewById(R.id.recommendSoftList);
		recommendSoftList.setOnItemClickListener(m_ItemClieckList);
		lv91SoftList=(ListView) findViewById(R.id.lv91SoftList);
		lv91SoftList.setOnItemClickListener(m_ItemClieckList2);
		no_data=(LinearLayout) findViewById(R.id.no_data);

		
		tvRecommend=(TextView) findViewById(R.id.tvRecommend);
		// The tag is stored under the view's own id as key so onSoftRecommend can read it back
		// with v.getTag(v.getId()); 0 marks the first tab and 1 the second.
		tvRecommend.setTag(R.id.tvRecommend,0);
		tvRecommend.setOnClickListener(onSoftRecommend);
		tvSoft91=(TextView) findViewById(R.id.tvSoft91);
		tvSoft91.setTag(R.id.tvSoft91,1);
		tvSoft91.setOnClickListener(onSoftRecommend);

		setView();
	}

	private void setView() {
		// saim must exist before setListView runs, because getSoftData reads from it on the first
		// pass.
		saim = new NdSoftRecommendPro(ctx);
		nAppVersoin = OperSoftRecommendVersion.getInstance().GetSoftRecommendVersion().getAppVersoin();  //用当前版本号
		// Null when the launching intent carries no "appid" extra; it is passed unchanged to the
		// server sync.
		nAppId=this.getIntent().getStringExtra("appid");
		nSoftVersoin = NdRecommendComFun.getAppVersionCode(ctx);			
		setListView();

	}

	private void setListView() {
		// Local data is shown first so the screen fills without waiting on the network; with no
		// network this is the only load.
		getSoftData();
		if (ComfunHelp.isNetworkAvailable(ctx)) {

			new Thread() {
				@Override
				public void run() {
					NdSoftRecommendSynCom syn = new NdSoftRecommendSynCom(RecommendSoftDemo.this);

					// 更新应用列表
					int ireturn = syn.updateDataFromSvr(nAppVersoin,nAppId,nSoftVersoin);
					// Only a zero return posts the refresh; any other result leaves the locally
					// loaded lists as they are.
					if (ireturn == 0) 
					{
						Message msg = new Message();
						// 263 is the code UpdateHandler matches, so changing it here needs the
						// same change there.
						msg.what = 263;
						handler.sendMessage(msg); // 数据准备完成设置
					}
				}
			}.start();

		}
	}

	// 获取软件信息
	private void getSoftData() {
		ArrayList<NdSoftInfoExt> sie = saim.GetSoftInfoExt("");
		// With no data, the placeholder is shown and the second list hidden before any adapter is
		// built; the first list and any adapters from an earlier load are left untouched.
		if (sie == null || sie.size() == 0) {
			no_data.setVisibility(View.VISIBLE);
			lv91SoftList.setVisibility(View.GONE);
			return;
		}

		
		new NdSoftInfoExt();
		ArrayList<NdSoftInfoExt> recommendList = new ArrayList<NdSoftInfoExt>();
		ArrayList<NdSoftInfoExt> s91List = new ArrayList<NdSoftInfoExt>();
		for (int i = 0; i < sie.size(); i++) {
			NdSoftInfoExt sinfo = sie.get(i);
			// Entries whose type name is exactly "软件推荐" go to the first list and every other entry
			// to the second, so each entry lands in exactly one list.
			if (sinfo.getTypeName().equals("软件推荐")) 
			{
				recommendList.add(sinfo);
			} 
			else 
			{
				s91List.add(sinfo);
			}

		}
		// 软件推荐
		adapterReSoft = new NdSoftListAdapter(this, recommendSoftList);
		// New adapters are built on every call, so a refresh after sync replaces the old items
		// instead of merging with them.
		adapterReSoft.setItems(recommendList);
		recommendSoftList.setAdapter(adapterReSoft);
		adapterReSoft.notifyDataSetChanged();

		// 91软件
		adapter91soft = new NdSoftListAdapter(this, lv91SoftList);
		adapter91soft.setItems(s91List);
		no_data.setVisibility(View.GONE);
		lv91SoftList.setVisibility(View.VISIBLE);
		lv91SoftList.setAdapter(adapter91soft);
		adapter91soft.notifyDataSetChanged();
	}

	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 263:
				getSoftData();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	// onItemClick事件
	private AdapterView.OnItemClickListener m_ItemClieckList = new AdapterView.OnItemClickListener() {

		@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {

					// position indexes the adapter of the list that was tapped, which is why each
					// list has its own listener reading its own adapter.
					NdSoftInfoExt sInfo = (NdSoftInfoExt) adapterReSoft.getItem(position);

					// Entries with an empty name are ignored; otherwise the entry goes to the
					// detail screen as the serializable "data" extra, with its type name as
					// "title".
					if (sInfo.getSoftName().length() >= 1) 
					{

						Intent intent = new Intent(RecommendSoftDemo.this,
								NdSoftDetailView.class);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("data", sInfo);
						mBundle.putString("title", sInfo.getTypeName());

						intent.putExtras(mBundle);
						RecommendSoftDemo.this.startActivity(intent);
					}

				} catch (Exception e) {
					// Any exception is printed and swallowed, so a failed tap leaves the screen as
					// it is.
					e.printStackTrace();
				}
		
			}
	};

	// 91资源点击事件
	private AdapterView.OnItemClickListener m_ItemClieckList2 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {

				NdSoftInfoExt sInfo = (NdSoftInfoExt) adapter91soft
						.getItem(position);

				// Same steps as the first listener, but reads adapter91soft, which backs
				// lv91SoftList.
				if (sInfo.getSoftName().length() >= 1) 
				{

					Intent intent = new Intent(RecommendSoftDemo.this,
							NdSoftDetailView.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("data", sInfo);
					mBundle.putString("title", sInfo.getTypeName());

					intent.putExtras(mBundle);
					RecommendSoftDemo.this.startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	/*
	 * 软件推荐
	 */
	private View.OnClickListener onSoftRecommend=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The tag is unboxed to int. Tab 0 shows the first list and tab 1 the second, and the
			// two background drawables swap so the chosen tab gets the _01 look.
			int vId=(Integer) v.getTag(v.getId());
			switch (vId) 
			{
			case 0:
				tvRecommend.setBackgroundResource(R.drawable.nd_recommend_tab_black_01);
				tvSoft91.setBackgroundResource(R.drawable.nd_recommend_tab_black_02);
				recommendSoftList.setVisibility(View.VISIBLE);
				lv91SoftList.setVisibility(View.GONE);
				break;
			case 1:
				tvRecommend.setBackgroundResource(R.drawable.nd_recommend_tab_black_02);
				tvSoft91.setBackgroundResource(R.drawable.nd_recommend_tab_black_01);
				recommendSoftList.setVisibility(View.GONE);
				lv91SoftList.setVisibility(View.VISIBLE);
				break;

			// Any other tag falls back to the same state as tab 0.
			default:
				tvRecommend.setBackgroundResource(R.drawable.nd_recommend_tab_black_01);
				tvSoft91.setBackgroundResource(R.drawable.nd_recommend_tab_black_02);
				recommendSoftList.setVisibility(View.VISIBLE);
				lv91SoftList.setVisibility(View.GONE);
				break;
			}
		}
	};

}
