/*
 * Shows meeting records as date groups in an expandable list, with a top bar that switches between
 * a title bar and a search bar, a popup that picks the sort mode and display mode, and bottom
 * buttons that open the add, camera, recording and label screens. Resuming, typing a search key or
 * changing the sort mode calls refreshAdaper, which has the adapter filter DataController's
 * grouped map on a worker thread and swap its two parallel lists on the UI thread. Sort and
 * display modes live in ConfigController and are read again each time a row is bound, so a display
 * change only needs a redraw. onCreateView must run before onResume, because iniView creates the
 * adapter that onResume refreshes.
 */
package com.nd.meetingrecord.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.AddNewMeetingRecordActivity;
import com.nd.meetingrecord.lib.activity.LabelListActivity;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.NoteInfoFilter;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** 会议纪要页主页面 */
public class MeetingRecordListFragment extends Fragment {
	
	/**
	 * Root view inflated in onCreateView; every view lookup in this class goes through it.
	 */
	private View mContent ;
	
	/**会议纪要主界面数据列表*/
	private ExpandableListView elv ;
	
	/**会议纪要主界面数据适配器*/
	private ExpandableAdapter mAdapter;
	
	/**
	 * 搜索层
	 */
	private RelativeLayout layoutSearch;
	
	/**
	 * Top bar shown outside search mode; setSearchState shows either this or layoutSearch, never
	 * both.
	 */
	private LinearLayout layoutTopOrder;
	
	/**会议纪要标题*/
	private TextView tvTopTitle;
	
	/**顶部右边btn*/
	private ImageButton btnTopRight;
	
	/**搜索关键字*/
	private EditText etSearchKey;
	
	/**
	 * Built on the first showPopup call and reused on later calls.
	 */
	private PopupWindow  pw;
	
	/**
	 * Whether the sort popup should be open: the title click flips it, and showPopup shows or
	 * dismisses to match; every popup option and hidePopWindow set it back to false.
	 */
	public boolean isPopupWindowShow = false;
	
	
	/**
	 * Written only from the layout listener below, 300 ms after each layout pass, so it trails the
	 * real keyboard state slightly.
	 */
	private boolean mIsSoftKeyboardVisible = false;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContent = inflater.inflate(R.layout.meeting_record_list, null); 
		
