/*
 * Shows a checkable list of contacts and records the selected ones in mSelectList. Tapping
 * anywhere on a row flips its box and adds or removes that contact. The box itself is not
 * clickable, so the row listener is the only way to toggle. During binding, a row counts as
 * selected when its name and contactMethod match an entry in mSelectList.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.ContactInfo;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter
{

	private Context mContext;

	private ArrayList<ContactInfo> mList;
	
	public ArrayList<ContactInfo> mSelectList;
	
	public ContactAdapter(Context mContext,ArrayList<ContactInfo> mList)
	{
		this.mContext = mContext;
		this.mList = mList;
		mSelectList = new ArrayList<ContactInfo>();
	}

	private View.OnClickListener onCheck = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int position = (Integer)v.getTag();
			CheckBox cb = (CheckBox) v.findViewById(R.id.cbContact);
			
			// The new state is the inverse of the box's state, read before the box is changed.
			boolean isChecked =  !((CheckBox) v.findViewById(R.id.cbContact)).isChecked();
			
			if (isChecked)
			{
				mSelectList.add(mList.get(position));
				cb.setChecked(true);
			}
			else
			{
				// remove matches by equals. During binding, isSlect has already swapped the stored
				// entry for this list's object.
				mSelectList.remove(mList.get(position));
				cb.setChecked(false);
			}
		}
	};

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate ( R.layout.nd_oap_contact_item, null );
		}

		// 联系人
		TextView tvContactvName = (TextView) convertView.findViewById(R.id.tvContactName);
		// Names longer than 9 characters are cut short: a 12-character name shows its first 9
		// characters plus "..". Contact methods follow the same rule with a limit of 13.
		if (mList.get(position).name.length() > 9)
		{
			tvContactvName.setText(mList.get(position).name.substring(0, 9) + "..");
		}
		else
		{
			tvContactvName.setText(mList.get(position).name);
		}

		// 联系方式
		TextView tvContactMethod = (TextView) convertView.findViewById(R.id.tvContactMethod);
		if (mList.get(position).contactMethod.length() > 13)
		{
			tvContactMethod.setText(mList.get(position).contactMethod.substring(0, 13) + "..");
		}
		else
		{
			tvContactMethod.setText(mList.get(position).contactMethod);
		}
		
		
		// 是否选中状态
		CheckBox cb = (CheckBox)convertView.findViewById(R.id.cbContact);
		if (isSlect(mList.get(position)))
		{
			cb.setChecked(true);
		}
		else
		{
			cb.setChecked(false);
		}
		// With the box not clickable, taps reach the row's onCheck listener.
		cb.setClickable(false);

		convertView.setTag(position);
		convertView.setOnClickListener(onCheck);
		return convertView;
	}
	
	
	public void setList(ArrayList<ContactInfo> mList)
	{
		this.mList = mList;
	}
	
	/**
	 * Appended without a duplicate check. Entries that came from another list are matched later by
	 * name and method.
	 */
	public void addSelectContacts(ArrayList<ContactInfo> selectList)
	{
		mSelectList.addAll(selectList);
	}
	
	/**
	 * 是否选中状态
	 * @param contact
	 * @return
	 */
	private boolean isSlect(ContactInfo contact)
	{
		// 选择
		boolean flag = false;
		int ilen = mSelectList.size();
		for (int i = 0; i < ilen; ++i) 
		{
			ContactInfo c  = mSelectList.get(i);
			
			// 联系方式一致,名字一致则表示一致
			if (c.contactMethod.equals(contact.contactMethod) && c.name.equals(contact.name))
			{	
				// 替换为当前列表中的对象
				mSelectList.set(i, contact);
				flag = true;
				break;
			}
		}
		return flag;
	}

}
