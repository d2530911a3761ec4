/*
 * Lists audio or video files from MediaStore so the user can check some and return their paths.
 * The "attach_list" extra picks the media type. onCreate wires the views, creates paths, builds
 * mData through getData, and only then attaches the adapter, because the adapter reads mData
 * directly. mData and mCheckeStateList are index-aligned with list positions. Row clicks keep the
 * check states and paths in step, and confirm packs paths into the result bundle.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.PubFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAttachActivity extends BaseActivity {
	private ListView lvExplorerList;
	/**
	 * One map per row: TITLE is the file name, INFO the full path; IMG and COUNT are set only for
	 * directories.
	 */
	private List<Map<String, Object>> mData;
	private MyAdapter mAdapter;
	/**
	 * One flag per mData row, reset to all false by getData.
	 */
	private List<Boolean> mCheckeStateList;
	/**
	 * Checked paths in click order, kept free of duplicates by itemClickListener.
	 */
	private List<String> paths;
	private TextView tvTopTitleName;
	
	private static final String TITLE = "title";
	private static final String INFO = "info";
	private static final String IMG = "img";
	private static final String COUNT = "count";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer_list);
		iniTopView();
		iniView();
		paths = new ArrayList<String>();
		mData = getData();
		mAdapter = new MyAdapter(this);
		lvExplorerList.setAdapter(mAdapter);
	}

	@Override
	protected void init() {
		
	}
	
	private void iniTopView() {
		tvTopTitleName = (TextView) findViewById(R.id.tvTopTitleName);
		tvTopTitleName.setText(R.string.file);

		findViewById(R.id.btnTopBack).setOnClickListener(clickListener);
		findViewById(R.id.btnTopRight).setOnClickListener(clickListener);
		findViewById(R.id.btnTopRight).setBackgroundResource(R.drawable.btn_sure);
	}

	private void iniView() {
		findViewById(R.id.btnPathBack).setOnClickListener(clickListener);
		findViewById(R.id.llPath).setVisibility(View.GONE);
		lvExplorerList = (ListView) findViewById(R.id.lvExplorerList);
	}
	
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		String attachType = getIntent().getStringExtra("attach_list");
		Cursor c;
		ContentResolver cr = getContentResolver();
		if (attachType.equals("audio/*")) {
			c =  cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
		} else {
			c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.VideoColumns.TITLE);
		}
		
		// Moving to the first row before the loop lets row 0 be read, and the loop then walks
		// every row once, collecting the DATA column.
		c.moveToFirst();
		int size = c.getCount();
		String[] absolutionPath = new String[size];
		for (int i = 0; i < size; i++) {
			absolutionPath[i] = PubFunction.getCursorStringByName(c, MediaStore.Audio.AudioColumns.DATA);
			c.moveToNext();
		}
		c.close();
		
		File[] files = new File[size];
		for (int i = 0; i < size; i ++) {
			File file = new File(absolutionPath[i]);
			files[i] = file;
		}
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(TITLE, files[i].getName());
				map.put(INFO, files[i].getPath());
				// Directory rows get the folder icon and a child count, which is 0 when listFiles
				// returns null.
				if (files[i].isDirectory()) {
					map.put(IMG, R.drawable.ex_folder);
					File[] f = files[i].listFiles();
					if (f != null) {
						map.put(COUNT, f.length);
					} else {
						map.put(COUNT, 0);
					}
				}
				list.add(map);
			}
		}

		// One false per row, so positions line up with mData.
		if (list != null) {
			if (mCheckeStateList == null) {
				mCheckeStateList = new ArrayList<Boolean>();
			}
			mCheckeStateList.clear();
			int size1 = list.size();
			for (int i = 0; i < size1; i++) {
				mCheckeStateList.add(false);
			}
			return list;
		} else {
			return list;
		}
	}
	

	private void finishWithResult(List<String> paths) {
		// Bundle layout: "count" n, then keys "0".."n-1" holding paths, plus a fixed "results"
		// string. Example: two selections give count 2 and keys "0" and "1".
		Bundle conData = new Bundle();
		conData.putString("results", "Thanks Thanks");
		conData.putInt("count", paths.size());
		for (int i = 0; i < paths.size(); i++) {
			conData.putString(i + "", paths.get(i));
		}
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The row position comes from the checkbox tag set in getView; toggles the box, then mirrors
	 * it into mCheckeStateList and paths.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			int position = (Integer) holder.checkBox.getTag();
			holder.checkBox.setChecked(!holder.checkBox.isChecked());
			mCheckeStateList.set(position, holder.checkBox.isChecked());

			String info = (String) mData.get(position).get(INFO);
			if (holder.checkBox.isChecked()) {
				if (!paths.contains(info)) {
					paths.add(info);
				}
			} else {
				// Removing a path that is not present leaves the list unchanged.
				paths.remove(info);
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewID = v.getId();
			if (viewID == R.id.btnTopBack) {
				finish();
			} else if (viewID == R.id.btnTopRight) {
				finishWithResult(paths);
			} 
		}
	};

	/**
	 * Reads the outer activity's mData and mCheckeStateList directly, so both must exist before
	 * setAdapter.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// 判断convertView的状态来提高绘制view速度，提高效率
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.explorer_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
				convertView.setOnClickListener(itemClickListener);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Retagged on every bind because recycled rows move between positions; the check state
			// is restored from the list so stale checks don't carry over.
			holder.checkBox.setTag(position);
			holder.checkBox.setChecked(mCheckeStateList.get(position));
			// The icon is always hidden, so IMG is never displayed.
			holder.img.setVisibility(View.INVISIBLE);
			holder.title.setText((String) mData.get(position).get(TITLE));
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public CheckBox checkBox;
	}

}
