/*
 * Slide-out hour and minute picker built from two wheels. A caller seeds it with setParams, which
 * sets both wheels, the callback and a start/end flag. OK reads the wheels and reports them,
 * together with that flag unchanged. OK and cancel both hide the panel with a down animation that
 * sets it GONE when it ends.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.nd.meetingrecord.lib.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SelectTimeView extends RelativeLayout implements View.OnClickListener {
	public interface OnTimeChangedListener {
		void onTimeChanged(boolean isStartTime, int hour, int minute);
	}
	/**
	 * Stored by setParams and passed back untouched, so one picker can serve both the start time
	 * and the end time.
	 */
	private boolean mIsStartTime;
	private OnTimeChangedListener mListener;
	/**
	 * True from animation start to animation end. hideView ignores calls in that window, so
	 * repeated taps do not restart the slide.
	 */
	private boolean mPlayingAnimation = false;
	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	private static final int TEXT_CLR = 0xffffffff;
	public SelectTimeView(Context context) {
		super(context);
		initView();
	}

	public SelectTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SelectTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		Context ctx = getContext();
		View v = View.inflate(ctx, R.layout.select_time, this);
		mHourWheel = (WheelView)v.findViewById(R.id.hour);
		// Both ranges start at 0, so an item index equals its value; current item 9 means 9
		// o'clock, which onClickOk relies on.
		initWheelView(mHourWheel, 0, 23);
		mMinuteWheel = (WheelView)v.findViewById(R.id.minute);
		initWheelView(mMinuteWheel, 0, 59);
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	
	private void initWheelView(WheelView wv, int min, int max) {
		wv.setVisibleItems(6);
		NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), min, max);
		adapter.setTextColor(TEXT_CLR);
		wv.setViewAdapter(adapter);
	}
	
	public void hideView() {
		if (mPlayingAnimation)
			return;

		Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.down);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mPlayingAnimation = true;
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				mPlayingAnimation = false;
			}
		});
		startAnimation(ani);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ok)
			onClickOk();
		else if (id == R.id.cancel)
			onClickCancel();
	}
	
	private void onClickOk() {
		// Hiding starts first, but the wheels keep their items, so the values read afterwards are
		// still the chosen ones. With no callback set, OK only closes the panel.
		hideView();
		if (mListener != null) {
			int hour = mHourWheel.getCurrentItem();
			int minute = mMinuteWheel.getCurrentItem();
			mListener.onTimeChanged(mIsStartTime, hour, minute);
		}
	}
	
	private void onClickCancel() {
		hideView();
	}
	
	public void setParams(boolean isStartTime, int hour, int minute, OnTimeChangedListener listener) {
		mIsStartTime = isStartTime;
		mHourWheel.setCurrentItem(hour);
		mMinuteWheel.setCurrentItem(minute);
		mListener = listener;
	}
}
