/*
 * Adapter for a ListView of recommended apps, with one row per NdSoftInfoExt holding an icon, a
 * name, a cleaned-up description and a download button. Rows are recycled through an
 * NdSoftViewCache that is stored as the row's tag. Icons load asynchronously, and each icon view
 * is tagged with its soft id so a late callback can find the row that still shows that entry. A
 * download click starts NdSoftDownloadModule with the same settings the detail page uses.
 */
package com.nd.rj.common.recommend.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.NdSoftRecommendPro;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.entity.NdSoftViewCache;

import java.util.ArrayList;

public class NdSoftListAdapter extends BaseAdapter {
	private ListView listView;
	private ArrayList<NdSoftInfoExt> mItems ;
	private Context mContext;  
	private NdSoftRecommendPro asyncImageLoader;	
	
	/**
	 * The ListView is kept so image callbacks can look up rows by tag.
	 */
	public NdSoftListAdapter(Context c, ListView l) {
		mContext = c;	
		listView = l;
		mItems = new ArrayList<NdSoftInfoExt>();
		asyncImageLoader = new NdSoftRecommendPro(c);
    }

	/**
	 * The adapter's list is cleared and refilled with the new entries rather than replaced.
	 */
	public void setItems(ArrayList<NdSoftInfoExt> newItems) {
    	mItems.clear();
    	mItems.addAll(newItems);
    }

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}	
	    
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		final NdSoftViewCache viewCache;
		// A recycled row already carries its view cache in its tag, so inflation and the lookups
		// inside the cache happen only for new rows.
		if (convertView == null) {
			LayoutInflater vi =LayoutInflater.from(mContext);	
			v=vi.inflate(R.layout.nd_recommend_soft_iteminfo,null);    
		    viewCache = new NdSoftViewCache(v); 
		    v.setTag(viewCache);
		} else {
			v = convertView;
			viewCache = (NdSoftViewCache) v.getTag();
		}

		NdSoftInfoExt entry = mItems.get(position);
		final Integer uId = entry.getSoftId();
		ImageView imageView = viewCache.getImageView();
		// A recycled row gets its tag overwritten here, so a callback for the row's earlier entry
		// no longer finds this view and leaves it unchanged.
		imageView.setTag(uId);
	
	    // The callback may run later; it sets the image only when a view with this soft id is
	    // still in the list and the drawable is non-null.
	    Drawable cachedImage = asyncImageLoader.loadDrawable(entry, new NdSoftRecommendPro.ImageCallback(){
	        @Override
	        public void imageLoaded(Drawable imageDrawable, String imageUrl){
	        	ImageView imageViewByTag = (ImageView)listView.findViewWithTag(uId);
	            if (imageViewByTag != null) {
	        	     if(imageDrawable != null){
	        		     imageViewByTag.setImageDrawable(imageDrawable);
	        	     }
	            }
	        }
	    });
	
	    if (cachedImage == null){
	    	imageView.setImageResource(R.drawable.nd_recommend_smile);
	    } else{
	        imageView.setImageDrawable(cachedImage);
	    }	    
	    
	    if(m_OnClickListener != null){
			viewCache.getBtnSoftDownload().setOnClickListener(m_OnClickListener);
			// The button's tag carries this row's entry to the click listener and is reset on each
			// bind because rows are reused.
			viewCache.getBtnSoftDownload().setTag(entry);
		}

	    TextView txtName = viewCache.getTvTitle();
	    txtName.setText(entry.getSoftName());  
	    
	    String strDescribe=entry.getDsescribe().replaceAll("(^[ |　]*|[ |　]*$)", "");
	    strDescribe=strDescribe.replaceAll("　", "");
	    viewCache.getTvContent().setText(strDescribe);	  
	           
	    return v;
	}
	
	/**
	 * A single listener is shared by all rows; it tells them apart by the entry stored in the
	 * clicked button's tag.
	 */
	private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {		
			NdSoftInfoExt softInfo = (NdSoftInfoExt) v.getTag();
			if (softInfo != null) {
				String downPath = "/" + NdRecommendConst.DIR.SoftDir + "/" + NdRecommendConst.DIR.DownloadRecommendSoft;
				NdSoftDownloadModule downloadMd = new NdSoftDownloadModule(mContext);
				downloadMd.setSoftName(softInfo.getSoftName());
				downloadMd.setDownloadDirPath(downPath);
				downloadMd.setDownloadFileName("soft_"+ softInfo.getSoftId() + "_"+ softInfo.getSoftName());
				downloadMd.setIntentClassName(RecommendSoftDemo.class);
				downloadMd.setSoftUrl(softInfo.getSoftUrl());
				downloadMd.setDownloadIco(R.drawable.nd_recommend_icon_sys_bar_download);
				downloadMd.setSoftUid(softInfo.getSoftId());
				downloadMd.Start();				
			}			
		}
	};	
}
