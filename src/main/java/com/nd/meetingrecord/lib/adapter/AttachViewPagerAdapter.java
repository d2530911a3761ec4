/*
 * Pages through a list of ImageViews that the caller supplies. instantiateItem adds the stored
 * view itself to the container and destroyItem removes it, so a view can be on screen only once.
 * setData keeps the caller's list by reference.
 */
package com.nd.meetingrecord.lib.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件图片翻页, one ImageView per page.
 */
public class AttachViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<ImageView> mData = new ArrayList<ImageView>();

	public AttachViewPagerAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<ImageView> list) {
		mData = list;
	}

	public void removeItem(int position) {
		mData.remove(position);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The stored ImageView is reused as it is, not inflated fresh.
		ImageView view = mData.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// After a removal every page is rebuilt, so the pager drops the removed view.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
