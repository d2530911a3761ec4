/*
 * Lists BindUser entries, showing each entry's unitname and area along with a unit image. The
 * image is loaded through ImageLoader from the URL that OapCom builds from unitid. setData must be
 * called before the list is displayed, because getCount and getView read the list without a null
 * check; setData also does not call notifyDataSetChanged itself.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.util.smartimage.ImageLoader;

import java.util.ArrayList;

public class CharacterAdapter extends BaseAdapter
{

	private Context mContext;

	private ArrayList<BindUser> mCharacterList;
	
	/**
	 * Built on the application context, so the loader does not keep a reference to this adapter's
	 * context.
	 */
	public ImageLoader imageLoader;

	public CharacterAdapter(Context context)
	{
		this.mContext = context;
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		if (convertView == null)
		{

			convertView = LayoutInflater.from(mContext).inflate(R.layout.nd_oap_character_item_new, null);
		}

		// 单位名称
		TextView tvUnitName = (TextView) convertView.findViewById(R.id.item_tv_unitname);
		// Text and tags are set on every call because convertView may be a recycled row that last
		// showed another entry.
		tvUnitName.setText(mCharacterList.get(position).unitname);
		tvUnitName.setTag(mCharacterList.get(position));

		TextView tvUnitDuty = (TextView) convertView.findViewById(R.id.item_tv_duty);
		tvUnitDuty.setText(mCharacterList.get(position).area);
		tvUnitDuty.setTag(mCharacterList.get ( position ));
		
		
		ImageView imUnit = (ImageView)convertView.findViewById(R.id.imUnit);
		imUnit.setTag(OapCom.getInstance(mContext).getUnitImageURL (mCharacterList.get ( position ).unitid));
		imageLoader.DisplayImage(OapCom.getInstance(mContext).getUnitImageURL (mCharacterList.get ( position ).unitid),imUnit);
		return convertView;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up at the next refresh.
	 */
	public void setData(ArrayList<BindUser> Characterlist)
	{
		this.mCharacterList = Characterlist;
	}

	@Override
	public int getCount()
	{
		return mCharacterList.size();
	}

	@Override
	public BindUser getItem(int position)
	{
		return mCharacterList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	

}
