/*
 * Shows the detail page for one recommended app and lets the user start its download. onCreate
 * inflates the layout, looks up every widget and then calls setValue. setValue reads the "title"
 * and "data" extras from the launching Intent and fills in the name, license, company,
 * description, star rating and icon. It also stores the app entry as the tag of the download row,
 * which is how the row's click listener gets the entry that it hands to NdSoftDownloadModule.
 */
package com.nd.rj.common.recommend.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.NdSoftRecommendPro;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;

public class NdSoftDetailView extends Activity {
	private Button bBack;
	private TextView tvTitle;
	private TextView titleId,license,company; 
	private TextView tvSoftDes;
	/**
	 * Five star slots, filled left to right by setFRating with gold or gray images.
	 */
	private ImageView fRating1,fRating2,fRating3,fRating4,fRating5;
	private ImageView image;	
	private RelativeLayout softDownload;
	private NdSoftRecommendPro asyncImageLoader;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView, because Android refuses
		// window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_recommend_soft_detail);
		
		this.bBack = (Button) this.findViewById(R.id.bBack);
		// Both listener fields are set by their initializers when the object is built, so they are
		// already non-null when onCreate runs.
		this.bBack.setOnClickListener(back);	
		softDownload = (RelativeLayout)findViewById(R.id.softDownload);
		softDownload.setOnClickListener(m_OnClickListener); 
		
		this.tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		this.titleId = (TextView) this.findViewById(R.id.titleId);
		this.license = (TextView) this.findViewById(R.id.license);
		this.company = (TextView) this.findViewById(R.id.company);
		this.fRating1 = (ImageView) this.findViewById(R.id.fRating1);
		this.fRating2 = (ImageView) this.findViewById(R.id.fRating2);
		this.fRating3 = (ImageView) this.findViewById(R.id.fRating3);
		this.fRating4 = (ImageView) this.findViewById(R.id.fRating4);
		this.fRating5 = (ImageView) this.findViewById(R.id.fRating5);
		
		image = (ImageView)findViewById(R.id.image);
		this.tvSoftDes = (TextView) this.findViewById(R.id.tvSoftDes);

	
		// Runs only after every findViewById above, because setValue writes into all of these
		// views.
		this.setValue();
	}
	
	protected void setValue(){
		this.asyncImageLoader = new NdSoftRecommendPro(this);
		this.tvTitle.setText(getIntent().getStringExtra("title"));
		// The "data" extra must hold a serialized NdSoftInfoExt, and every field shown on the page
		// comes from it.
		NdSoftInfoExt s = (NdSoftInfoExt)getIntent().getSerializableExtra("data");
		titleId.setText(s.getSoftName());
		license.setText("("+s.getLicense()+")");
		company.setText(s.getScompany());
		
		tvSoftDes.setText(s.getDsescribe());
		// The click listener reads this tag back with getTag, so the row needs no field of its own
		// for the current entry.
		softDownload.setTag(s);
	
		setFRating(s.getFRating());
		
	    // A null result means no drawable is ready, so the bundled smile image is shown in its
	    // place.
	    Drawable cachedImage = asyncImageLoader.loadImageFromUrl(s.getIcoPath(), s);
	    if (cachedImage == null)
	    {
	    	image.setImageResource(R.drawable.nd_recommend_smile);
	    } 
	    else
	    {
	    	image.setImageDrawable(cachedImage);
	    }
	}

	public void setFRating(float f)
	{
		// The cast truncates toward zero, so 3.7 becomes 3 and gives three gold stars and two gray
		// ones.
		int value=(int)f;			
		
		// Values below 1, including 0 and negatives, still show one gold star, and values above 5
		// show all five gold, so the switch only ever sees 1 to 5.
		if(value<1)
		{
			this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
			this.fRating2.setImageResource(R.drawable.nd_recommend_star_gray);
			this.fRating3.setImageResource(R.drawable.nd_recommend_star_gray);	
			this.fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
			this.fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
		}
		else if(value>5)
		{
			this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
			this.fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
			this.fRating3.setImageResource(R.drawable.nd_recommend_star_gold);	
			this.fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
			this.fRating5.setImageResource(R.drawable.nd_recommend_star_gold);
		}
		else
		{
			switch (value) {
			case 1:
				this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating2.setImageResource(R.drawable.nd_recommend_star_gray);
				this.fRating3.setImageResource(R.drawable.nd_recommend_star_gray);	
				this.fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
				this.fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
				break;
			case 2:
				this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating3.setImageResource(R.drawable.nd_recommend_star_gray);	
				this.fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
				this.fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
				break;
			case 3:
				this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating3.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating4.setImageResource(R.drawable.nd_recommend_star_gray);
				this.fRating5.setImageResource(R.drawable.nd_recommend_star_gray);	
				break;
			case 4:
				this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating3.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating5.setImageResource(R.drawable.nd_recommend_star_gray);
				break;
			case 5:
				this.fRating1.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating2.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating3.setImageResource(R.drawable.nd_recommend_star_gold);	
				this.fRating4.setImageResource(R.drawable.nd_recommend_star_gold);
				this.fRating5.setImageResource(R.drawable.nd_recommend_star_gold);	
				break;
			}
		}
	}
	
	private View.OnClickListener back=new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Closing the activity returns to whatever screen launched it.
			finish();			
		}
	};
	
	private View.OnClickListener  m_OnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag was set in setValue, and the null check skips the click when no entry was
			// attached.
			NdSoftInfoExt softInfo =(NdSoftInfoExt)v.getTag();
			if(softInfo != null){
				// The relative folder comes from the constants and is joined under the SD card
				// root later, in Start.
				String downPath = "/" + NdRecommendConst.DIR.SoftDir + "/" + NdRecommendConst.DIR.DownloadRecommendSoft;
				NdSoftDownloadModule downloadMd=new NdSoftDownloadModule(NdSoftDetailView.this);
				downloadMd.setSoftName(softInfo.getSoftName());
				downloadMd.setDownloadDirPath(downPath);
				// The file name includes the soft id, so two apps with the same name still get
				// separate files; Start adds ".apk".
				downloadMd.setDownloadFileName("soft_" + softInfo.getSoftId() + "_" + softInfo.getSoftName());
				downloadMd.setIntentClassName(RecommendSoftDemo.class);
				downloadMd.setSoftUrl(softInfo.getSoftUrl());
				downloadMd.setDownloadIco(R.drawable.nd_recommend_icon_sys_bar_download);
				// The soft id also becomes the notification id, so each app has its own
				// notification entry.
				downloadMd.setSoftUid(softInfo.getSoftId());
				downloadMd.Start();				
			}			
		}				
	};
	

}
