/*
 * Checks a remote update service for a newer build of the app, offers it to the user and starts a
 * download or opens the package installer. doProcedure runs getVerInfo, which fills the cur_ver,
 * file_size, pub_date, file_url and detail fields (or errMsg) from the JSON reply; doSuccess later
 * reads those fields, so doProcedure must run first. A non-empty file_url is what makes doSuccess
 * show the update dialog, whose confirm button calls downloadFile. In background mode each offered
 * version string is recorded in SharedPreferences so it is offered only once.
 */
package com.nd.meetingrecord.lib.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.FileUtils;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNewVersionProgress extends DoWithProgress {
	private static final String TAG = "GetNewVersionProgress";
	/**
	 * Target path of the downloaded package, set by downloadFile and read by installApk.
	 */
	private String localfile;
	/**
	 * Name of the preferences file in which each offered version string is stored as a boolean
	 * key.
	 */
	private static final String CHECKED_UPDATE_VERSION = "checked_update_version";
	private AlertDialog dlg;
	private Context ctx;

	private OutputStream output = null;
	private int fileSize = 0;
	private Handler handler;

	private String cur_ver = "";
	private String file_size = "";
	private String pub_date = "";
	private String file_url = "";
	private String detail = "";
	/**
	 * Holds the server's message when the reply code is not 200; stays null if the request or
	 * parsing failed.
	 */
	private String errMsg;

	public GetNewVersionProgress(boolean runInbackground, Context mContext, int resId) {
		super(runInbackground, mContext, resId);
		ctx = mContext;
	}

	@Override
	public int doProcedure() {
		// Always returns 0, so callers cannot tell success from failure here; the outcome shows
		// only through file_url and errMsg.
		return getVerInfo();
	}

	@Override
	public void doSuccess() {
		super.doSuccess();
		// The version is marked as checked before the dialog appears, so a later background check
		// skips it even if the user picked "later". An empty cur_ver counts as checked, so a
		// failed background check returns here without any message.
		if (mRunInbackground) {
			if (getVersionIsChecked(cur_ver)) {
				return;
			}
			setCheckedVersion(cur_ver);
		}
		boolean hasNewVersion = false;
		if (file_url != null && file_url.length() > 0) {// json中含有新版本下载信息
			hasNewVersion = true;
		}

		if (hasNewVersion) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setIcon(R.drawable.dialog_icon);
			dialog.setTitle(PubFunction.getResourcesString(mContext, R.string.new_version));
			dialog.setMessage("检测到"+pub_date+"发布的最新版本"+cur_ver+"\n更新内容：\n"+detail+"\n立即下载并更新?");
			dialog.setPositiveButton(PubFunction.getResourcesString(mContext, R.string.update_now), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadFile(file_url.toString());
					dialog.cancel();
				}
			});

			dialog.setNegativeButton(PubFunction.getResourcesString(mContext, R.string.update_after), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			dialog.create();
			dialog.show();

		} else if (!mRunInbackground && errMsg != null) {
			PubFunction.ShowToast(mContext, errMsg.toString());
		}

	}

	private void downloadFile(final String url) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.v(TAG, "请装SD卡后更新版本");
			Toast.makeText(mContext, "请装SD卡后更新版本", Toast.LENGTH_LONG).show();
		} else {
			// Builds the path from the configured download directory plus the application name.
			localfile = FileUtils.getSDFilePath(DataController.getInstance()
					.getDownloadPath() + FileUtils.getMyApplicationName(ctx));
			// If an old file exists and cannot be deleted, the existing file is opened for install
			// instead of downloading again.
			if (FileUtils.isFileExist(localfile) && !new File(localfile).delete()) {
					Log.v(TAG, "删除文件没有成功,已存在文件");
					installApk(url);
			} else {
				// Failure to open the stream is only logged; the download is started regardless.
				try {
					FileUtils.creatSDDir(DataController.getInstance().getDownloadPath());
					output = new FileOutputStream(localfile);
				} catch (Exception ex) {
					Log.v(TAG, "创建output失败");
				}
				startDownload(url);
			}

		}

	}
	
	private void startDownload(String url){
		//启动更新模块
		DownloadModule downloadMdl = new DownloadModule(mContext);
		downloadMdl.setSoftName(PubFunction.getResourcesString(mContext, R.string.app_name));
		downloadMdl.setDownloadDirPath(localfile);
		downloadMdl.setDownloadFileName(PubFunction.getResourcesString(mContext,R.string.app_name));
		downloadMdl.setIntentClassName(null);
		downloadMdl.setSoftUrl(url);
		downloadMdl.setDownloadIco(R.drawable.ic_launcher);
		downloadMdl.setSoftUid(10008);
		downloadMdl.Start();
	}

	/**
	 * Shows a progress dialog and a Handler that drives it: what -1 reports failure, 0 sets the
	 * total size from arg1, 1 sets progress from arg1, and 2 closes the dialog and installs.
	 */
	private void createMyDialog() {

		LayoutInflater factory = LayoutInflater.from(mContext);
		final View dialogView = factory.inflate(R.layout.mydownload, null);
		final ProgressBar pb = (ProgressBar) dialogView.findViewById(R.id.down_pb1);
		final TextView tv = (TextView) dialogView.findViewById(R.id.tv1);
		dlg = new AlertDialog.Builder(mContext).setTitle("下载").setView(dialogView)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								try {
									if (output != null) {
										output.flush();
										output.close();
									}
								} catch (IOException e) {
									Log.v(TAG, "out is close");
								}
							}
						}).create();
		dlg.show();

		// The Handler binds to the looper of the thread calling createMyDialog.
		handler = new Handler() { // 接受消息，并修改更新进度
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted())
					switch (msg.what) {
					case -1:
						PubFunction.ShowToast(mContext, "文件下载失败");
						if (dlg != null && dlg.isShowing()) {
							dlg.cancel();
						}
						break;
					case 0:
						// A case 0 message must arrive before any case 1 message, because the
						// fileSize set here is the divisor there.
						fileSize = msg.arg1;
						pb.setMax(fileSize);
						break;
					case 1:
						int downLoadFileSize = msg.arg1;
						pb.setProgress(downLoadFileSize);
						// Integer percentage, e.g. 512 of 2048 gives 51200 / 2048 = 25.
						int result = downLoadFileSize * 100 / fileSize;
						tv.setText(String.valueOf(result) + "%");
						break;
					case 2:
						Toast.makeText(mContext, "文件下载完成", Toast.LENGTH_LONG)
								.show();
						if (dlg != null && dlg.isShowing()) {
							dlg.cancel();
						}
						installApk((String) msg.obj);
						break;
					}
				super.handleMessage(msg);
			}
		};
	}

	private int getVerInfo() {
		int get_new_version_error = R.string.get_new_version_error;
		// ctx must be an Activity; the screen size in pixels is sent to the server.
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
		JSONObject json = null;
		try {
			json = UpGrade.doUpGradeCheck(ctx, String.valueOf(dm.widthPixels),
					String.valueOf(dm.heightPixels));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A null reply (non-2xx status or bad JSON) leaves every field at its default.
		if (json != null) {
			try {
				// A missing key throws and is caught, but fields read before it keep their new
				// values, e.g. without "detail" the first four are still set.
				if (json.getInt("code") == 200) { 
					cur_ver = json.getString("cur_ver");
					file_size = json.getString("file_size");
					pub_date = json.getString("pub_date");
					file_url = json.getString("file_url");
					detail = json.getString("detail");
				} else {
					errMsg = json.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	private void installApk(String url) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String filePath = localfile;
		installIntent.setDataAndType(
				Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		mContext.startActivity(installIntent);
	}
	
	private SharedPreferences getConfig(){
		return ctx.getSharedPreferences(CHECKED_UPDATE_VERSION, Context.MODE_PRIVATE);
	}
	
	private void setCheckedVersion(String version){
		// Empty versions are never stored.
		if (!TextUtils.isEmpty(version)) {
			SharedPreferences sp = getConfig();
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(version, true);
			editor.commit();
		}
	}
	
	/**
	 * Returns true for a null or empty version; otherwise true only if setCheckedVersion stored
	 * that version.
	 */
	public boolean getVersionIsChecked(String version){
		if (TextUtils.isEmpty(version)) {
			return true;
		}
		return getConfig().getBoolean(version, false);
	}
}
