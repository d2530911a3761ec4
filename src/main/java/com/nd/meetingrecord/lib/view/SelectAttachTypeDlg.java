/*
 * Untitled dialog with a transparent window that lets the user pick an attachment kind. Each of
 * the four text views reports a MIME wildcard type to the listener given at construction and then
 * dismisses the dialog. Clicks on any other view do nothing.
 */
package com.nd.meetingrecord.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.nd.meetingrecord.lib.R;

public class SelectAttachTypeDlg extends Dialog implements View.OnClickListener {
	private OnAttachTypeListener mListener;

	public SelectAttachTypeDlg(Context context, OnAttachTypeListener listener) {
		super(context);
        mListener = listener;
        // The title feature has to be requested before content is set, which happens later in
        // onCreate. ColorDrawable(0) makes the window background fully transparent.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_attch_type_view);
        findViewById(R.id.tvPhoto).setOnClickListener(this);
        findViewById(R.id.tvAudio).setOnClickListener(this);
        findViewById(R.id.tvOtherAttach).setOnClickListener(this);
        findViewById(R.id.tvVedio).setOnClickListener(this);
    }
	
	public interface OnAttachTypeListener {
		public void onAttachType(String type);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvPhoto) {
			mListener.onAttachType("image/*");
			dismiss();
			
		} else if (id == R.id.tvOtherAttach) {
			mListener.onAttachType("*/*");
			dismiss();
			
		} else if (id == R.id.tvAudio) {
			mListener.onAttachType("audio/*");
			dismiss();
			
		} else if (id == R.id.tvVedio) {
			mListener.onAttachType("video/*");
			dismiss();
		}
	}
}
