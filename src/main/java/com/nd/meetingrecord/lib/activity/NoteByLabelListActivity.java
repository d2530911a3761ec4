/*
 * Lists the notes that carry one tag, whose id and name arrive as "tag_id" and "tag_name" extras,
 * grouped under year/month headers in an ExpandableListView, with a search bar that filters by
 * keyword. Loading runs in a ResortData AsyncTask: the background step fetches the tag's notes
 * through MainPro and optionally filters them with NoteInfoFilter, then onPostExecute rebuilds the
 * adapter's two parallel lists, mGroup for headers and mGroupedContactList for the notes under
 * each. The adapter reloads on resume, when the search text becomes non-blank and when search is
 * closed; opening search or blanking the text empties the list instead. Tapping a row opens
 * MeetingRecordViewActivity with the note's note_id.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.NoteInfoFilter;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.NoteInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteByLabelListActivity extends BaseActivity {
	/**
	 * The only two states setSearchState handles; any other value leaves the views unchanged.
	 */
	private static final int SEARCH_HIDE = 0x0;
	private static final int SEARCH_SHOW = 0x1;
	
	private LinearLayout layoutTopOrder;
	private RelativeLayout layoutSearch;
	private EditText etSearchKey;
	private ExpandableAdapter mAdapter;
	private ExpandableListView elv;
	private TextView tvTopTitleName;
	/**
	 * Read from the Intent in init and used by ResortData's background fetch.
	 */
	private String tagId;

	@Override
	protected void init() {
		setContentView(R.layout.meeting_record_list);
		// The tag id is read before the views are built, because every load the adapter starts
		// depends on it.
		tagId = getIntent().getStringExtra("tag_id");
		iniTopView();
		iniView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list with the current search text on each resume.
		mAdapter.refresh();
	}
	
	@Override
	public void onBackPressed() {
		// While the search bar is visible, back closes it and reloads the full list instead of
		// leaving. setSearchState clears the text, which makes the watcher call clearData, so the
		// refresh has to follow it to fill the list again.
		if ( layoutSearch.isShown() ) {
			setSearchState(SEARCH_HIDE);
			mAdapter.refresh();
		} else {
			super.onBackPressed();
		}
	}

	private void iniTopView() {
		tvTopTitleName = (TextView) findViewById(R.id.tvTopTitleName);
		tvTopTitleName.setText(getIntent().getStringExtra("tag_name"));
		
		findViewById(R.id.tvIcon).setVisibility(View.GONE);
		ImageButton btnTopBack = (ImageButton) findViewById(R.id.btnTopBack);
		btnTopBack.setOnClickListener(topClickListener);
		btnTopBack.setImageResource(R.drawable.btn_back);
		findViewById(R.id.btnTopRight).setOnClickListener(topClickListener);

		layoutTopOrder = (LinearLayout) findViewById(R.id.flTopOrder);
		layoutSearch = (RelativeLayout) findViewById(R.id.rlTopSearch);
		etSearchKey = (EditText) findViewById(R.id.etSearchKey);
		etSearchKey.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text empties the list rather than showing every note;
				// any other text starts a filtered reload.
				if (etSearchKey.getEditableText().toString().trim().length() == 0) {
					mAdapter.clearData();
				} else {
					mAdapter.refresh();
				}
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(topClickListener);
		findViewById(R.id.btnTopSearch).setOnClickListener(topClickListener);
	}

	private void iniView() {
		elv = (ExpandableListView) findViewById(R.id.elvMeetingRecord);
		mAdapter = new ExpandableAdapter(this);
		elv.setAdapter(mAdapter);
		// This screen has no use for the bottom bar of the shared layout, so it is hidden.
		findViewById(R.id.llBottom).setVisibility(View.GONE);
	}

	private View.OnClickListener topClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnTopBack) {
				finish();
			} else if (id == R.id.btnTopRight) {
				setSearchState(SEARCH_SHOW);
				// Opening search empties the list, so nothing is shown until the user types.
				mAdapter.clearData();
				etSearchKey.requestFocus(); 
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's current state, bringing it up for the
				// focused search field.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}  else if (id == R.id.btnClose) {
				// Emptying the field fires the text watcher, which clears the list.
				etSearchKey.setText("");
			} else if (id == R.id.btnTopSearch) {
				// setSearchState clears the search text, so the refresh below runs with an empty
				// filter and loads all notes of the tag.
				setSearchState(SEARCH_HIDE);
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
				mAdapter.refresh();
			}
		}
	};
	
	/**
	 * Hiding also resets the search text, which fires the text watcher and through it clearData.
	 */
	private void setSearchState(int state) {
		switch (state) {
		case SEARCH_HIDE:
			layoutSearch.setVisibility(View.GONE);
			layoutTopOrder.setVisibility(View.VISIBLE);
			etSearchKey.setText("");
			break;
		case SEARCH_SHOW:
			layoutSearch.setVisibility(View.VISIBLE);
			layoutTopOrder.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Groups are indexed the same way in mGroup and mGroupedContactList, and both lists are always
	 * cleared and rebuilt together.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter
	{
		private class LabelInfo
		{
			/**
			 * The month is stored 1-based, because onPostExecute adds 1 to Calendar.MONTH.
			 */
			int	newCalendarYear;
			int	newCalendarMonth;
			boolean isEqual(int y, int m) {
				return newCalendarYear == y && newCalendarMonth == m;
			}
			String getNewCalendar() {
				return String.format("%d年%d月", newCalendarYear, newCalendarMonth);
			}
		};

		/**
		 * Entry i holds the notes shown under header mGroup.get(i).
		 */
		private List<List<NoteInfo>> mGroupedContactList	= new ArrayList<List<NoteInfo>>();
		public List<LabelInfo> mGroup		= new ArrayList<LabelInfo>();
		private Context		mContext;

		
		public ExpandableAdapter( Context ctx )
		{
			mContext = ctx;
		}
		/**
		 * Each call starts a new background task; its result replaces the adapter's lists when
		 * onPostExecute runs.
		 */
		public void refresh() {
			ResortData sortData = new ResortData();
			sortData.execute(etSearchKey.getEditableText().toString());
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroupedContactList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which matches hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			final NoteInfo info = (NoteInfo) getChild(groupPosition, childPosition);
			Holder holder;
			// Rows are recycled; the Holder kept in the tag saves repeating the view lookups on
			// each bind.
			if ( convertView == null ) {
				convertView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.meeting_record_list_item, null);
				holder = new Holder();
				holder.mrTitle = (TextView) convertView.findViewById(R.id.mrTitle);
				holder.mrDetail = (TextView) convertView.findViewById(R.id.mrDetail);
				holder.mrShareBy = (TextView) convertView.findViewById(R.id.mrShareBy);
				holder.mrComments = (TextView) convertView.findViewById(R.id.mrComments);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.mrTitle.setText(info.getNoteTitle());
			
			long uid = DataController.getInstance().getUid();
			// Notes that are not shared hide both the share line and the comment count.
			if (!MainPro.getInstance().isShare(info.note_id)) {
				holder.mrShareBy.setVisibility(View.GONE);
				holder.mrComments.setVisibility(View.GONE);
			} else {
				//设置共享人
				CatalogShare catalogShare = OperCatalogShare.getInstance().getCatalogShareInfo(info.note_id, uid, "", uid, "");
				if (catalogShare != null) {
					String name = catalogShare.share_by_name;
					String time = catalogShare.create_time;
					String sharedBy = String.format(mContext.getResources().getString(R.string.shared_by), name, time);
					SpannableStringBuilder ssb = new SpannableStringBuilder(sharedBy);
					// The offsets assume the formatted string puts the name at index 1 and the
					// time three characters after the name ends; for a 4-character name the red
					// spans cover 1 to 5 and 8 to 8 plus the time's length.
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 1, 
							name.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 
							name.length() + 4, name.length() + 4 + time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.mrShareBy.setText(ssb);
					holder.mrComments.setText(MainPro.getInstance().getCommentListCount(info.note_id)+"");
					// 复用的列表项可能之前被隐藏
					holder.mrShareBy.setVisibility(View.VISIBLE);
					holder.mrComments.setVisibility(View.VISIBLE);
				} else {
					holder.mrShareBy.setVisibility(View.GONE);
					holder.mrComments.setVisibility(View.GONE);
				}
			}

			String time;
			ConfigController.SORT_MODE smode = ConfigController.getInstance().getSortMode();
			// A missing sort mode is stored as meeting-time sorting and read back, so later binds
			// find it already set.
			if (smode == null) {
				ConfigController.getInstance().setSortMode(ConfigController.SORT_MODE.SORT_BY_MEETING_TIME);
				smode = ConfigController.getInstance().getSortMode();
			}
			// Meeting-time sorting shows the begin/end range; the other sort mode shows the modify
			// date and time.
			if (smode.equals(ConfigController.SORT_MODE.SORT_BY_MEETING_TIME)){
				time = DateTimeFun.getMeetingTime(info.begin_time, info.end_time);
			} else {
				time = DateTimeFun.getDate(info.modify_time) + " " + DateTimeFun.getTime(info.modify_time);
			}
			ConfigController.DISPLAY_MODE mode = ConfigController.getInstance().getDisplayMode();
			// A missing display mode likewise defaults to SUMMARY and is stored before use.
			if (mode == null) {
				ConfigController.getInstance().setDisplayMode(ConfigController.DISPLAY_MODE.SUMMARY);
				mode = ConfigController.getInstance().getDisplayMode();
			}
			// LIST mode shows only the time in blue; every other mode appends the summary.
			if (mode.equals(ConfigController.DISPLAY_MODE.LIST)) {
				holder.mrDetail.setTextColor(getResources().getColor(R.color.blue));
				holder.mrDetail.setText(time);
			} else {
				String summery = "";
				// The summary comes from the JSON in ext_info; when that is empty or fails to
				// parse, the summary stays "".
				if (!TextUtils.isEmpty(info.ext_info)) {
					try {
						MeetingExtInfo ext_info = new MeetingExtInfo(new JSONObject(info.ext_info));
						summery = ext_info.summary;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String sharedBy = String.format(mContext.getResources().getString(R.string.list_time_summery), time, summery);
				SpannableStringBuilder ssb = new SpannableStringBuilder(sharedBy);
				// These spans assume the formatted string begins with the time directly followed
				// by the summary, colouring the time blue and the summary grey.
				ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), 0, 
						time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.grey2)), 
						time.length(), time.length() + summery.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mrDetail.setText(ssb);
			}
			
			// A new listener is attached on every bind so a recycled row always opens the note it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("note_id", info.note_id);
					intent.setClass(mContext, MeetingRecordViewActivity.class);
					startActivity(intent);
				}
			});

			return convertView ;
		}

		private class ResortData extends AsyncTask<String, Void, List<NoteInfo>> {
			
			public ResortData() {
			}
			
			@Override
			protected List<NoteInfo> doInBackground(String... params) {
				List<NoteInfo> list = new ArrayList<NoteInfo>();
				// Fills list with all notes of the current user that carry tagId, then filters
				// only when the trimmed key is non-blank.
				MainPro.getInstance().GetNoteListByTag(DataController.getInstance().getUid(), tagId, list);
				String filter = params[0].trim();
				if (!TextUtils.isEmpty(filter)) {
					// NoteInfoFilter is set up through static setters, so the list and options
					// must be set before doFilter runs: full pinyin matching on, fuzzy pinyin off.
					NoteInfoFilter.setToBeFilteredContactInfosList(list);
					NoteInfoFilter.setQuanpinSupported(true);
					NoteInfoFilter.setFuzzyPinYinSupported(false);
					list = NoteInfoFilter.doFilter(filter);
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<NoteInfo> result) {
				// Runs on the UI thread, so the lists are rebuilt and the view notified without
				// racing the adapter's reads.
				mGroup.clear();
				mGroupedContactList.clear();
				// A new group starts only when the year/month differs from the previous note's. The
				// loaded list is ordered by the month of begin_time, so each month has one header.
				// Each note goes into the most recent group.
				for (NoteInfo info : result) {
					Calendar cNextDay = DateTimeFun.getCalendar(info.begin_time);
					int y = cNextDay.get(Calendar.YEAR);
					int m	= cNextDay.get(Calendar.MONTH) + 1;
					if(needAddLabel(y, m)) addLabel(y, m);
					// needAddLabel is always true when no group exists yet, so the last group is
					// present here and the note joins it.
					mGroupedContactList.get(mGroupedContactList.size()-1).add(info);
				}
				notifyDataSetChanged();
			}
		}
		
		/**
		 * True when there are no groups yet or the last group's year/month differs. Only adjacent
		 * notes are compared, so input months 3, 3, 4, 3 give three headers: 3, 4 and 3.
		 */
		private boolean needAddLabel (int y, int m) {
			int size = mGroup.size();
			if(size==0) return true;
			return !(mGroup.get(size-1).isEqual(y, m));
		}
		
		//按年/月添加label
		private void addLabel(int y, int m) {
			LabelInfo label = new LabelInfo();
			label.newCalendarYear = y;
			label.newCalendarMonth	= m;
			mGroup.add(label);
			List<NoteInfo> list = new ArrayList<NoteInfo>();
			mGroupedContactList.add(list);
		}
		
		/**
		 * One holder class serves both group and child views; each fills only its own fields.
		 */
		private class Holder {
			TextView tvGroupTitle;
			TextView tvGroupCount;
			TextView mrTitle;
			TextView mrDetail;
			TextView mrShareBy;
			TextView mrComments;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<NoteInfo> list = mGroupedContactList.get(groupPosition);
			// A null entry counts as zero children.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroupedContactList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroupedContactList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			Holder holder;
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.meeting_record_list_groups, null);
				holder = new Holder();
				holder.tvGroupTitle = (TextView) layout.findViewById(R.id.tvGroupTitle);
				holder.tvGroupCount = (TextView) layout.findViewById(R.id.tvGroupCount);
				convertView = (View) layout;
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The header text is set only when a matching label exists; the count is read from the
			// notes list.
			if (groupPosition < mGroup.size()) {
				LabelInfo label = mGroup.get(groupPosition);
				holder.tvGroupTitle.setText(label.getNewCalendar());
			}
			holder.tvGroupCount.setText(mGroupedContactList.get(groupPosition).size()+"");
			// Expanding on every bind keeps all groups open, since there is no collapse handling
			// here.
			elv.expandGroup(groupPosition);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable; taps reach the row's own click listener set in
			// getChildView.
			return false;
		}
		
		/**
		 * Unlike refresh, this empties the list immediately on the calling thread without starting
		 * a task.
		 */
		public void clearData() {
			mGroupedContactList.clear();
			mGroup.clear();
			notifyDataSetChanged();
		}
	}
}
