/*
 * Drives a note editing screen with a title, a rich-text body and a gallery of attachments, and
 * leaves loading the note itself to subclasses through setNoteData. init builds the views first
 * and then fills the data. In add and edit states it also wires the camera button and the
 * hold-to-record audio button. Tapping a gallery item opens the file, or downloads it in the
 * background if it is missing locally. The share button passes through a login check before
 * opening the person chooser. Attachments, the pending camera uri, editor state and screen size
 * are written to the instance-state bundle and read back from it.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.adapter.NewAttachAdapter;
import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.common.AudioUtil;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.FileFun;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.common.RequestCode;
import com.nd.meetingrecord.lib.common.StrFun;
import com.nd.meetingrecord.lib.communication.meetingCom;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.nd.meetingrecord.lib.entity.ItemInfo;
import com.nd.meetingrecord.lib.entity.MeetingPerson;
import com.nd.meetingrecord.lib.entity.NoteInfo;
import com.nd.meetingrecord.lib.view.AlignLeftGallery;
import com.nd.meetingrecord.lib.view.AttachActionDlg;
import com.nd.meetingrecord.lib.view.AudioRecorder;
import com.nd.meetingrecord.lib.view.NoteEditor;
import com.nd.meetingrecord.lib.view.SelectAttachTypeDlg;
import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.UseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随笔编辑窗口基类.
 */

public abstract class BaseEditActivity extends BaseActivity{
	/**
	 * Must be set through setState before init runs, because iniView calls equals on it and a null
	 * value would throw.
	 */
	protected EditState mEditState;
	/**
	 * Starts as an empty NoteInfo, so the share code can read note_id without a null check on the
	 * object.
	 */
	protected NoteInfo mNoteInfo = new NoteInfo();
	protected NoteEditor etContent;
	protected EditText etTitle;
	protected TextView tvShareCount;
	protected AlignLeftGallery galleryAttach;
	protected NewAttachAdapter mAdapter;
	protected boolean loadFinish = false;
	/**
	 * Output uri of the last camera capture, kept from launching the camera until the result
	 * arrives and saved across rotation in onSaveInstanceState.
	 */
	protected Uri mImageUri;
	/**
	 * Only carried through the saved-state bundle here.
	 */
	protected boolean isFastAction = true;
	
	protected EditText etCurPsw;
	
	//音频录制
	protected AudioRecorder btnRecord;
	protected AudioUtil mAudioUtil;
	protected TextView tvMediaRecordTime;
	protected Handler mHandler;
	/**
	 * Elapsed recording time. A fresh instance is created on each onStart, so every recording
	 * counts from zero.
	 */
	protected Time recordTime;
	/**
	 * Ticks once a second while recording and is cancelled in onComplete.
	 */
	protected Timer recordingTimer;
	protected ImageView recording;
	protected AnimationDrawable animation;
	
	/**
	 * Compared in toSelectAttach to choose the system image picker over the in-app pickers.
	 */
	protected final  String IMAGE_TYPE = "image/*";
	/**
	 * Sent to the chooser as "selectacc". When it is empty and tag is not VIEW_ADD, it is filled
	 * from the note's stored shares.
	 */
	protected  ArrayList<UseUser> shareUserList = new ArrayList<UseUser>();
	protected String tag= Const.IN_THE_VIEW.VIEW_ADD;

	@Override
	protected void init() {
		// Order matters: setData attaches the adapter to galleryAttach, which only exists after
		// iniView has looked it up.
		iniView();
		setData();
	}
	