		mContent.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Treats the keyboard as open when the window's root is more than 100 px taller
				// than this content, e.g. root 1920 and content 1100 gives 820 > 100, so true.
				boolean z = mContent.getRootView().getHeight() - mContent.getHeight() > 100;
				// Each layout pass posts its own result; they run in posting order, so the latest
				// pass wins once its delay ends.
				mContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						mIsSoftKeyboardVisible = z;
					}
				}, 300);
			}
		});
		
		// iniView must run before onResume, because it creates mAdapter, which refreshAdaper uses.
		iniTopView();
		
		iniView();
		
		return mContent;
	}

	/**
	 * Reloads on every resume so the list picks up changes to DataController's data made while
	 * other screens were open, with any search key still applied.
	 */
	@Override
	public void onResume() {
		//更新Adaper
		refreshAdaper();
		super.onResume();
	}
	
	/** 刷新Adaper */
	public void refreshAdaper(){
		// Keeps the current search text, so an active filter survives a refresh.
		mAdapter.refresh();
	}
			
    private void iniTopView(){
    	
		layoutTopOrder = (LinearLayout)mContent.findViewById(R.id.flTopOrder);
		layoutSearch = (RelativeLayout)mContent.findViewById(R.id.rlTopSearch);
		
		//会议纪要标题
		tvTopTitle = (TextView)mContent.findViewById(R.id.tvTopTitleName);
		tvTopTitle.setText(R.string.meeting_record);
		// The title text and its container both go to topClickListener; the container just
		// forwards to the title's click so both toggle the popup the same way.
		tvTopTitle.setOnClickListener(topClickListener);
		mContent.findViewById(R.id.llTopTitleName).setOnClickListener(topClickListener);
		tvTopTitle.setVisibility(View.VISIBLE);
		
		//顶部右边btn
		btnTopRight = (ImageButton)mContent.findViewById(R.id.btnTopRight);
		btnTopRight.setImageResource(R.drawable.search_btn);
		btnTopRight.setOnClickListener(topClickListener);
		
		//顶部左边btn
		mContent.findViewById(R.id.btnTopBack).setOnClickListener(topClickListener);
		
		//搜索层 搜索关键字
		etSearchKey = (EditText)mContent.findViewById(R.id.etSearchKey);
		// Every edit starts a new filter thread; the adapter's sequence counter discards results
		// from earlier keystrokes.
		etSearchKey.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A key that is empty or only spaces empties the list instead of showing all
				// records.
				if(etSearchKey.getEditableText().toString().trim().length() == 0){
					mAdapter.clearData();
				}else{
					refreshAdaper();
				}
			}
		});
		
		//搜索层 关闭搜索
		mContent.findViewById(R.id.btnClose).setOnClickListener(topClickListener);
		
		//搜索
		mContent.findViewById(R.id.btnTopSearch).setOnClickListener(topClickListener);
    }
    
    /**
	 * 顶部监听
	 */
	private View.OnClickListener topClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.btnTopBack){
				((SlidingFragmentActivity)getActivity()).toggle();
			} else if(id == R.id.tvTopTitleName){
				// Flip first, then showPopup opens or closes the popup depending on the new value.
				isPopupWindowShow = !isPopupWindowShow;
				showPopup(v);
			} else if(id == R.id.btnTopRight){
				// Entering search hides the top and bottom bars and empties the list, so nothing
				// shows until a key is typed; toggleSoftInput then brings up the keyboard.
				setSearchState(1);
				mAdapter.clearData();
				etSearchKey.requestFocus();
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			} else if(id == R.id.btnClose){
				// Clearing the key fires afterTextChanged with empty text, which empties the list.
				etSearchKey.setText("");
			} else if(id == R.id.btnTopSearch){
				// Leaving search clears the key (which empties the list through the watcher),
				// hides the keyboard, then reloads with an empty key so all groups come back.
				setSearchState(0);
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
				refreshAdaper();
			} else if(id == R.id.llTopTitleName){
				// Forwards to the title's own click so the popup toggles once.
				tvTopTitle.performClick();
			}
		}
	};
	
	
	/**
	 * 列表及加号 照相 录音 标签 初始化
	 */
	private void iniView(){
		
		// The adapter is bound to the list before any data is loaded; data first arrives from the
		// onResume refresh.
		elv = (ExpandableListView)mContent.findViewById(R.id.elvMeetingRecord);
		mAdapter = new ExpandableAdapter(getActivity());
		elv.setAdapter(mAdapter);
		
		//加号
		mContent.findViewById(R.id.btnAdd).setOnClickListener(clickListener);
		
		//录音
		mContent.findViewById(R.id.btnMediaRecord).setOnClickListener(clickListener);
		
		//照相
		mContent.findViewById(R.id.btnCamera).setOnClickListener(clickListener);
		
		//标签
		mContent.findViewById(R.id.btnLabel).setOnClickListener(clickListener);
	}
	
	/**
	 * 获取搜索层状态
	 * @return  boolean
	 */
	public boolean getSearchState(){
		// isShown is true only when the search layer and all its ancestors are visible.
		return layoutSearch.isShown();
	}
	
	/**
	 * Closes the sort popup and resets the flag so the next title click opens it again.
	 */
	public void hidePopWindow() {
		isPopupWindowShow = false;
		pw.dismiss();
	}
	
	public boolean isSoftKeyboardVisible() {
		return mIsSoftKeyboardVisible;
	}
	
	/**
	 * 设置搜索层状态
	 * @param searchState  搜索层状态
	 */
	public void setSearchState(int searchState){
		// 0 leaves search mode and clears the key, 1 enters it and hides the bottom buttons; any
		// other value changes nothing.
		switch (searchState) {
		case 0:
			layoutSearch.setVisibility(View.GONE);
			layoutTopOrder.setVisibility(View.VISIBLE);
			// This setText also runs the search watcher, which empties the list.
			etSearchKey.setText("");
			mContent.findViewById(R.id.llBottom).setVisibility(View.VISIBLE);
			break;
		case 1:
			layoutSearch.setVisibility(View.VISIBLE);
			layoutTopOrder.setVisibility(View.GONE);
			mContent.findViewById(R.id.llBottom).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 加号 照相 录音 标签 监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// All three buttons open the same add screen; camera and recording pass a
			// "fast_action" extra with different values, the plain add button passes none.
			if(id == R.id.btnAdd){
				Intent i = new Intent();
				i.setClass(getActivity(), AddNewMeetingRecordActivity.class);
				startActivity(i);
			} else if(id == R.id.btnCamera){//照相
				Intent i = new Intent();
				i.putExtra("fast_action", "fast_camera");
				i.setClass(getActivity(), AddNewMeetingRecordActivity.class);
				startActivity(i);
			} else if(id == R.id.btnMediaRecord){//录音
				Intent i = new Intent();
				i.putExtra("fast_action", "fast_record");
				i.setClass(getActivity(), AddNewMeetingRecordActivity.class);
				startActivity(i);
			}else if (id == R.id.btnLabel) {
				toLabelListActivity();
			}
		}
	};
	
	//进入到标签管理界面
	private void toLabelListActivity(){
		Intent intent = new Intent();
		// Opens the label screen in its list state.
		intent.putExtra("label_list_state", Const.LABEL_STATE.LIST);
    	intent.setClass(getActivity(), LabelListActivity.class);
    	startActivity(intent);
	}
	
	/**
	 * 顶部popup
	 * @param v  popup弹出位置的锚点View
	 */
	public void showPopup(View v) {
				
		// 一个自定义的布局，作为显示的内容
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// A new content view is inflated on every call, and the listeners below are attached to
		// it.
		View contentView = inflater.inflate(R.layout.popup_sort, null);

		if (pw == null) {
			pw = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置透明背景
			pw.setBackgroundDrawable(new ColorDrawable());
			// 触摸popupwindow外部，popupwindow也会消失
			pw.setOutsideTouchable(true);
		}
		
		//按照会议时间排序
		final RelativeLayout sortMeetingTimeLayout = (RelativeLayout)contentView.findViewById(R.id.sortMeetingTimeLayout);
		//按照更新时间排序
		final RelativeLayout sortUpdateTimeLayout = (RelativeLayout)contentView.findViewById(R.id.sortUpdateTimeLayout);
		final TextView tvSortSummaryView = (TextView)contentView.findViewById(R.id.tvSortSummaryView);
		final TextView tvSortListView = (TextView)contentView.findViewById(R.id.tvSortListView);
		final TextView tvSortView = (TextView)contentView.findViewById(R.id.tvSortView);
		//如果按照会议时间排序,会议时间高亮背景，否则更新时间高亮背景
		if(ConfigController.getInstance().getSortMode() == ConfigController.SORT_MODE.SORT_BY_MEETING_TIME){
			sortMeetingTimeLayout.setBackgroundResource(R.drawable.sort_bg_label);
			sortUpdateTimeLayout.setBackgroundDrawable(null);
		}else{
			sortMeetingTimeLayout.setBackgroundDrawable(null);
			sortUpdateTimeLayout.setBackgroundResource(R.drawable.sort_bg_label);
		}
		
		// Highlights the current display mode and sets the mode caption to match.
		if(ConfigController.getInstance().getDisplayMode() == ConfigController.DISPLAY_MODE.LIST){
	    	tvSortListView.setBackgroundResource(R.drawable.sort_right_label);
	    	tvSortSummaryView.setBackgroundDrawable(null);
	    	tvSortView.setText(R.string.list_view);
	    }else{
	    	tvSortSummaryView.setBackgroundResource(R.drawable.sort_left_label);
	    	tvSortListView.setBackgroundDrawable(null);
	    	tvSortView.setText(R.string.summary_view);
	    }
		
		//按照会议时间排序
		sortMeetingTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a real change of sort mode updates the highlight, stores the mode and
				// reloads; the popup closes either way.
				if(ConfigController.getInstance().getSortMode() == ConfigController.SORT_MODE.SORT_BY_UPDATE_TIME){
					sortMeetingTimeLayout.setBackgroundResource(R.drawable.sort_bg_label);
					sortUpdateTimeLayout.setBackgroundDrawable(null);
					ConfigController.getInstance().setSortMode(ConfigController.SORT_MODE.SORT_BY_MEETING_TIME);
					MeetingRecordListFragment.this.refreshAdaper();
				}
				isPopupWindowShow = false;
				pw.dismiss();
			}
		});
		
		//按照更新时间排序
		sortUpdateTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mirror of the meeting-time option: switches to update-time sorting and reloads
				// only if it was not already active.
				if(ConfigController.getInstance().getSortMode() == ConfigController.SORT_MODE.SORT_BY_MEETING_TIME){
					sortMeetingTimeLayout.setBackgroundDrawable(null);
					sortUpdateTimeLayout.setBackgroundResource(R.drawable.sort_bg_label);
					ConfigController.getInstance().setSortMode(ConfigController.SORT_MODE.SORT_BY_UPDATE_TIME);
					MeetingRecordListFragment.this.refreshAdaper();
				}
				isPopupWindowShow = false;
				pw.dismiss();
			}
		});
		
		 //摘要
	     tvSortSummaryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switching display mode needs no reload, only a redraw, because getChildView
				// reads the mode each time it binds a row.
				if(ConfigController.getInstance().getDisplayMode() == ConfigController.DISPLAY_MODE.LIST){
					tvSortSummaryView.setBackgroundResource(R.drawable.sort_left_label);
					tvSortListView.setBackgroundDrawable(null);
					tvSortView.setText(R.string.summary_view);
					ConfigController.getInstance().setDisplayMode(ConfigController.DISPLAY_MODE.SUMMARY);
					mAdapter.notifyDataSetChanged();
				}
				isPopupWindowShow = false;
				pw.dismiss();
			}
		});
	     
	     //列表
	     tvSortListView.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				if(ConfigController.getInstance().getDisplayMode() == ConfigController.DISPLAY_MODE.SUMMARY){
					tvSortListView.setBackgroundResource(R.drawable.sort_right_label);
					tvSortSummaryView.setBackgroundDrawable(null);
					tvSortView.setText(R.string.list_view);
					ConfigController.getInstance().setDisplayMode(ConfigController.DISPLAY_MODE.LIST);
					mAdapter.notifyDataSetChanged();
				}
				isPopupWindowShow = false;
				pw.dismiss();
			}
		});

		// Shifts the popup left by half the anchor's width, e.g. an anchor 200 px wide gives an x
		// offset of -100.
		if (!isPopupWindowShow) {
			pw.dismiss();
		} else {
			pw.showAsDropDown(v, -(v.getWidth() / 2), 0);
		}
	}
	
	/** 会议纪要主界面数据适配器  ExpandableAdapter */
	class ExpandableAdapter extends BaseExpandableListAdapter{
		
	    /**
	     * Parallel to mGroup: index i of both lists is the same date group. Both are replaced
	     * together on the UI thread or cleared together.
	     */
	    private List<List<NoteInfo>> mGroupedContactList = new ArrayList<List<NoteInfo>>();
	    
	    /**
	     * Group keys in the order of DataController's map; getGroupView uses them as date titles.
	     */
	    public List<String> mGroup = new ArrayList<String>();
	    
	    private Context mContext;
	    
	    /** Incremented on every load or clear; a filter result is applied only if it is still the latest. */
	    private int mSearchSeq = 0;
	    
	    public ExpandableAdapter(Context context) {
	    	mContext = context;
	    }	    	    
	    
	    /**清除数据*/
		public void clearData(){
			// Bumping the counter makes any filter still running discard its result, so a cleared
			// list stays empty.
			mSearchSeq++;
			mGroupedContactList.clear();
			mGroup.clear();
			notifyDataSetChanged();			
		}
		
		/** 刷新数据 */
		public void refresh(){	
			resortData(etSearchKey.getEditableText().toString());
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
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final NoteInfo info = mGroupedContactList.get(groupPosition).get(childPosition);
			Holder holder;
			
			// Reuses the row's Holder when the list recycles a view, so lookups run only once per
			// inflated row.
			if (convertView == null) {
				convertView = (LinearLayout) (LayoutInflater.from(mContext)).inflate(R.layout.meeting_record_list_item,
						null);
				holder = new Holder();
				holder.mrTitle = (TextView)convertView.findViewById(R.id.mrTitle);
				holder.mrDetail = (TextView)convertView.findViewById(R.id.mrDetail);
				holder.mrShareBy = (TextView)convertView.findViewById(R.id.mrShareBy);
				holder.mrComments = (TextView)convertView.findViewById(R.id.mrComments);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			//会议纪要标题
			holder.mrTitle.setText(info.getNoteTitle());
			
			//共享来
			if(MainPro.getInstance().isShare(info.note_id)){//如果是共享
				CatalogShare cat = OperCatalogShare.getInstance().getCatalogShareInfo(info.note_id, DataController.getInstance().getUid(), "", info.user_id,"");
				if(cat == null){
					holder.mrShareBy.setVisibility(View.GONE);
					holder.mrComments.setVisibility(View.GONE);
				}else{
					String user_name = cat.share_by_name;
		    		String create_time = cat.create_time;
		    		String sharedBy = String.format(mContext.getResources().getString(R.string.shared_by), 
		    				user_name, create_time);
		    		SpannableStringBuilder ssb = new SpannableStringBuilder(sharedBy);
		    		// Colours the sharer's name from index 1 and the time from three characters
		    		// after the name, so the format string must place them that way; e.g. name
		    		// length 2 gives red 1–3 and the time starting at 6.
		    		ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 1, 
		    				1+user_name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    		ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 1+user_name.length()+3, 
		    				1+user_name.length()+3+create_time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    		
		    		holder.mrShareBy.setVisibility(View.VISIBLE);
		    		holder.mrComments.setVisibility(View.VISIBLE);
		    		holder.mrShareBy.setText(ssb);
		    		// Shows the note's comment count, converted to text.
		    		holder.mrComments.setText(MainPro.getInstance().getCommentListCount(info.note_id)+"");
				}
			}else{//不是共享
				holder.mrShareBy.setVisibility(View.GONE);
				holder.mrComments.setVisibility(View.GONE);
			}	
			
			String meetingTime = "";
			ConfigController.SORT_MODE smode = ConfigController.getInstance().getSortMode();
			// A missing sort mode defaults to meeting time and is stored back, so later rows read
			// the stored value.
			if(smode == null){
				ConfigController.getInstance().setSortMode(ConfigController.SORT_MODE.SORT_BY_MEETING_TIME);
				smode = ConfigController.getInstance().getSortMode();
			}
			// Meeting-time sort shows the meeting's begin–end range; update-time sort shows the
			// modify time as date and time.
			if(smode.equals(ConfigController.SORT_MODE.SORT_BY_MEETING_TIME)){
				meetingTime = DateTimeFun.getMeetingTime(info.begin_time,info.end_time);
			}else{
				//更新时间   modify_time
				meetingTime =  DateTimeFun.getDate(info.modify_time)+"  "+DateTimeFun.getTime(info.modify_time);
			}
	    		    	
			ConfigController.DISPLAY_MODE dmode = ConfigController.getInstance().getDisplayMode();
			// A missing display mode defaults to summary and is stored back.
			if(dmode == null){
				ConfigController.getInstance().setDisplayMode(ConfigController.DISPLAY_MODE.SUMMARY);
				dmode = ConfigController.getInstance().getDisplayMode();
			}
	    	if(dmode.equals(ConfigController.DISPLAY_MODE.LIST)){//列表展示
	    		holder.mrDetail.setTextColor(getResources().getColor(R.color.blue2));
	    		holder.mrDetail.setText(meetingTime);
	    	}else{
	    		String summery = "";
	    		// The summary comes from the ext_info JSON; if it is empty or fails to parse, the
	    		// summary stays an empty string.
	    		if(!TextUtils.isEmpty(info.ext_info)){
	    			try {
						JSONObject jsonObject = new JSONObject(info.ext_info);
						MeetingExtInfo meetingExtInfo = new MeetingExtInfo(jsonObject);
						summery = meetingExtInfo.summary;
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    		    		
	    		String sharedBy = String.format(mContext.getResources().getString(R.string.list_time_summery), meetingTime,summery);
	    		SpannableStringBuilder ssb = new SpannableStringBuilder(sharedBy);
	    		ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue2)), 0, 
	    				meetingTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    		// Blue covers the time and grey starts one character after it, so the format must
	    		// put one character between them; e.g. time length 11 and summary length 5 gives
	    		// blue 0–11 and grey 12–17.
	    		ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.grey2)), 1+meetingTime.length(), 
	    				1+meetingTime.length()+summery.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    		holder.mrDetail.setText(ssb);
	    	}
			
			//单条数据点击
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("note_id",info.note_id);
					i.setClass(mContext, MeetingRecordViewActivity.class);
					startActivity(i);
				}
			});
	    		
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<NoteInfo> list = mGroupedContactList.get(groupPosition);
	        // A null group list counts as zero children.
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Holder holder;
			
			if (convertView == null) {
				convertView = (RelativeLayout) (LayoutInflater.from(mContext)).inflate(R.layout.meeting_record_list_groups,
						null);
				holder = new Holder();
				holder.tvGroupTitle = (TextView)convertView.findViewById(R.id.tvGroupTitle);
				holder.tvGroupCount = (TextView)convertView.findViewById(R.id.tvGroupCount);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			//时间 日期
			if(groupPosition < mGroup.size()){
				String mTime = mGroup.get(groupPosition);
				// Dates in the current year drop their first five characters; other dates show in
				// full.
				if(DateTimeFun.isThisYear(mTime)){
					mTime = mTime.substring(5);
					holder.tvGroupTitle.setText(mTime);
				}else{
					holder.tvGroupTitle.setText(mTime);
				}
			}
			//每组数据总数
			holder.tvGroupCount.setText(""+mGroupedContactList.get(groupPosition).size());
			// Expanding on every bind keeps all groups open whenever the list redraws.
			elv.expandGroup(groupPosition);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable through the list; row clicks go through the listener set in
			// getChildView.
			return false;
		}
		
		/**
		 * 搜索
		 * @param filterStr  关键字
		 */
		private void resortData(final String filterStr){
			// Filtering runs off the UI thread, but the adapter lists are only replaced inside
			// runOnUiThread, so the list view never sees them change mid-layout. Each call starts
			// a new thread, and only the result of the latest call or clear is applied.
			final int seq = ++mSearchSeq;
			// Each call starts its own thread; threads are never cancelled, only their results
			// ignored.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					LinkedHashMap<String, List<NoteInfo>> currentDateGroupMap =  DataController.getInstance().getLinkedHashMap();

					// A null map posts nothing, so the list keeps whatever it showed before.
					if (currentDateGroupMap != null) {

						String filter = filterStr.trim();
						
						// An empty key uses DataController's map as it is, with every group.
						if (!TextUtils.isEmpty(filter)) {// 筛选
							Set<Map.Entry<String, List<NoteInfo>>> set = currentDateGroupMap.entrySet();  
							// Results go into a new map, leaving DataController's map unchanged;
							// groups with no matches are left out.
							currentDateGroupMap = new LinkedHashMap<String, List<NoteInfo>>();
							for (Map.Entry<String, List<NoteInfo>> entry : set) {
								String key = entry.getKey();
								List<NoteInfo> list = entry.getValue();
								// NoteInfoFilter is configured through static setters before each
								// doFilter call, so the setup, filter and copy are done under one
								// lock shared by all filter threads.
								synchronized (NoteInfoFilter.class) {
									NoteInfoFilter.setToBeFilteredContactInfosList(list);
									NoteInfoFilter.setQuanpinSupported(true);
									NoteInfoFilter.setFuzzyPinYinSupported(false);
									list = NoteInfoFilter.doFilter(filter);
									if (list != null && !list.isEmpty()) {
										currentDateGroupMap.put(key, new ArrayList<NoteInfo>(list));
									}
								}
							}
						}
					
						final LinkedHashMap<String, List<NoteInfo>> temp = currentDateGroupMap;
						// getActivity() returns null once the fragment is detached, so a filter
						// that finishes after the user leaves posts nothing.
						final FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Drops stale results: typing "a" then "ab" gives sequence 1 and
								// 2, so if the first thread finishes last, 1 ≠ 2 and it is
								// ignored.
								if (seq != mSearchSeq) {
									return;
								}
								//数据处理
								mGroup.clear();
								mGroupedContactList.clear();
								Set<Map.Entry<String, List<NoteInfo>>> set = temp.entrySet();
								for (Map.Entry<String, List<NoteInfo>> entry : set) {
									String key = entry.getKey();
									List<NoteInfo> list = entry.getValue();
									mGroup.add(key);
									mGroupedContactList.add(list);
								}
								ExpandableAdapter.this.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}
		    
	    /**
	     * One holder type serves both row kinds: group rows set only the two group fields, and
	     * child rows set only the other four.
	     */
	    private class Holder {	    	
	    	//每组时间
	    	TextView tvGroupTitle ;	    
	    	//每组总数
	    	TextView tvGroupCount; 
	    	//会议纪要标题
	    	TextView mrTitle ;	    
	    	//会议纪要摘要
	    	TextView mrDetail ;	    
	    	//共享来
	    	TextView mrShareBy ;    
	    	//评论数
	    	TextView mrComments; 
		}
	}
}
