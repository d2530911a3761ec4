/*
 * Backs an editable list of contacts: each row shows a contact's name and contact method in edit
 * fields, plus a delete button. Edits reach the ContactInfo objects only on focus changes, and
 * they are written into the same list the caller passed in. Delete clicks are forwarded by
 * position to the OnDelItem callback, which decides whether to call removeItem.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.entity.ContactInfo;

import java.util.ArrayList;

public class AddedMemberAdapter extends BaseAdapter
{

	private Context mContext;

	private ArrayList<ContactInfo> mList;

	public AddedMemberAdapter(Context context, ArrayList<ContactInfo> list)
	{
		mContext = context;
		mList = list;
	}

	private OnDelItem onDelItem;

	/**
	 * setOnDelItem must be called before any delete click, because onDelItem is used here without
	 * a null check.
	 */
	private View.OnClickListener onDel = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			onDelItem.onDel(position);

		}
	};

	/**
	 * Fires on both gaining and losing focus. Each time, it copies the field's current text into
	 * the contact stored in the field's tag.
	 */
	private View.OnFocusChangeListener nameFocusListener = new View.OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			EditText view = (EditText) v;
			ContactInfo c = (ContactInfo) view.getTag();
			c.name = view.getText().toString();
		}
	};

	private View.OnFocusChangeListener methodFocusListener = new View.OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			EditText view = (EditText) v;
			ContactInfo c = (ContactInfo) view.getTag();
			c.contactMethod = view.getText().toString();
		}
	};

	public void setOnDelItem(OnDelItem onDelItem)
	{
		this.onDelItem = onDelItem;
	}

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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.nd_oap_added_member_item, null);
		}

		// 姓名
		EditText etContactvName = (EditText) convertView.findViewById(R.id.etName);
		// The tag, text and listener are reset on every call because convertView may be a recycled
		// row that last showed another contact.
		etContactvName.setTag(mList.get(position));
		etContactvName.setText(mList.get(position).name);
		etContactvName.setOnFocusChangeListener(nameFocusListener);

		// 联系方式
		EditText etContactMethod = (EditText) convertView.findViewById(R.id.etContact);
		etContactMethod.setText(mList.get(position).contactMethod);
		etContactMethod.setTag(mList.get(position));
		etContactMethod.setOnFocusChangeListener(methodFocusListener);

		// 删除按钮
		ImageButton btnDel = (ImageButton) convertView.findViewById(R.id.btnDel);
		// The position is captured at bind time. After removeItem, notifyDataSetChanged rebinds
		// the rows, so the tags follow the shifted indices.
		btnDel.setTag(position);
		btnDel.setOnClickListener(onDel);

		return convertView;
	}

	public void removeItem(int position)
	{
		mList.remove(position);
		notifyDataSetChanged();
	}

	public interface OnDelItem
	{
		void onDel(int position);
	}

}
