/*
 * Shows one meeting note's details read-only. The note is loaded by the "note_id" extra, and its
 * ext_info JSON is parsed into MeetingExtInfo, with an empty one used when parsing fails. Each
 * field fills a TextView, and the view's row is hidden when the text ends up empty. Attendee and
 * absentee lists are split by person type: type 0 names come first, then type 2, then type 1. The
 * last row lists the names of the users the note is shared with.
 */
package com.nd.meetingrecord.lib.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.common.DateTimeFun;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.MeetingExtInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.meetingrecord.lib.entity.NoteInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRecordDetailActivity extends BaseActivity {

	@Override
	protected void init() {
		setContentView(R.layout.meeting_record_detail);
		iniView();
	}
	private void iniView(){
		String note_id = getIntent().getStringExtra("note_id");
		NoteInfo noteInfo = DataController.getInstance().getOneNoteInfo(note_id);
		MeetingExtInfo extInfo;
		try {
			// A JSON parse failure falls back to an empty MeetingExtInfo, so the fields below just
			// come out blank and their rows are hidden.
			JSONObject json = new JSONObject(noteInfo.ext_info);
			extInfo = new MeetingExtInfo(json);
		} catch (JSONException e) {
			extInfo = new MeetingExtInfo();
		}
		
		TextView tv = (TextView)findViewById(R.id.meetingTime);
		tv.setText(DateTimeFun.getMeetingTime(noteInfo.begin_time,noteInfo.end_time));
		
		TextView tv1 = (TextView)findViewById(R.id.meetingPlace);
		tv1.setText(extInfo.meeting_location);
		// Same pattern for every field: if the text set is empty, the whole row is hidden.
		if (TextUtils.isEmpty(tv1.getText())) {
			findViewById(R.id.llMeetingPlace).setVisibility(View.GONE);
		}
		
		TextView tv2 = (TextView)findViewById(R.id.meetingToProject);
		tv2.setText(extInfo.projectname);
		if (TextUtils.isEmpty(tv2.getText())) {
			findViewById(R.id.llMeetingToProject).setVisibility(View.GONE);
		}
		
		TextView tv3 = (TextView)findViewById(R.id.meetingPurpose);
		tv3.setText(extInfo.purpose);
		if (TextUtils.isEmpty(tv3.getText())) {
			findViewById(R.id.llMeetingPurpose).setVisibility(View.GONE);
		}
		
		TextView tv4 = (TextView)findViewById(R.id.meetingMaster);
		tv4.setText(extInfo.priside);
		if (TextUtils.isEmpty(tv4.getText()))
			findViewById(R.id.llMeetingMaster).setVisibility(View.GONE);
		TextView tv5 = (TextView)findViewById(R.id.meetingWriter);
		tv5.setText(extInfo.recorder);
		if (TextUtils.isEmpty(tv5.getText())){
			findViewById(R.id.llMeetingWriter).setVisibility(View.GONE);
		}
		TextView tv6 = (TextView)findViewById(R.id.meetingAttendPersonel);
		String handAttend = getPersonFromList(extInfo.attendance,0);
		String simAttend = getPersonFromList(extInfo.attendance,1);
		String unitAttend = getPersonFromList(extInfo.attendance,2);
		// Merge example: type 0 "A", type 1 "B", type 2 "C" gives "C,B", then initPersoneListView
		// shows "A,C,B".
		if (!TextUtils.isEmpty(unitAttend) && !TextUtils.isEmpty(simAttend)) {
			unitAttend += ("," + simAttend);
		} else if (TextUtils.isEmpty(unitAttend) ) {
			unitAttend = simAttend;
		}
		initPersoneListView(handAttend, unitAttend,tv6);
		if (TextUtils.isEmpty(tv6.getText())){
			findViewById(R.id.llMeetingAttendPersonel).setVisibility(View.GONE);
		}
		
		TextView tv7 = (TextView)findViewById(R.id.meetingAbsentPersonel);
		String handAbsent = getPersonFromList(extInfo.absent,0);
		String simAbsent = getPersonFromList(extInfo.absent,1);
		String unitAbsent = getPersonFromList(extInfo.absent,2);
		if (!TextUtils.isEmpty(unitAbsent) && !TextUtils.isEmpty(simAbsent)) {
			unitAbsent += ("," + simAbsent);
		} else if (TextUtils.isEmpty(unitAbsent) ) {
			unitAbsent = simAbsent;
		}
		initPersoneListView(handAbsent, unitAbsent,tv7);
		if (TextUtils.isEmpty(tv7.getText())){
			findViewById(R.id.llMeetingAbsentPersonel).setVisibility(View.GONE);
		}

		//共享给
		List<CatalogShare> list = new ArrayList<CatalogShare>();
		long uid = DataController.getInstance().getUid();
		OperCatalogShare.getInstance().GetCatalogShareList(uid, "", note_id,list);
		String sharedStr = "";
		for(CatalogShare item : list){
			// Puts a comma before every name but the first, so the result has no leading or
			// trailing separator.
			if (!TextUtils.isEmpty(sharedStr)){
				sharedStr += ",";
			}
			sharedStr += item.share_to_name;
		}
		TextView tv8 = (TextView)findViewById(R.id.sharedTo);
		tv8.setText(sharedStr);
		if (TextUtils.isEmpty(tv8.getText())){
			findViewById(R.id.llSharedTo).setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the two parts with a comma only when both are non-empty, and clears the view when both
	 * are empty.
	 */
	private void initPersoneListView(String hand,String other,TextView tv){
		if ((StrFun.StringIsNullOrEmpty(hand) && StrFun.StringIsNullOrEmpty(other))){
			tv.setText("");
		}else if(StrFun.StringIsNullOrEmpty(other)){
			tv.setText(hand);
		}else if(StrFun.StringIsNullOrEmpty(hand)){
			tv.setText(other);
		}else{
			tv.setText(hand + "," + other);
		}
	}

	/**
	 * Comma-joins the names of persons with the given type. A null or empty list gives "", and a
	 * type with no matches also gives "".
	 */
	private String getPersonFromList(List<MeetingPerson> list, int type) {
		StringBuilder selectUserStr = new StringBuilder();
		
		if (list != null && list.size() > 0) {
			// temp is non-null here because the list was already checked to be non-empty.
			List<MeetingPerson> temp = getListFromItemEXT(list,type);
			int size = temp.size();
			for (int i = 0; i < size; i++) {
				MeetingPerson mp = temp.get(i);
				selectUserStr.append(mp.name);
				if (i != size - 1) {
					selectUserStr.append(",");
				}
			}
		}
		
		return selectUserStr.toString();
	}
	
	/**
	 * Returns null for a null or empty list, and otherwise a possibly empty filtered copy;
	 * getPersonFromList guards the null case.
	 */
	private List<MeetingPerson> getListFromItemEXT(List<MeetingPerson> list, int type) {
		List<MeetingPerson> temp = null;
		
		if (list != null && list.size() > 0) {
			temp = new ArrayList<MeetingPerson>();
			for (MeetingPerson mp : list) {
				if (mp.type == type) { 
					temp.add(mp);
				}
			}
			return temp;
		}
		
		return temp;
	}
}
