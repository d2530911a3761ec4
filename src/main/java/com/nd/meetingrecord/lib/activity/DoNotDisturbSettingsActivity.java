/*
 * Edits the do-not-disturb settings held by ConfigController: an on/off switch and a start and an
 * end time. Each row shows its time as text. Tapping a row reads that text back, parses hour and
 * minute, and opens SelectTimeView with those values. When SelectTimeView reports a change through
 * onTimeChanged, the settings are saved and both rows are redrawn. An end time that is not later
 * than the start is shown with a "次日 " prefix; the parser reads only the last two fields, so it
 * ignores that prefix.
 */
package com.nd.meetingrecord.lib.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.view.SelectTimeView;

import java.util.Calendar;
import java.util.regex.Pattern;

public class DoNotDisturbSettingsActivity extends SettingsBaseActivity
        implements View.OnClickListener, SelectTimeView.OnTimeChangedListener {

    private View mViewStartTime, mViewEndTime;
    private SelectTimeView mSelectTimeView;
    private CheckBox mCb;

    @Override
    protected void init() {
        setContentView(R.layout.do_not_disturb_settings);
        findViewById(R.id.btnTopBack).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.tvTopTitleName);
        tv.setText(R.string.do_not_disturb);

        final ConfigController config = ConfigController.getInstance();
        final ConfigController.DisturbSettings disturbSettings = config.getDisturbSettings();

        // 免打扰开关
        mCb = (CheckBox) findViewById(R.id.cb);
        mCb.setChecked(disturbSettings.getDisturbFlag());

        mCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the switch redraws both rows first and then saves. Turning it off
                // blanks the rows, and the blank text is what later blocks the time picker.
                disturbSettings.setDisturbFlag(isChecked);
                setStartEndTime(disturbSettings);
                config.setDisturbSettings(disturbSettings);
            }
        });

        // 免打扰开始时间
        mViewStartTime = findViewById(R.id.start_time);
        mViewStartTime.setOnClickListener(this);
        setLabel(mViewStartTime, R.string.start_time);

        // 免打扰结束时间
        mViewEndTime = findViewById(R.id.end_time);
        mViewEndTime.setOnClickListener(this);
        setLabel(mViewEndTime, R.string.end_time);

        setStartEndTime(disturbSettings);

        // 时间选择器
        mSelectTimeView = (SelectTimeView) findViewById(R.id.select_time);
    }

    /**
     * Builds a Calendar for today at the parsed hour and minute, with seconds and milliseconds
     * cleared by clear(), so two times can be compared. A string that does not parse gives null.
     */
    public static Calendar timeConvert2(String time) {
        Calendar c = null;
        HourMinute t = timeConvert(time);
        if (null != t) {
            c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            c.clear();
            c.set(year, month, day, t.mHour, t.mMinute);
        }
        return c;
    }

    private void setStartEndTime(final ConfigController.DisturbSettings disturbSettings) {
        String startTime, endTime;
        if (disturbSettings.getDisturbFlag()) {
            startTime = disturbSettings.getDoNotDisturbStartTime();
            endTime = disturbSettings.getDoNotDisturbEndTime();

            Calendar start = timeConvert2(startTime);
            Calendar end = timeConvert2(endTime);
            // Example: start 22:00 and end 7:00 gives a 7:00 that is not after 22:00, so the end
            // row shows "次日 7:00". Equal times also get the prefix.
            if (!end.after(start)) {
                endTime = "次日 " + endTime;
            }
        } else {
            startTime = "";
            endTime = "";
        }
        setCurrentSettings(mViewStartTime, startTime);
        setCurrentSettings(mViewEndTime, endTime);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnTopBack) {
            finish();
        } else if (viewId == R.id.start_time) {
            showSelectTimeView(true, getCurrentSettings(mViewStartTime));
        } else if (viewId == R.id.end_time) {
            showSelectTimeView(false, getCurrentSettings(mViewEndTime));
        }
    }

    public static class HourMinute {
        public HourMinute(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        private int mHour, mMinute;
    }

    /**
     * Splits on spaces and colons and takes the last two fields as hour and minute. "次日 7:30"
     * gives 7 and 30, and "22:00" gives 22 and 0. Fewer than two fields, or an empty string, gives
     * null.
     */
    private static HourMinute timeConvert(String time) {
        HourMinute minute = null;
        if (!TextUtils.isEmpty(time)) {
            Pattern p = Pattern.compile("[ :]");//分割符
            String[] array = TextUtils.split(time, p);
            if (array.length >= 2) {
                minute = new HourMinute(
                        Integer.valueOf(array[array.length - 2]),
                        Integer.valueOf(array[array.length - 1]));
            }
        }
        return minute;
    }

    private void showSelectTimeView(boolean isStartTime, String time) {
        // An empty row means the switch is off. In that case a toast is shown and any open picker
        // is closed instead of opening a new one.
        if (TextUtils.isEmpty(time)) {
            Toast.makeText(this, "请先启用免打扰设置", Toast.LENGTH_SHORT).show();
            if (mSelectTimeView.isShown()) {
                mSelectTimeView.hideView();
            }
        } else {
            HourMinute hm = timeConvert(time);
            if (null != hm) {
                mSelectTimeView.setParams(isStartTime, hm.mHour, hm.mMinute, this);
                mSelectTimeView.setVisibility(View.VISIBLE);
                mSelectTimeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.up));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open time picker first; only when none is shown does it leave the screen.
        if (mSelectTimeView.isShown()) {
            mSelectTimeView.hideView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTimeChanged(boolean isStartTime, int hour, int minute) {
        // Minutes are zero-padded and hours are not: 7 and 5 give "7:05", which timeConvert can
        // read back.
        final String time = String.format("%d:%02d", hour, minute);
        final ConfigController config = ConfigController.getInstance();
        final ConfigController.DisturbSettings disturbSettings = config.getDisturbSettings();
        if (isStartTime) {
            disturbSettings.setDoNotDisturbStartTime(time);
        } else {
            disturbSettings.setDoNotDisturbEndTime(time);
        }
        config.setDisturbSettings(disturbSettings);
        setStartEndTime(disturbSettings);
    }
}
