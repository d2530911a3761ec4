/*
 * Untitled dialog with a transparent background that shows an attachment's icon, name and size and
 * offers view and delete actions, reported to the listener as numeric ids. setData and
 * setEditState must be called before the dialog is first created, because onCreate reads their
 * fields once.
 */
package com.nd.meetingrecord.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.BaseEditActivity;

public class AttachActionDlg extends Dialog implements View.OnClickListener {

	private OnAttachActionListener mListener;
	private TextView tvAttachSize;
	private TextView tvAttchTitle;
	private ImageView ivAttachIcon;
	private String size;
	private String name;
	private int resId;
	/**
	 * In esView the delete option is hidden; any other state, including null, shows it.
	 */
	private BaseEditActivity.EditState mState;
	public AttachActionDlg(Context context, OnAttachActionListener listener) {
		super(context);
		mListener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ColorDrawable(0) is fully transparent, so only the layout itself is drawn.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.attach_action_view);
		findViewById(R.id.tvView).setOnClickListener(this);
		findViewById(R.id.tvDelete).setOnClickListener(this);
		ivAttachIcon = (ImageView) findViewById(R.id.ivAttachIcon);
		tvAttchTitle = (TextView) findViewById(R.id.tvAttchTitle);
		tvAttachSize = (TextView) findViewById(R.id.tvAttachSize);
		
		// Read only at creation, so a later setEditState does not change an already-created
		// dialog.
		if(mState == BaseEditActivity.EditState.esView )
		{
			findViewById(R.id.line1).setVisibility(View.GONE);
			findViewById(R.id.tvDelete).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.line1).setVisibility(View.VISIBLE);
			findViewById(R.id.tvDelete).setVisibility(View.VISIBLE);
		}
		ivAttachIcon.setImageResource(resId);
		tvAttchTitle.setText(name);
		tvAttachSize.setText(size);
	}
	
	public void setEditState(BaseEditActivity.EditState esState){
		mState = esState;		
	}

	/**
	 * Receives 2 for view and 1 for delete.
	 */
	public interface OnAttachActionListener {
		public void onAttachAction(int actionId);
	}
	
	public void setData(int resId, String name, String size)
	{
		this.resId = resId;
		this.name = name;
		this.size = size;
	}

	/**
	 * Each action notifies mListener, which must not be null, and then dismisses the dialog.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.tvView) {
			mListener.onAttachAction(2);
			dismiss();
		} else if (id == R.id.tvDelete) {
			mListener.onAttachAction(1);
			dismiss();
		}
	}
}
