/*
 * Keeps the app-wide, in-memory cache of meeting notes and the current session. One eagerly
 * created instance holds every loaded note by note_id, plus two views grouped by month: one keyed
 * by begin_time and one by modify_time. initNoteListByDB fills all three from MainPro. The add,
 * delete and modify methods call the matching MainPro method first and change the cache only when
 * it returns 0. In each view, both the months and the notes inside a month run newest first. The
 * same instance also holds login data, a periodic background sync, and sets of note and attachment
 * ids being synced or downloaded.
 */
package com.nd.meetingrecord.lib.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.DownLoadNotesProgress;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.entity.PageInfo;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class DataController {
	
    public static boolean isPlaying;
    
    /**
     * First character of the file.separator system property, or '/' when the property is absent.
     */
    public static char separatorChar = 
        System.getProperty("file.separator", "/").charAt(0);
    
    public static boolean pinConfirm = true;
	
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares one
	 * cache.
	 */
	private static DataController sInstance = new DataController();
	
	private static final String DOWNLOAD_PATH = "meetingRecord/download/";
	
	public static DataController getInstance() {
		return sInstance;
	}
	
	public String getDownloadPath() {
		return DOWNLOAD_PATH;
	}
	
	private Boolean isSyning = false;
	/**
	 * 获取文档同步串行状态 true为正在同步
	 * @return
	 */
	public boolean isSyning() {
		synchronized (isSyning) {
			return isSyning;
		}
	}
	/**
	 * 设置或解除文档同步串行状态 false为取消正在同步
	 * @param isDoing
	 */
	public void setSyning(boolean isDoing) {
		synchronized (isSyning) {
			isSyning = isDoing;
		}
	}
	
	/**
	 * Maps a month title to its notes, grouped by begin_time; the keys and each list run newest
	 * first.
	 */
	private LinkedHashMap<String, List<NoteInfo>> lhMapByMeetingTime = new LinkedHashMap<String, List<NoteInfo>>();
	/**
	 * Same grouping, built from modify_time.
	 */
	private LinkedHashMap<String, List<NoteInfo>> lhMapByModifyTime = new LinkedHashMap<String, List<NoteInfo>>();
	/**
	 * Maps note_id to note for every cached note; the add, modify and delete methods test
	 * membership here before touching the store.
	 */
	private Map<String,NoteInfo> mMap = new HashMap<String,NoteInfo>();
	/**
	 * Ids of attachments being downloaded; it is static, wrapped in a synchronized set and emptied
	 * by clearCashe.
	 */
	private static Set<String> sDownloadingAttach = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Ids of notes marked as syncing, managed by the three methods below; clearCashe leaves it
	 * untouched.
	 */
	private HashSet<String> synSet = new HashSet<String>();
	public void setNote2SynSet(String note_id){
		synSet.add(note_id);
	}
	public void deleteNoteFromSynSet(String note_id){
		synSet.remove(note_id);
	}
	public boolean isContain(String note_id){
		return synSet.contains(note_id);
	}
	
	public NoteInfo getOneNoteInfo(String note_id){
		return mMap.get(note_id);
	}
	

	
	public LinkedHashMap<String, List<NoteInfo>> getLinkedHashMap()
	{
		// Picks the view for the sort mode configured at call time, so callers should fetch it
		// again after the mode changes.
		return ConfigController.getInstance().getSortMode()==ConfigController.SORT_MODE.SORT_BY_MEETING_TIME?lhMapByMeetingTime:lhMapByModifyTime;
	}

	
	private DataController(){
		
	}
	
	/**
	 * Empties the download set, both month views and the id map; synSet and login data are kept.
	 */
	public void clearCashe()
	{
		sDownloadingAttach.clear();
		lhMapByMeetingTime.clear();
		lhMapByModifyTime.clear();
		mMap.clear();
	}
	
	public void initNoteListByDB()
	{
		// Starts from an empty cache, so a failed load below leaves no notes rather than stale
		// ones.
		clearCashe();
		//分页列表
		List<NoteInfo> datalist = new ArrayList<NoteInfo>();
		
		PageInfo pi = new PageInfo(1,0,-1);
		// MainPro fills datalist; any nonzero result ends the load with the cache still empty.
		int ireturn = MainPro.getInstance().GetNoteList(datalist, "",
				"", pi);
		
		if (ireturn != 0 || null == datalist) {
			return ;
		} 
		// Both comparators compare right against left, so each queue polls newest first.
		// put2LinkMap therefore receives notes, and creates months, in descending time order.
		PriorityBlockingQueue<NoteInfo> bqByMeetingTime = new PriorityBlockingQueue<NoteInfo>(10,compareMeetingTime);
		PriorityBlockingQueue<NoteInfo> bqByModifyTime = new PriorityBlockingQueue<NoteInfo>(10,compareModifyTime);
		int size = datalist.size();
		for(int i=0;i<size;i++)
		{
			NoteInfo ni = datalist.get(i);
			mMap.put(ni.note_id, ni);
			bqByMeetingTime.add(ni);
			bqByModifyTime.add(ni);
		}
		// Polling gives sorted order; iterating a priority queue does not.
		for(NoteInfo info = bqByMeetingTime.poll();info!=null;info=bqByMeetingTime.poll())
		{
			put2LinkMap(lhMapByMeetingTime,info.begin_time,info);
		}
		for(NoteInfo info = bqByModifyTime.poll();info!=null;info=bqByModifyTime.poll())
		{
			put2LinkMap(lhMapByModifyTime,info.modify_time,info);
		}
	}
	
	/**
	 * Appends info to the list for its month, creating that month when absent. It does not sort
	 * within the month, so callers that may add out of order follow with resort.
	 */
	private void put2LinkMap(LinkedHashMap<String, List<NoteInfo>> lhMap, String time,
			NoteInfo info){
		String title = getTitleByTime(time);
		List<NoteInfo> list = lhMap.get(title);
		if(list == null){
			list = new ArrayList<NoteInfo>();
			lhMap.put(title, list);
			// A new month takes its place among the others, newest first: titles of the form
			// "2015年03月" sort by text in time order.
			List<String> titles = new ArrayList<String>(lhMap.keySet());
			Collections.sort(titles, Collections.reverseOrder());
			for(String t : titles){
				// Removing and putting a key again moves it to the end, so after the loop the key
				// order is the sorted order. For example, adding 2015年01月 to 2015年03月, 2014年12月
				// yields 03, 01, 12.
				lhMap.put(t, lhMap.remove(t));
			}
		}	
		list.add(info);
	}
	/**
	 * Builds a month title such as 2015年03月 from a time string. The time must hold at least year,
	 * month, day, hour and minute, because text2Calendar returns null otherwise.
	 */
	private String getTitleByTime(String time)
	{
		Calendar cl = text2Calendar(time);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
		String dateString = formatter.format(cl.getTime());
		return dateString;
	}
	/**
	 * 添加一个note
	 * @param info 
	 * @return -1增添不成功，因为已经存在或数据库添加不成功，0为成功。
	 */
	public int addHtmlNote(NoteInfo info)
	{
		int ireturn = -1;
		String key = info.note_id;
		// Only a note_id not yet cached is sent to the store; a duplicate returns -1 and nothing
		// is written.
		if(mMap.get(key)== null)
		{
			ireturn = MainPro.getInstance().AddHtmlNote(info);
			// TODO 通知相应的会议记录更新侧边栏显示数据
			String note_id = info.note_id;
			// resort puts the note into both views and mMap, and it runs only after the store
			// accepted the note.
			if(ireturn == 0){
				resort(info);
			}
		}
		
		return ireturn;
	}
	
	public int addTextNote(NoteInfo info) {
		int ireturn = -1;
		String key = info.note_id;
		if(mMap.get(key)== null)
		{
			ireturn = MainPro.getInstance().AddTextNote(info);
			// TODO 通知相应的会议记录更新侧边栏显示数据
			String note_id = info.note_id;
			if(ireturn == 0){
				resort(info);
			}
		}
		
		return ireturn;
	}
	
	/**
	 * Adds a note not yet in mMap to both views, re-sorts only its month in each, then records it
	 * in mMap. A note that is already cached is ignored, so this never moves an existing note.
	 */
	public void resort(NoteInfo info){
		if(mMap.get(info.note_id) == null){
			// Only the note's own month list is re-sorted. A month that is new here takes its
			// place among the months, newest first.
			put2LinkMap(lhMapByMeetingTime,info.begin_time,info);
			resort(lhMapByMeetingTime,info.begin_time, compareMeetingTime);

			put2LinkMap(lhMapByModifyTime,info.modify_time,info);
			resort(lhMapByModifyTime, info.modify_time, compareModifyTime);
			mMap.put(info.note_id, info);
		}
	}
	
	/**
	 * Splits on '-', space and ':', so 2015-03-07 14:30:05 gives 2015, 3, 7, 14, 30, 5. Returns
	 * null for empty text or fewer than five fields. With any field count other than six, seconds
	 * stay 0. A non-numeric field throws NumberFormatException.
	 */
	public Calendar text2Calendar(String text)
	{
		if(TextUtils.isEmpty(text))
		{
			return null;
		}
		else
		{
			Pattern p = Pattern.compile("[- :]");  
			String[] array = TextUtils.split(text, p);
			if(array.length<5)
			{
				return null;
			}
			else
			{
				int year = Integer.valueOf(array[0]);
				int month = Integer.valueOf(array[1]);
				int day = Integer.valueOf(array[2]);
				int hour = Integer.valueOf(array[3]);
				int minute = Integer.valueOf(array[4]);
				int second = 0;
				
				if(  array.length==6 )
				{
					second = Integer.valueOf(array[5]);
				}
				Calendar c = Calendar.getInstance();
				// clear drops the current time's milliseconds, so equal strings give equal
				// Calendars. The month is lowered by one because Calendar months start at 0.
				c.clear();
				c.set(year, month-1, day, hour, minute, second);
				return c;
			}
		}
	}
	
	/**
	 * Reorders the list for time's month in place by draining a priority queue built with cmp. The
	 * month must already exist in lhMap, which put2LinkMap ensures for every caller here.
	 */
	private void resort(LinkedHashMap<String, List<NoteInfo>> lhMap, String time, Comparator<NoteInfo> cmp){
		String title = getTitleByTime(time);
		List<NoteInfo> list = lhMap.get(title);
		PriorityBlockingQueue<NoteInfo> bq = new PriorityBlockingQueue<NoteInfo>(10,cmp);
		for(NoteInfo item : list){
			bq.add(item);
		}
		list.clear();
		for(NoteInfo info = bq.poll();info!=null;info=bq.poll())
		{
			list.add(info);
		}
	}
	
	/**
	 * Orders by begin_time descending, so r.compareTo(l) puts March 7 before March 2. Both times
	 * must parse, since text2Calendar can return null.
	 */
	private Comparator<NoteInfo> compareMeetingTime = new Comparator<NoteInfo>() {

		@Override
		public int compare(NoteInfo lhs, NoteInfo rhs) {
			Calendar l = text2Calendar(lhs.begin_time);
			Calendar r = text2Calendar(rhs.begin_time);
			return r.compareTo(l);
		}
	};

	/**
	 * Same descending order, applied to modify_time.
	 */
	private Comparator<NoteInfo> compareModifyTime = new Comparator<NoteInfo>() {

		@Override
		public int compare(NoteInfo lhs, NoteInfo rhs) {
			Calendar l = text2Calendar(lhs.modify_time);
			Calendar r = text2Calendar(rhs.modify_time);
			return r.compareTo(l);
		}
	};
	
	/**
	 * 删除一个Note
	 * @param info 
	 * @return -1删除不成功，因为不存在或数据库删除不成功，0为成功。
	 */
	public int deleteNoteInfo(NoteInfo info)
	{
		int ireturn = -1;
		String key = info.note_id;
		// Only cached notes are deleted; an unknown id returns -1 without calling the store.
		if(mMap.get(key)!= null)
		{
			ireturn = MainPro.getInstance().DeleteNote(info);
			// The views and mMap are trimmed only after the store delete returns 0.
			if(ireturn == 0){
				// TODO 通知相应的会议记录更新侧边栏显示数据
				deleteFromLinkMap(lhMapByMeetingTime, info.begin_time, info);
				deleteFromLinkMap(lhMapByModifyTime, info.modify_time, info);
				mMap.remove(key);
			}
		}
		
		return ireturn;

	}
	/**
	 * Removes info with List.remove, which matches by NoteInfo.equals, not by note_id as
	 * updateFromLinkMap does. A month left empty is dropped, and the other months keep their
	 * order.
	 */
	private void deleteFromLinkMap(LinkedHashMap<String, List<NoteInfo>> lhMap, String time,
			NoteInfo info)
	{
		String key = getTitleByTime(time);
		List<NoteInfo> list = lhMap.get(key);
		if(list!=null)
		{
			list.remove(info);
			if(list.isEmpty())
			{
				lhMap.remove(key);
			}
		}
		
	}

	/**
	 * old_begin_time and old_modify_time must be the values from before the edit, because they
	 * locate the note's old month; old_begin_time must not be null. The meeting-time view moves
	 * only when begin_time changed, and the modify-time view moves every time. mMap is not written
	 * here.
	 */
	public int modifyTextNote(String old_begin_time, String old_modify_time, NoteInfo info) {
		int ireturn = -1;
		String key = info.note_id;
		if(mMap.get(key)!= null)
		{
			ireturn = MainPro.getInstance().ModifyTextNote(info);
			if(ireturn == 0){
				if(!old_begin_time.equals(info.begin_time))
				{
					updateFromLinkMap(lhMapByMeetingTime, compareMeetingTime, old_begin_time, info.begin_time, info);
				}

				updateFromLinkMap(lhMapByModifyTime, compareModifyTime, old_modify_time, info.modify_time, info);
			}
		}
		
		return ireturn;
	}

	/**
	 * Same flow as modifyTextNote, but saves through ModifyHtmlNote.
	 */
	public int modifyHtmlNote(String old_begin_time, String old_modify_time, NoteInfo info) {
		int ireturn = -1;
		String key = info.note_id;
		if(mMap.get(key)!= null)
		{
			ireturn = MainPro.getInstance().ModifyHtmlNote(info);
			if(ireturn == 0){
				if(!old_begin_time.equals(info.begin_time))
				{
					updateFromLinkMap(lhMapByMeetingTime, compareMeetingTime, old_begin_time, info.begin_time, info);
				}

				updateFromLinkMap(lhMapByModifyTime, compareModifyTime, old_modify_time, info.modify_time, info);
			}
		}
		
		return ireturn;
	}
	
	/**
	 * Removes the first entry with the same note_id from the old month and drops that month if it
	 * is now empty. It then appends the note to the new month and re-sorts that month. If the old
	 * month has no list, nothing changes and the note is not added anywhere.
	 */
	private void updateFromLinkMap(LinkedHashMap<String, List<NoteInfo>> lhMap, Comparator<NoteInfo> compare, 
			String oldTime, String newTime, NoteInfo info)
	{
		// 1.从原来的分组中移除
		String key = getTitleByTime(oldTime);
		List<NoteInfo> list = lhMap.get(key);
		if(list!=null)
		{
			int size = list.size();
			for(int i=0;i<size;i++)
			{
				if(list.get(i).note_id.equals(info.note_id))
				{
					list.remove(i);
					break;
				}
			}
			if(list.isEmpty())
			{
				lhMap.remove(key);
			}
			// 2.添加新的分组
			put2LinkMap(lhMap, newTime, info);
			// 3.重新排序
			resort(lhMap, newTime, compare);
		}
	}
	
	public UserInfo mUserInfo;
	public static final String UPGRADE_URL="http://api.upgrade.example/";
	public int upgrade_appid;
	
	public int getUpgrade_appid(){
		return upgrade_appid;
	}
	
	public void setUpgrade_appid(int upgrade_appid){
		this.upgrade_appid = upgrade_appid;
	}
	
	public int appid;
	public final int DEFAULT_ACCOUNT_UID = 0;
	public String default_catalog_id = "0";//默认笔记本ID, 笔记/标签/分享未指定catalog_id时使用
	
	/**
	 * Handle of the scheduled auto-sync task; null when none is scheduled.
	 */
	private ScheduledFuture mScheduleHandle;
	
	/**
	 * Called after each automatic sync finishes; may be null.
	 */
	private OnSyncDoneListener mSyncDoneListener;
	
	public int getAppid() {
		return appid;
	}
	

	public UserInfo getUserInfo(){
		return mUserInfo;
	}
	public void setUserInfo(UserInfo userInfo){
		mUserInfo = userInfo;
	}
	/**
	 * A user without a non-empty session id counts as logged out.
	 */
	public boolean isLogin()
	{
        return mUserInfo != null && !TextUtils.isEmpty(mUserInfo.getSessionId()); 
	}
	public boolean isSynVersinoInfo = false;
	/**
	 * 获得用户uid
	 * @return 0为未登入
	 */
	public long getUid(){
		return mUserInfo == null ? DEFAULT_ACCOUNT_UID : mUserInfo.getUapUid();
	}
	public void setAppid(int appid) {
		this.appid = appid;
	}
	/**
	 * Requires a user to be set; unlike getUid, this has no fallback when mUserInfo is null.
	 */
	public String getSessionId() {
		return mUserInfo.getSessionId();
	}
	
	public boolean isSynVersinoInfo() {
		return isSynVersinoInfo;
	}
	public void setSynVersinoInfo(boolean isSynVersinoInfo) {
		this.isSynVersinoInfo = isSynVersinoInfo;
	}
	
	/**
	 * Replaces any earlier schedule. When logged in and the configured interval asks for auto
	 * sync, it syncs every interval, and the first run comes one full period after this call. The
	 * interval is read once here, so a new interval needs another call; the Wi-Fi-only flag is
	 * read on every run.
	 */
	public void startAutoSync(final Context ctx) {
		stopAutoSync();
		if (isLogin()) {
			final ConfigController config = ConfigController.getInstance();
			final ConfigController.AUTO_SYNC_INTERVAL autoSyncInterval = config.getAutoSyncInterval();
			if (autoSyncInterval.isNeedAutoSync()) {
				int seconds = autoSyncInterval.getSyncPeriodInSeconds();
				mScheduleHandle = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
					
					@Override
					public void run() {
						boolean bSync = false;
						// do-while(false) serves as a block to break from. The first failed check
						// leaves bSync false, and passing all checks sets it true unless Wi-Fi is
						// required and not connected.
						do {
							if (!ComfunHelp.isNetworkAvailable(ctx)) {
	                            break;
	                        }
							
							if (!isLogin()) {
								break;
							}
							
							if (!PubFunction.isOnline(ctx)) {
								break;
							}
							boolean bOnlyWifi = config.getAutoSyncOnlyWifiFlag();
							bSync = true;
							if (bOnlyWifi) {
								// 需要处于wifi下
								bSync = PubFunction.isWifiConn(ctx);
								break;
							}
						} while(false);
						
						if (bSync) {
							StringBuilder SB = new StringBuilder();
							DownLoadNotesProgress.doSyn(ctx, SB);
							// The listener is read on each run, so one set later takes effect from
							// the next sync.
							if (mSyncDoneListener != null) {
								mSyncDoneListener.onSyncDone();
							}
						}
					}
				}, seconds, seconds, TimeUnit.SECONDS);
			}
		}
	}
	
	public void stopAutoSync() {
		if (mScheduleHandle != null) {
			// cancel(true) also interrupts a sync that is running at that moment.
			mScheduleHandle.cancel(true);
			mScheduleHandle = null;
		}
	}
	
	public void setSyncDoneListener(OnSyncDoneListener listener) {
		mSyncDoneListener = listener;
	}
	
	public boolean isNeedReload() {
		// 当注册为null和注销登录用户为null时，视为需要重新加载数据
		return null == mSyncDoneListener && null == mUserInfo;
	}

	public static interface OnSyncDoneListener {
		void onSyncDone();
	}

	/**
	 * The set ignores duplicates, so adding an id twice still takes only one remove to clear it.
	 */
	public void addDownloadingAttachId(String attachId)
	{
        sDownloadingAttach.add(attachId);
	}
	
	public void removeDownloadingAttachId(String attachId)
	{
        sDownloadingAttach.remove(attachId);
	}
	
	public boolean isAttachDownloading(String attachId)
	{
		return sDownloadingAttach.contains(attachId);
	}

	static public MediaPlayer mediaPlayer = null;

	static public boolean cancelProgress = false; 
	
}
