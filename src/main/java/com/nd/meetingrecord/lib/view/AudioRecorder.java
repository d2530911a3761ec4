/*
 * A TextView that starts or stops audio recording on each click through an injected AudioUtil,
 * telling an OnRecordListener when recording starts and which file name it produced. setAudioUtil
 * and setOnRecordListener must be called before the first click, since onClick uses both directly.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.AudioUtil;
import com.nd.meetingrecord.lib.common.PubFunction;

import java.io.IOException;
import java.util.Date;

public class AudioRecorder extends TextView implements View.OnClickListener  {

	private OnRecordListener mRecordListener;
	private AudioUtil audioUtil;
	/**
	 * True only between a successful startRecord and the matching stopRecord; mBegin holds the
	 * start time for the same span.
	 */
	private boolean start = false;
	private Context mContext;
	private Date mBegin;
	public AudioRecorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioRecorder(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		mContext = context;
		setOnClickListener(this);
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	public void setOnRecordListener(OnRecordListener l){
		mRecordListener = l;
	}
	
	public void setAudioUtil(AudioUtil audioUtil){
		this.audioUtil = audioUtil;
	}
	
	public AudioUtil getAudioUtil(){
		return audioUtil;
	}

	public interface OnRecordListener{
		public void onStart();
		public void onComplete(String path);
	}

	@Override
	public void onClick(View v) {
		try {
			//开始或者关闭录音
			if (start){
				Date cur = new Date();
				// Example: a second click 800 ms after starting only shows the toast, and
				// recording keeps running.
				if (cur.getTime() - mBegin.getTime()<1000) {
					//录音时间小于1s时不停止，只做提示
					Toast.makeText(mContext, "录音时间太短了", 5000).show();
				} else {
					String fileName = audioUtil.stopRecord();
					start = false;
					mRecordListener.onComplete(fileName);
					mBegin = null;
				}
				
			}else{
				int ireturn = audioUtil.startRecord();
				// A nonzero code is shown as a toast, and the view stays idle without notifying
				// the listener.
				if (0 != ireturn) {
					PubFunction.ShowToast(mContext, ireturn);
					return;
				}
				mRecordListener.onStart();
				start = true;
				mBegin = new Date();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			// Any other exception, whether from starting or stopping, shows the
			// record_start_failed string.
			PubFunction.ShowToast(mContext, R.string.record_start_failed);
		}
	}
}
