/*
 * Shows a date-time picker of five wheels: year 1900–2099, month, day, hour, and minute in
 * SPAN-minute steps. setParams sets the listener and the starting time, rounding the minute up to
 * the next step. The day wheel's adapter is rebuilt whenever year or month changes, so its length
 * always matches that month. OK builds a Calendar from the wheel positions for the listener, and
 * OK and Cancel then slide the panel out; the set and get helpers convert between wheel index and
 * value by fixed offsets.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.nd.meetingrecord.lib.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CustomTimeView extends RelativeLayout implements OnWheelChangedListener, View.OnClickListener {
	public interface OnCustomTimeChangedListener {
		void onCustomTimeChanged(Calendar calendar);
	}

	/**
	 * Minute step; it should divide 60, since getMinuteArray keeps only whole steps: 5 gives 12
	 * entries, 0 to 55.
	 */
	private final short SPAN = 5;
	private static final int TEXT_CLR = 0xFFFFFFFF;
	private WheelView mYearWheel;
	private WheelView mMonthWheel;
	private WheelView mDayWheel;
	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	private OnCustomTimeChangedListener mListener;
	/**
	 * Set while the slide-out runs, so hideView ignores repeat taps instead of starting a second
	 * animation.
	 */
	private boolean mPlayingAnimation = false;

	public CustomTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		Context c = getContext();
		View v = inflate(c, R.layout.custom_time, this);

		mYearWheel = (WheelView) v.findViewById(R.id.year);
		initWheelView(mYearWheel);
		NumericWheelAdapter adapter = new NumericWheelAdapter(c, 1900, 2099);
		adapter.setTextColor(TEXT_CLR);
		mYearWheel.setViewAdapter(adapter);

		mMonthWheel = (WheelView) v.findViewById(R.id.month);
		initWheelView(mMonthWheel);
		adapter = new NumericWheelAdapter(c, 1, 12);
		adapter.setTextColor(TEXT_CLR);
		mMonthWheel.setViewAdapter(adapter);

		// No adapter yet; setDayAdapter supplies one in setParams, so the day wheel is empty until
		// then.
		mDayWheel = (WheelView) v.findViewById(R.id.day);
		initWheelView(mDayWheel);

		mHourWheel = (WheelView) v.findViewById(R.id.hour);
		initWheelView(mHourWheel);
		adapter = new NumericWheelAdapter(c, 0, 23);
		adapter.setTextColor(TEXT_CLR);
		mHourWheel.setViewAdapter(adapter);

		mMinuteWheel = (WheelView) v.findViewById(R.id.minute);
		initWheelView(mMinuteWheel);
		ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String>(c, getMinuteArray());
		adapter1.setTextColor(TEXT_CLR);
		mMinuteWheel.setViewAdapter(adapter1);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.today).setOnClickListener(this);
	}

	private void initWheelView(WheelView wv) {
		wv.setVisibleItems(6);
		wv.addChangingListener(this);
	}

	private String[] getMinuteArray() {
		// Entry i shows i * SPAN, the mapping that setMinuteItem and getMinute rely on.
		int count = 60 / SPAN;
		String[] array = new String[count];
		for (int i = 0; i < count; i++) {
			array[i] = String.valueOf(i * SPAN);
		}
		return array;
	}

	/**
	 * A null Calendar means now; a given Calendar is advanced in place by the rounding below.
	 */
	public void setParams(Calendar c, OnCustomTimeChangedListener listener) {
		mListener = listener;

		if (c == null) {
			c = Calendar.getInstance();
		}

		int minute = c.get(Calendar.MINUTE);
		// Rounding comes before the fields are read because it can carry: 23:58 on 31 December
		// gains 2 minutes and becomes 00:00 of the next year.
		c.add(Calendar.MINUTE, getMinuteOffset(minute));

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		// The day adapter must match the month before setDayItem, or day 31 could not be selected.
		setDayAdapter(year, month);
		setYearItem(year);
		setMonthItem(month);
		setDayItem(day);
		setHourItem(hour);
		setMinuteItem(minute);
	}

	// Minutes needed to round up to the next multiple of SPAN
	private int getMinuteOffset(int minute) {
		// Ends for every minute from 0 to 59: for 57, i = 11 gives 55 < 57 < 60, so it returns 3.
		int value1, value2;
		for (short i = 0;; i++) {
			value1 = i * SPAN;
			value2 = (i + 1) * SPAN;
			if (minute == value1) {
				return 0;
			} else if (minute > value1 && minute < value2) {
				return value2 - minute;
			}
		}
	}

	/**
	 * clear() and day 1 keep the current day from rolling the month over, so getActualMaximum
	 * reads the target month: February 2024 gives 29. The count is returned for the clamp in
	 * onChanged.
	 */
	private int setDayAdapter(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		int dayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), 1, dayCount);
		adapter.setTextColor(TEXT_CLR);
		mDayWheel.setViewAdapter(adapter);
		return dayCount;
	}

	private void setYearItem(int year) {
		// Index is the year minus 1900, so 2024 is item 124.
		mYearWheel.setCurrentItem(year - 1900);
	}

	private void setMonthItem(int month) {
		mMonthWheel.setCurrentItem(month - 1);
	}

	private void setDayItem(int day) {
		mDayWheel.setCurrentItem(day - 1);
	}

	private void setHourItem(int hour) {
		mHourWheel.setCurrentItem(hour);
	}

	private void setMinuteItem(int minute) {
		mMinuteWheel.setCurrentItem(minute / SPAN);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ok) {
			onClickOk();
		} else if (id == R.id.cancel) {
			onClickCancel();
		} else if (id == R.id.today) {
			onClickToday();
		}
	}

	/**
	 * The month wheel holds 1 to 12 while Calendar months start at 0; clear() leaves seconds and
	 * milliseconds at zero. The panel hides even with no listener.
	 */
	private void onClickOk() {
		if (mListener != null) {
			int year = getYear();
			int month = getMonth() - 1;
			int day = getDay();
			int hour = getHour();
			int minute = getMinute();
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(year, month, day, hour, minute);
			mListener.onCustomTimeChanged(c);
		}
		hideView();
	}

	private void onClickCancel() {
		hideView();
	}

	/**
	 * Moves only the date wheels; hour and minute keep their positions.
	 */
	private void onClickToday() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		setYearItem(year);
		setMonthItem(month);
		setDayItem(day);
	}

	public void hideView() {
		if (!mPlayingAnimation) {
			Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.down);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation ani) {
					mPlayingAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation ani) {
				}

				@Override
				public void onAnimationEnd(Animation ani) {
					// GONE is set only once the animation ends, so the slide-out stays visible.
					setVisibility(GONE);
					mPlayingAnimation = false;
				}
			});
			startAnimation(ani);
		}
	}

	@Override
	public void onChanged(WheelView wv, int oldIndex, int newIndex) {
		// Only year or month changes alter the day count. Going from 31 January to February 2023
		// (28 days) moves index 30 to 27, the 28th.
		if (wv == mYearWheel || wv == mMonthWheel) {
			int year = getYear();
			int month = getMonth();
			int dayIndex = mDayWheel.getCurrentItem();
			int dayCount = setDayAdapter(year, month);
			if (dayIndex > dayCount - 1) {
				mDayWheel.setCurrentItem(dayCount - 1);
			}
		}
	}

	private int getYear() {
		return mYearWheel.getCurrentItem() + 1900;
	}

	private int getMonth() {
		return mMonthWheel.getCurrentItem() + 1;
	}

	private int getDay() {
		return mDayWheel.getCurrentItem() + 1;
	}

	private int getHour() {
		return mHourWheel.getCurrentItem();
	}

	/**
	 * Index 7 gives 35 minutes.
	 */
	private int getMinute() {
		return mMinuteWheel.getCurrentItem() * SPAN;
	}
}
