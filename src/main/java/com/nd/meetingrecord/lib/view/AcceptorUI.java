/*
 * Lays out a list of item views in right-aligned rows inside a TableLayout, wrapping to a new row
 * when the running width of the items reaches the available width. setAcceptor clears earlier
 * rows, measures each item's name text, places the item, and grows the scroll area by one row
 * height for each extra row.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;

import java.util.ArrayList;

public class AcceptorUI extends ScrollView{

	private Context ctx;
	private ScrollView sv;
	private int mWidth;
	private int mHeight;
	private TableLayout acceptorName;
	/**
	 * Rows built by the last setAcceptor call, kept so their children can be detached before the
	 * next layout.
	 */
	private ArrayList<LinearLayout> accLinerList = new ArrayList<LinearLayout>();
	public AcceptorUI(Context context) {
		this(context, null);
	}
	public AcceptorUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		View view = LayoutInflater.from(context).inflate(R.layout.acceptor_ui, this, true);
		sv = (ScrollView) view.findViewById(R.id.accptorScroll);
		acceptorName = (TableLayout) view.findViewById(R.id.acceptorName);
	}
	public void setAcceptor(ArrayList<View> itemViewList,int w,int h){
		// Sizes scale from a 320x480 baseline: w=480 gives mWidth 480-90=390; h=800 gives a row
		// height of 83.
		mWidth = w - 60*w/320;
		mHeight = 50*h/480;
		acceptorName.removeAllViews();
		// Items are detached from old rows so the same views can be added again, since a view can
		// have only one parent.
		for (LinearLayout ll : accLinerList) {
			ll.removeAllViews();
		}
		accLinerList.clear();
		// An empty list collapses and hides the scroll area.
		if (itemViewList.isEmpty()) {
			sv.getLayoutParams().height = 0;
			sv.setVisibility(View.GONE);
		} else {
			acceptorName.getLayoutParams().height = mHeight;
			sv.setVisibility(View.VISIBLE);			
			sv.getLayoutParams().height = mHeight;
			int tvsize = 0;
			float width_view = 0;
			int i = 0;
			
			LinearLayout ln_tmp = new LinearLayout(ctx);
			ln_tmp.setGravity(Gravity.RIGHT);
			ln_tmp.setTag(Integer.valueOf(i));
			acceptorName.addView(ln_tmp);
			accLinerList.add(ln_tmp);
			for (View view : itemViewList) {
				TextView tv = (TextView) view.findViewById(R.id.accept_name);
				Paint p = new Paint();
				p.setTextSize(tv.getTextSize());
				
				float size = p.measureText(tv.getText().toString());
				// Item width is the text width, raised to at least 44*w/320, plus 30*w/320; at
				// w=320 a 20px name takes 44+30=74.
				if (size < 44*w/320) {
					size = 44*w/320;
				}
				tvsize = (int)size + 30*w/320;
				width_view += tvsize;
				// At w=320 (mWidth 260) with 74-wide items, the running widths are 74, 148, 222
				// and then 296, so the fourth item starts a new row, the height becomes 2*mHeight
				// and the running width resets to 74.
				if (width_view >= mWidth) {
					acceptorName.getLayoutParams().height = mHeight + mHeight*accLinerList.size();
					sv.getLayoutParams().height = mHeight + mHeight*accLinerList.size();
					LinearLayout ln_tmp_ = new LinearLayout(ctx);
					ln_tmp_.setGravity(Gravity.RIGHT);					
					ln_tmp_.setTag(Integer.valueOf(i));
					i++;
					ln_tmp_.addView(view);
					accLinerList.add(ln_tmp_);
					acceptorName.addView(ln_tmp_);
					width_view = tvsize;
				}else{
					accLinerList.get(accLinerList.size()-1).addView(view);
				}
			}	
		}
	}
}
