/*
 * Browses folders and lets the user tick files, then returns the ticked paths to the caller. It
 * starts at external storage, or at the path of the launching Intent's data Uri when there is one.
 * getData lists the current folder into mData as maps keyed by TITLE, INFO, IMG and COUNT, and
 * resets mCheckeStateList to match index for index. MyAdapter draws those rows. A tap on a folder
 * reloads the list for that folder, and a tap on a file toggles its tick and its entry in paths.
 * The confirm button puts paths into the result Bundle.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExplorerActivity extends BaseActivity{

	private Context mContext;
	
	private ListView lvExplorerList;
	private TextView tvTopTitleName,tvPath;
	private MyAdapter mAdapter;
	/**
	 * One map per entry in the current folder. Only folders get IMG and COUNT, so a missing IMG
	 * marks a file.
	 */
	private List<Map<String, Object>> mData;
	private String mDir;
	
	/**
	 * Ticked file paths with no duplicates. The list is not cleared when the folder changes, so
	 * ticks from several folders add up.
	 */
	private List<String> paths;

    /**
     * Tick state for each row of mData, at the same index; getData rebuilds it for every folder.
     */
    private List<Boolean> mCheckeStateList;
	
	private  static final String TITLE = "title";
    private  static final String INFO = "info";
    private  static final String IMG = "img";
    private  static final String COUNT = "count";
    
    private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			// The row's position comes from the checkbox tag that getView sets each time it binds
			// the row.
			int position = (Integer) holder.checkBox.getTag();
			
			if (mData.get(position).get(IMG) != null)
			{
				if (((Integer)mData.get(position).get(IMG)) == R.drawable.ex_folder)
				{
					// Opening a folder rebuilds the data and sets a new adapter rather than
					// updating the old one.
					mDir = (String) mData.get(position).get(INFO);
					mData = getData();
					mAdapter = new MyAdapter(mContext);
					lvExplorerList.setAdapter(mAdapter);
				}
			}
			else
			{
				holder.checkBox.setChecked( !holder.checkBox.isChecked());
                // The tick state is stored by position because recycled row views lose their own
                // checkbox state.
                mCheckeStateList.set(position, holder.checkBox.isChecked());
                String info = (String) mData.get(position).get(INFO);
                if(holder.checkBox.isChecked())
                {
                    if(!paths.contains(info))
                    {
                        paths.add(info);
                    }
                }
                else
                {
                    paths.remove(info);
                }
			}

		}
	};

    private View.OnClickListener clickListener = new View.OnClickListener(){
        public void onClick(View v) {
            int viewId = v.getId();
            if(viewId == R.id.btnTopBack){
                finish();
            }
            else if(viewId == R.id.btnPathBack){
                // tvPath's tag holds the parent folder, or the storage root itself when already at
                // the root, so at the root this reloads the same folder.
                mDir= (String) tvPath.getTag();
                mData= getData();
                mAdapter= new MyAdapter(mContext);
                lvExplorerList.setAdapter(mAdapter);
            }
            else if(viewId == R.id.btnTopRight){

                finishWithResult(paths);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	mContext = this;
    	
    	setContentView(R.layout.explorer_list);

        iniTopView();
        iniView();
        
        paths = new ArrayList<String>();
        
        mDir = Environment.getExternalStorageDirectory().getPath();
        
        //获取到Intent
        Intent intent = getIntent();
        
        Uri uri = intent.getData();
        
        if (uri != null)
        {
            mDir = uri.getPath();
        }
        
        mData = getData();
        
        mAdapter= new MyAdapter(this);
        
        lvExplorerList.setAdapter(mAdapter);
    }

    /**
     * Left empty; this activity does its setup in onCreate.
     */
    @Override
    protected void init() {}

    private void iniTopView(){
        tvTopTitleName = (TextView)findViewById(R.id.tvTopTitleName);
        tvTopTitleName.setText(R.string.file);
        findViewById(R.id.btnTopBack).setOnClickListener(clickListener);

        findViewById(R.id.btnTopRight).setOnClickListener(clickListener);
        findViewById(R.id.btnTopRight).setBackgroundResource(R.drawable.btn_sure);
    }

    private void iniView(){

        tvPath = (TextView)findViewById(R.id.tvPath);
        tvPath.setText(Environment.getExternalStorageDirectory().getPath());
        tvPath.setTag(Environment.getExternalStorageDirectory().getPath());
        findViewById(R.id.btnPathBack).setOnClickListener(clickListener);

        lvExplorerList = (ListView)findViewById(R.id.lvExplorerList);
    }
    
    private List<Map<String, Object>> getData()
    {
        List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
        
        File f = new File(mDir);
        
        File[] files = f.listFiles();
        
        // Outside the storage root the tag is set to the parent for the back button. At the root
        // the tag is set to the root itself, so going back cannot climb above it.
        if (!mDir.equals(Environment.getExternalStorageDirectory().getPath()))
        {
         	tvPath.setText(f.getPath());
         	tvPath.setTag(f.getParent());
        }
        else
        {
	        tvPath.setText(mDir);
	    	tvPath.setTag(mDir);
        }
        // listFiles returns null for a path it cannot list, and then the result is an empty list.
        if(files!=null)
        {
        	for(int i=0;i<files.length;i++)
	        {
	            Map<String, Object> map=new HashMap<String, Object>();
	            map.put(TITLE, files[i].getName());
	            map.put(INFO, files[i].getPath());
	            if(files[i].isDirectory())
	            {
	                map.put(IMG, R.drawable.ex_folder);
	                // COUNT is the number of direct children, or 0 when the folder cannot be
	                // listed.
	                File[] ff = files[i].listFiles();
	                if (ff != null)
	                {
	                    map.put(COUNT, ff.length);
	                }
	                else
	                {
	                	 map.put(COUNT, 0);
	                }
	            }
	            list.add(map);
	        }
        }

        if(null != list){
            if(null == mCheckeStateList){
                mCheckeStateList = new ArrayList<Boolean>();
            }
            // The tick states are rebuilt to the size of the new list, all unticked, so positions
            // stay aligned with mData.
            mCheckeStateList.clear();
            final int count = list.size();
            for (int i = 0; i < count; ++i){
                mCheckeStateList.add(false);
            }
        }
        return list;
    }

    private void finishWithResult(List<String> paths){
        Bundle conData= new Bundle();
        conData.putString("results", "Thanks Thanks");
        // Paths are stored under the keys "0" to count-1. Two ticked files give count 2 and keys
        // "0" and "1".
        conData.putInt("count", paths.size());
        for(int i=0;i<paths.size();i++){
            conData.putString(String.valueOf(i),paths.get(i));
        }
        Intent intent= new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Holds a row's views so a recycled row is bound without calling findViewById again.
     */
    public final class ViewHolder
    {
	    public ImageView img;

	    public TextView title;
	    
	    public CheckBox checkBox;
    }

	public class MyAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
	    	if (convertView == null)
	    	{
	    		holder=new ViewHolder(); 
	            
		    	convertView = mInflater.inflate(R.layout.explorer_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
			    holder.title = (TextView)convertView.findViewById(R.id.title);
			    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			    
			    convertView.setTag(holder);
                convertView.setOnClickListener(itemClickListener);
	    	}
	    	else
	    	{
                holder = (ViewHolder) convertView.getTag();
	    	}
            // Tag and tick are set on every bind because recycled views still carry another row's
            // values.
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setChecked(mCheckeStateList.get(position));
			if (mData.get(position).get(IMG) != null)
	        {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.img.setVisibility(View.VISIBLE);
	        	holder.img.setBackgroundResource((Integer)mData.get(position).get(IMG));
	        	
	        	// A folder row shows its child count after the name; a folder "Music" with 12
	        	// entries shows "Music(12)". The checkbox is hidden, so only files can be ticked.
	        	holder.title.setText(mData.get(position).get(TITLE) + "(" + (Integer)mData.get(position).get(COUNT) + ")");
	        }
	        else
	        {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.INVISIBLE);
	        	holder.title.setText((String)mData.get(position).get(TITLE));
	        }
			return convertView;
		}
		
	}
}