	protected void iniView(){
		// Camera and recording views are wired only in add and edit states. In esView, btnRecord,
		// mAudioUtil, recording and animation stay null.
		if (mEditState.equals(EditState.esAdd) || mEditState.equals(EditState.esEdit)){
			etTitle = (EditText)findViewById(R.id.etNewMeetingRecord);
			
			findViewById(R.id.btnCamera).setOnClickListener(clickListener);
			
			
					
			//录音功能
			tvMediaRecordTime = (TextView)findViewById(R.id.tvMediaRecordTime);
			btnRecord = (AudioRecorder)findViewById(R.id.btnMediaRecord);
			mAudioUtil = AudioUtil.getInstance(this);
			btnRecord.setOnRecordListener(onRecord);
			btnRecord.setAudioUtil(mAudioUtil);
			// Created on the UI thread, so Runnables posted to it from the recording Timer run on
			// the UI thread and may touch views.
			mHandler = new Handler();
			
			recording = (ImageView)findViewById(R.id.recording);
			recording.setVisibility(View.GONE);
			recording.setBackgroundResource(R.anim.recording_anim);
			// The background resource is an animation, so the drawable is cast to
			// AnimationDrawable. setOneShot(false) makes it loop until onComplete stops it.
			animation =  (AnimationDrawable)recording.getBackground();
			animation.setOneShot(false);
		}
	
		etContent = (NoteEditor)findViewById(R.id.etMeetingMinutes);
		etContent.addTextChangedListener(watcherNoteChange);
		
		etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Moves the cursor to the end of the body whenever it gains focus.
					etContent.setSelectionEnd();
				}				
			}
		});

		findViewById(R.id.btnShare).setOnClickListener(clickListener);
		tvShareCount = (TextView)findViewById(R.id.tvShareCount);
		
		galleryAttach = (AlignLeftGallery)findViewById(R.id.galleryAttach);
		galleryAttach.setOnItemClickListener(new AlignLeftGallery.IOnItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				ItemInfo itemInfo = (ItemInfo)mAdapter.getItem(position);
				final File attach = new File(itemInfo.file_path);
				if (attach.exists()){
					Uri uri = Uri.fromFile(attach);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					
					// The MIME type is looked up from the file extension first. When that gives
					// null or empty, PubFunction.GetAttachType supplies a type from the same
					// extension.
					String type = mime.getMimeTypeFromExtension(FileFun.getFileExt(attach));
					if (StrFun.StringIsNullOrEmpty(type)){
						type = PubFunction.GetAttachType(FileFun.getFileExt(attach));
					}

					if (type.contains("image/")){//当type中含有"image/"时作为图片处理
						ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
						// getImageData fills list with the adapter's image items for the viewer
						// and returns the index sent as tag_id. The viewer is started with request
						// code 1011.
						int index = mAdapter.getImageData(itemInfo.item_id, list);
						Intent intent = new Intent();
						intent.putExtra("tag_id", index);
						intent.putExtra("isEdit", mEditState);
						intent.putExtra("attach_list", list);

						intent.setClass(ctx, AttachImageViewActivity.class);
						startActivityForResult(intent, 1011);
					}else{
						try{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,type);
							startActivity(intent);
						}catch (ActivityNotFoundException anf) {    
							PubFunction.ShowToast(ctx, R.string.app_not_setup);
						}
					}
				}else{
					// The file is absent locally, so a download starts unless one is already
					// running for this item_id. The refresh runs either way so the item can show
					// its current state.
					if (!DataController.getInstance().isAttachDownloading(itemInfo.item_id)){
						new DownloadAttach().execute(new String[]{itemInfo.item_id,itemInfo.item_ext});
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		galleryAttach.setOnItemLongClickListerner(new AlignLeftGallery.IOnItemLongClickListener() {
			
			@Override
			public void onItemLongClick(final int position) {
				final ItemInfo itemInfo = (ItemInfo)mAdapter.getItem(position);
				final File attach = new File(itemInfo.file_path);
				if (attach.exists()){
					// Long-press offers a dialog: action 2 opens the file the same way a tap does,
					// and action 1 removes it. A missing file triggers the same download path as a
					// tap.
					AttachActionDlg dlg = new AttachActionDlg(ctx, new AttachActionDlg.OnAttachActionListener() {
						
						@Override
						public void onAttachAction(int index) {
							if (index == 2){
								Uri uri = Uri.fromFile(attach);
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								
								String type = mime.getMimeTypeFromExtension(FileFun.getFileExt(attach));
								if (StrFun.StringIsNullOrEmpty(type)){
									type = PubFunction.GetAttachType(FileFun.getFileExt(attach));
								}
								if (type.contains("image/")){//当type中含有"image/"时作为图片处理
									ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
									int tagID = mAdapter.getImageData(itemInfo.item_id, list);
									Intent intent = new Intent();
									intent.putExtra("tag_id", tagID);
									intent.putExtra("isEdit", mEditState);
									intent.putExtra("attach_list", list);

									intent.setClass(ctx, AttachImageViewActivity.class);
									startActivityForResult(intent, 1011);
								}else{
									try{
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(uri, type);
										startActivity(intent);
									}catch (ActivityNotFoundException anf) {     
										PubFunction.ShowToast(ctx, R.string.app_not_setup);
									}
								}
							}else if (index == 1){
								// The item always leaves the adapter. In edit state it is also
								// deleted through MainPro. showGallery then hides the gallery if
								// this was the last attachment.
								mAdapter.removeItem(position,true);
								if (mEditState.equals(EditState.esEdit)){
									MainPro.getInstance().deleteItem(itemInfo);
								}
								showGallery();
							}
						}
					});
					dlg.setEditState(mEditState);
					dlg.setData(PubFunction.GetAttachIcon(itemInfo.item_ext), itemInfo.item_title, FileFun.getFileSize(attach));
					dlg.show();
				}else{
					if (!DataController.getInstance().isAttachDownloading(itemInfo.item_id)){
						new DownloadAttach().execute(new String[]{itemInfo.item_id,itemInfo.item_ext});
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// The gallery and its divider start hidden. showGallery and setSavedData make the gallery
		// visible once there are attachments.
		galleryAttach.setVisibility(View.GONE);
		
		findViewById(R.id.lineAttach).setVisibility(View.GONE);
	}
	
	protected void setData(){			
		// A second call reuses and clears the existing adapter, so items are not duplicated. The
		// subclass's setNoteData fills it before it is attached to the gallery.
		if (mAdapter ==null) {
			mAdapter = new NewAttachAdapter(this);
		} else {
			mAdapter.clearItem();
		}
		setNoteData();
		galleryAttach.setAdapter(mAdapter);
	}
	
	protected void setState(EditState editState) {
		mEditState = editState;
	}
	
	/**
	 * Implemented by subclasses to load the note into the views and add its attachments to
	 * mAdapter.
	 */
	protected abstract void setNoteData();
	

	//拍照、分享点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnCamera) {
				toCamera();
			} else if (id == R.id.btnShare) {
				// isForward is true only for a non-null note with a non-empty note_id that MainPro
				// reports as shared by others. Such a note must be saved as the user's own before
				// it can be shared.
				final boolean isForward = mNoteInfo != null && !StrFun.StringIsNullOrEmpty(mNoteInfo.note_id) ? MainPro.getInstance().isShareFromOthers(mNoteInfo.note_id) : false;
				if (isForward) {
					PubFunction.ShowToast(ctx, R.string.please_save_record_from_shared );
				} else {
					toShareRecordListActivity();
				}
			}			
		}
	};
	

	//分享
	private void toShareRecordListActivity() {
		final Login mLogin = Login.getInstance();
		// When the user is already logged in, checkLogin returns true and the chooser opens at
		// once. Otherwise handler is passed along, so a later LOGIN_REFRESH message can open the
		// chooser.
		if(mLogin.checkLogin(ctx,handler)){
			toShareOapUseChooseShow();
		}
	}           
           private Handler handler = new Handler(){
        	   @Override
        	   public void handleMessage(Message msg) {
        		   super.handleMessage(msg);
        		   switch(msg.what){
        		   case Const.HANDLE_MSG_STATE.LOGIN_REFRESH:
        			   Bundle bundle = msg.getData();
        			   if(bundle !=null){
        				   // Only a LOGIN_REFRESH whose bundle has intoSelectPerson true continues
        				   // to the chooser. In that case the note list is reloaded from the
        				   // database and attachment paths are rewritten for the new uid first.
        				   boolean f = bundle.getBoolean("intoSelectPerson");
        				   if(f){
        					   DataController.getInstance().initNoteListByDB();
        					   ArrayList<ItemInfo> list = mAdapter.getData();
        					   changeAttachPath(list);
        					   toShareOapUseChooseShow();
        				   }
        				   
        				   
        			   }
        			   
        			break;
        		   }
        	   }
           }; 
           
           /**
            * Rewrites each attachment path by swapping the last "/0/" segment, the uid folder, for
            * "/<uid>/", for example "/sdcard/0/x/0/a.jpg" with uid 42 becomes "/sdcard/0/x/42/a.jpg".
            * Paths that don't contain "/0/" are left as they are, and a null file_path would throw.
            */
           private void changeAttachPath(ArrayList<ItemInfo> list){
        	   if(list !=null){
        		   String temp = "/0/";
        		   String replace = "/"+ DataController.getInstance().getUid()+"/";
        		   for (ItemInfo itemInfo : list) {
        			   int at = itemInfo.file_path.lastIndexOf(temp);
        			   if (at >= 0)
        				   itemInfo.file_path = itemInfo.file_path.substring(0, at) + replace + itemInfo.file_path.substring(at + temp.length());
				}
        	   }
           }
          
           
           
           //人员的选择
           private void toShareOapUseChooseShow(){
        	   // Config and the per-user CfgDBHelper database, keyed by the user name, are opened
        	   // before the chooser starts.
        	   ConfigController.getInstance().initFromDB();
        	   CfgDBHelper.getInstance().open(ctx, DataController.getInstance()
						.getUserInfo().getUserName());
        	   if(shareUserList==null || shareUserList.isEmpty()){
           		
	           		// In the VIEW_ADD view the note has no saved shares, so the lookup is skipped
	           		// and an empty list is sent.
	           		if(!tag.equals(Const.IN_THE_VIEW.VIEW_ADD) ){
	           			shareUserList = getShareUserList();
	           		}
           	}
        	   Intent intent =new Intent();
        	   intent.setClass(ctx, ShareOapUseChooseShow.class);
        	   intent.putExtra("selectacc", shareUserList);
        	   intent.putExtra("note_id", mNoteInfo.note_id);
        	   // The chooser's result returns under request code 1012.
        	   startActivityForResult(intent, 1012);
           }
           /**
            * Builds the chooser's preselection from the note's stored shares. Each CatalogShare's
            * oap_ext JSON becomes a MeetingPerson, whose uapid and name are then taken from the
            * share row. Only types 0, 1 and 2 are kept, and a row with bad JSON is skipped. A null
            * note_id gives an empty list.
            */
           private ArrayList<UseUser> getShareUserList(){
       		List<MeetingPerson> shareList = new ArrayList<MeetingPerson>();
       		List<CatalogShare> list = new ArrayList<CatalogShare>();
       		JSONObject json = null;
       		ArrayList<UseUser> mplist = new ArrayList<UseUser>(); 
       		if (mNoteInfo.note_id!=null){
				MainPro.getInstance().getCatalogShareList(DataController.getInstance()
						.getUid(), "", mNoteInfo.note_id, list);
				int size = list.size();
				if (size > 0) {
					for (CatalogShare catalogShare : list) {
						try {
							json = new JSONObject(catalogShare.oap_ext);
							MeetingPerson mp = MeetingPerson
									.getShareOapExt(json);
							// Appending "" turns shared_to into its string form, whatever its
							// numeric value.
							mp.uapid = catalogShare.shared_to + "";
							mp.name = catalogShare.share_to_name;
							if(mp.type == 2){
								shareList.add(mp);
							}else if(mp.type == 1){
								shareList.add(mp);
							}else if(mp.type == 0){
								shareList.add(mp);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
			if(!shareList.isEmpty()){
				// Copies each kept MeetingPerson field by field into a UseUser, the type the
				// chooser receives.
				for (MeetingPerson m : shareList) {
					 UseUser u = new UseUser();
					 u.uapid =m.uapid;
					 u.name = m.name;
					 u.contactinfo = m.contact;
					 u.oapid=m.oapid;
					 u.unitid=m.unitid;
					 u.id =m.id;
					 u.reportor_name =m.reportor_name;
					 u.reportor_oapid = m.reportor_oapid;
					 mplist.add(u);	
				}
				return mplist;
			}
       		return mplist;
       	}

	
	// 新增附件
	protected void toAddAttach() {
		// Attachments are stored on external storage, so nothing is offered unless it is mounted.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			PubFunction.ShowToast(ctx, R.string.sdcard_not_ready);
			return;
		}

		SelectAttachTypeDlg dlg = new SelectAttachTypeDlg(ctx,
				new SelectAttachTypeDlg.OnAttachTypeListener() {
					@Override
					public void onAttachType(String type) {
						toSelectAttach(type);
					}
				});
		dlg.show();
	}

	private void toSelectAttach(String type) {
		// The chosen type selects one of three routes. Images use the system picker with
		// SELECT_IMAGE. Audio and video use MediaAttachActivity, with the type sent as
		// "attach_list". Anything else opens ExplorerActivity rooted at external storage. Both of
		// the last two use SELECT_EXPLORER.
		if (type.equals(IMAGE_TYPE)) {
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.setType(IMAGE_TYPE);
			startActivityForResult(getAlbum, RequestCode.SELECT_IMAGE);
		} else if (type.equals("audio/*") || type.equals("video/*")) {
			Intent intent = new Intent();
			intent.putExtra("attach_list", type);
			intent.setClass(this, MediaAttachActivity.class);
			startActivityForResult(intent, RequestCode.SELECT_EXPLORER);
		} else {
			Intent intent = new Intent();
			intent.putExtra("explorer_title", "select attach");
			intent.setDataAndType(
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory().getPath())), "*/*");
			intent.setClass(this, ExplorerActivity.class);
			startActivityForResult(intent, RequestCode.SELECT_EXPLORER);
		}
	}
	private void toCamera() {
		StringBuilder sbPath = new StringBuilder();
		// A return of 0 means success, with sbPath filled with the temp directory. Any other code
		// is shown as a toast and the camera is not started.
		int returnCode = PubFunction.getTempPath(ctx, sbPath);
		if (returnCode == 0) {
			final String strBaseFile = "jpg";
			final String filename = PubFunction.GetGUID();
			// The file name is a fresh GUID plus ".jpg", giving "<temp path><guid>.jpg", so every
			// capture gets its own file.
			sbPath.append(filename).append(".").append(strBaseFile);
			File tempFile = new File(sbPath.toString());
			mImageUri = Uri.fromFile(tempFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the picture to mImageUri rather than return a
			// thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, RequestCode.SELECT_CAMERA);
		} else {
			PubFunction.ShowToast(this, returnCode);
		}
	}

	/**
	 * Empty in this class. onComplete passes the recorded file's uri and SELECT_RECORD here.
	 */
	protected void addAttach(Uri uri,int type) {
		
	}
	
	private AudioRecorder.OnRecordListener onRecord = new AudioRecorder.OnRecordListener() {
		
		@Override
		public void onStart() {
			// The time label is looked up again here, and it and the animated icon are shown for
			// the length of the recording.
			tvMediaRecordTime = (TextView)findViewById(R.id.tvMediaRecordTime);
			tvMediaRecordTime.setVisibility(View.VISIBLE);
			recording.setVisibility(View.VISIBLE);
			animation.start();
			
			recordTime = new Time();
			recordingTimer = new Timer();
			// The first tick fires at once (delay 0) and then every 1000 ms on the Timer's own
			// thread. Each tick posts its work to mHandler so the label is changed on the UI
			// thread.
			recordingTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Because of the immediate first tick, the label reads 00:01 at start.
							// After 59 more ticks sec is 60, which rolls to 0 with min 1, giving
							// "01:00".
							recordTime.sec ++;
							if (recordTime.sec >= 60){
								recordTime.sec = 0;
								recordTime.min ++;
							}
							
							// Minutes are padded to two digits below 100 and to three from 100 on.
							// For example, min 100 and sec 5 give "100:05".
							if (recordTime.min < 100){
								tvMediaRecordTime.setText(String.format("%1$02d:%2$02d", recordTime.min,recordTime.sec));
							}else{
								tvMediaRecordTime.setText(String.format("%1$03d:%2$02d", recordTime.min,recordTime.sec));
							}
						}
					});
				}
			}, 0, 1000);			
		}

		@Override
		public void onComplete(String attachPath) {
			animation.stop();
			// attachPath is null when the recording could not be stopped; nothing is attached then.
			final Uri uri = attachPath == null ? null : Uri.fromFile(new File(attachPath));
			if (uri != null)
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
			tvMediaRecordTime.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			// Stops further ticks, ending the time display for this recording.
			recordingTimer.cancel();
			// The request code SELECT_RECORD marks this attachment as an audio recording for addAttach.
			if (uri != null)
				addAttach(uri,RequestCode.SELECT_RECORD);
		}
	};
	
	/**
	 * Mutable minute and second counters, updated only from the UI-thread Runnable in onStart.
	 */
	protected class Time{
		public int min = 0;
		public int sec = 0;
	}

	protected TextWatcher watcherNoteChange = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			String html = etContent.getHtml();
			if(etContent.getText().toString().endsWith("\n\n\n")) {
				if(html.endsWith("<br></p>\n")){
					html = new StringBuilder(html.substring(3,html.length()-5))
							.append("<br><br>").toString();
				}
				
			}else if(!etContent.getText().toString().endsWith("\n\n") 
					&& etContent.getText().length()>0){
				html =html.substring(3,html.length()-5);
			}
			
		}
	};

	//根据附件数显示或隐藏附件列表
	private void showGallery() {
		
		// The gallery is shown only while the adapter holds at least one attachment.
		if (mAdapter.getCount() == 0){
			galleryAttach.setVisibility(View.GONE);
		}else{
			galleryAttach.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initSaved(Bundle savedInstanceState) {
		super.initSaved(savedInstanceState);	
		
	}
	
	@Override
	protected void setSavedData(Bundle savedInstanceState) {
		super.setSavedData(savedInstanceState);
		
		// Restores the body editor's view state from the "control" array that onSaveInstanceState
		// wrote.
		SparseArray<Parcelable> container = savedInstanceState.getSparseParcelableArray("control");
		etContent.restoreHierarchyState(container);

		if (savedInstanceState != null){
			// Mirrors onSaveInstanceState: the count is under "attachCount" and each item under
			// "attach0", "attach1" and so on. The adapter is cleared first so restored items are
			// not added twice.
			int attachCount = savedInstanceState.getInt("attachCount");
			if (attachCount == 0){
				galleryAttach.setVisibility(View.GONE);
			}else{
				galleryAttach.setVisibility(View.VISIBLE);
			}
			mAdapter.clearItem();
			for(int i=0;i<attachCount;i++){
				mAdapter.addItem((ItemInfo)savedInstanceState.getSerializable("attach"+i));
			}
			mAdapter.notifyDataSetChanged();
		}
		
		String uriString = savedInstanceState.getString("imageUri");
		if (!TextUtils.isEmpty(uriString)){
			mImageUri = Uri.parse(uriString);
		}
		
		isFastAction = savedInstanceState.getBoolean("isFastAction");

		// The screen size lives in static fields on Const, so it is saved and restored with the
		// activity.
		Const.SCREEN_HEIGHT = savedInstanceState.getInt("height");
		Const.SCREEN_WIDTH = savedInstanceState.getInt("width");
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each ItemInfo is stored as a Serializable under its index key, together with the count
		// that setSavedData needs to read them back.
		outState.putInt("attachCount", mAdapter.getCount());
		for(int i=0;i<mAdapter.getCount();i++){
			outState.putSerializable("attach"+i, (ItemInfo)mAdapter.getItem(i));
		}
		
		//页面旋转时保存拍照的图片
		if (mImageUri != null){
			outState.putString("imageUri", mImageUri.toString());
		}
		
		outState.putBoolean("isFastAction", isFastAction);
		
		// Only the body editor's view hierarchy is saved, in its own SparseArray under "control".
		SparseArray<Parcelable> container = new SparseArray<Parcelable>();
		etContent.saveHierarchyState(container);
		outState.putSparseParcelableArray("control", container);

		outState.putInt("height", Const.SCREEN_HEIGHT);
		outState.putInt("width", Const.SCREEN_WIDTH);
	}

	@Override
	protected void onDestroy() {
		// mAudioUtil is null in view state. Otherwise any recording still in progress is stopped
		// before the activity goes away.
		if (mAudioUtil != null){
			mAudioUtil.stopRecord();
		}
		
		// The adapter's bitmaps are released here, before the base class's onDestroy.
		mAdapter.recycleBitmap();
		super.onDestroy();
	}


	/**
	 * params[0] is the item id and params[1] its extension. The id is marked as downloading before
	 * the call and unmarked after it, which keeps the click handlers from starting a second
	 * download of the same item.
	 */
	private class DownloadAttach extends AsyncTask<String,Void,Void>{

		@Override
		protected Void doInBackground(String... params) {
			final String itemID = params[0];
			final DataController dataController = DataController.getInstance();

			dataController.addDownloadingAttachId(itemID);
			// Triggers onProgressUpdate on the UI thread, so the gallery redraws once the item is
			// marked as downloading.
			publishProgress();
			//下载附件
			meetingCom.getInstance(ctx).DownItemFile(ctx, dataController.getUid(),itemID,params[1],new StringBuilder());
			dataController.removeDownloadingAttachId(itemID);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Redraws the gallery after the id has been unmarked, so the item reflects the file
			// that is now on disk.
			mAdapter.notifyDataSetChanged();
		}
		
		
	}

	/**
	 * esView opens the note read-only. esAdd and esEdit also wire the camera and recorder, and
	 * only esEdit deletes removed attachments through MainPro.
	 */
	public enum EditState {
		esView,
		esAdd,
		esEdit
	}
}
