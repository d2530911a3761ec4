/*
 * Shows the details of one recommended app and lets the user download it. The launching Intent
 * supplies a "title" string for the header and an NdSoftInfoExt under "data". onCreate binds the
 * views, then setValue fills the text, star rating and icon, and stores the info object as the
 * download button's tag. The download listener reads that tag back, configures a new
 * NdSoftDownloadModule with name, directory, file name, URL, status-bar icon and id, and starts
 * it. The back button just finishes the activity.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.NdSoftRecommendPro;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.view.NdSoftDownloadModule;

public class NdSoftDetailView extends Activity{
	private TextView tvTitle;
	private ImageView image;
	private Button bBack ;
	private TextView titleId;
	private TextView license;
	private TextView company;
	private ImageView fRating1;
	private ImageView fRating2;
	private ImageView fRating3;
	private ImageView fRating4;
	private ImageView fRating5;
	private TextView tvSoftDes;
	/**
	 * Created in setValue and used only to fetch the app icon from the info's icon path.
	 */
	private NdSoftRecommendPro asyncImageLoader;
	private Button softDownload;
	
	private View.OnClickListener back = new View.OnClickListener()
	{	
		public void onClick(View v) 
		{
			finish();
		}
	};
	
	// 下载按钮点击事件
	private View.OnClickListener  m_OnClickListener =  new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			//获取软件信息
			NdSoftInfoExt softInfo = (NdSoftInfoExt) v.getTag();
			if(softInfo != null)
			{
				//设置下载目录
				String downPath = "/" + NdRecommendConst.DIR.SoftDir + "/" + NdRecommendConst.DIR.DownloadRecommendSoft;
				//将下载时需要的参数全部通过传值的形式传入下载模块
				NdSoftDownloadModule downloadMd = new NdSoftDownloadModule(NdSoftDetailView.this);
				downloadMd.setSoftName(softInfo.getSoftName()); 							//设置应用名
				downloadMd.setDownloadDirPath(downPath);									//设置下载路径
				// For example, id 12 and name "Foo" give the file name "soft_12_Foo".
				downloadMd.setDownloadFileName("soft_" +	softInfo.getSoftId() + "_" + softInfo.getSoftName());	//设置下载的文件名 格式:soft_ID_名字
				downloadMd.setIntentClassName(SoftwareRecommend.class);						//设置要打开的类
				downloadMd.setSoftUrl(softInfo.getSoftUrl());								//设置下载地址
				downloadMd.setDownloadIco(R.drawable.nd_recommend_icon_sys_bar_download);	//设置下载状态栏中下载icon的ID
				downloadMd.setSoftUid(softInfo.getSoftId());
				//开始下载
				downloadMd.Start();
			}
			
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is added, so this call has to come
		// before setContentView or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_recommend_soft_detail);
		
		bBack = (Button) findViewById(R.id.bBack);
		bBack.setOnClickListener(back);

		softDownload=(Button) findViewById(R.id.softDownload);
		softDownload.setOnClickListener(m_OnClickListener);
	
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		titleId = (TextView) findViewById(R.id.titleId);
		license = (TextView) findViewById(R.id.license);
		company = (TextView) findViewById(R.id.company);
	
		fRating1 = (ImageView) findViewById(R.id.fRating1);
		fRating2 = (ImageView) findViewById(R.id.fRating2);
		fRating3 = (ImageView) findViewById(R.id.fRating3);
		fRating4 = (ImageView) findViewById(R.id.fRating4);
		fRating5 = (ImageView) findViewById(R.id.fRating5);
		
		image = (ImageView) findViewById(R.id.image);
		tvSoftDes = (TextView) findViewById(R.id.tvSoftDes);
		// setValue writes into every field bound above, so it must run after all the findViewById
		// calls.
		setValue();
	}

	protected void setValue() {
		asyncImageLoader = new NdSoftRecommendPro(this);
		tvTitle.setText(getIntent().getStringExtra("title"));
		// The Intent must carry an NdSoftInfoExt under "data"; the lines below dereference it
		// without a null check.
		NdSoftInfoExt sInfo = (NdSoftInfoExt) getIntent().getSerializableExtra("data");
		titleId.setText(sInfo.getSoftName());
		// The license is wrapped in parentheses, e.g. "Free" is shown as "(Free)".
		license.setText("(" + sInfo.getLicense() + ")");
		company.setText(sInfo.getScompany());
		tvSoftDes.setText(sInfo.getDsescribe());
		// This tag is the only way the download listener learns which app to fetch.
		softDownload.setTag(sInfo);
		setFRating(sInfo.getFRating());
		
		// When the loader returns no drawable, a bundled fallback image is shown instead.
		Drawable drawable = asyncImageLoader.loadImageFromUrl(sInfo.getIcoPath(), sInfo);
		if (drawable == null) {
			image.setImageResource(R.drawable.nd_recommend_smile);
		} else {
			image.setImageDrawable(drawable);
		}
		
	}

	/**
	 * The rating is truncated toward zero, so 3.7 lights three gold stars from the left. Anything
	 * below 1, including 0.5, 0 and negatives, still shows one gold star, and anything of 6 or
	 * more shows five.
	 */
	public void setFRating(float fRating) {
		int count = (int) fRating;
		if(count < 1)
		{
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
			return;
		}
		if(count > 5)
		{
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gold);
			return;
		}
		// By this point count is between 1 and 5, so each case lights exactly count stars; case 5
		// shares the all-gold default branch.
		switch(count)
		{
		case 1:
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
			break;
		case 2:
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
			break;
		case 3:
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
			break;
		case 4:
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
			break;
		case 5:
		default:
			fRating1.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating3.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
			fRating5.setImageResource(R.drawable.nd_recommend_star_gold);
		}
	}
}
