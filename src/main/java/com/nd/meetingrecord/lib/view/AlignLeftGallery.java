/*
 * Lays out the adapter's items as a single horizontal row inside a scroll view with its scroll bar
 * hidden. setAdapter registers an observer, and any data change or invalidation rebuilds the whole
 * row through fillItems. Each rebuilt item passes its position to whichever click or long-click
 * listener is set when it is tapped.
 */
package com.nd.meetingrecord.lib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 附件横向列表. Unlike Gallery, which centres its selection, the items start at the left edge and
 * scroll sideways. The items are rebuilt from the adapter whenever its data changes.
 */
public class AlignLeftGallery extends HorizontalScrollView {
	private LinearLayout mLayout;
	private BaseAdapter mAdapter;
	private IOnItemClickListener mOnItemClickListener;
	private IOnItemLongClickListener mOnItemLongClickListener;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	/**
	 * The row container becomes the scroll view's only child, since a HorizontalScrollView holds
	 * just one.
	 */
	public AlignLeftGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mLayout = new LinearLayout(context);
		addView(mLayout);
	}

	public interface IOnItemClickListener {
		void onItemClick(int position);
	}

	public interface IOnItemLongClickListener {
		void onItemLongClick(int position);
	}

	public void setOnItemClickListener(IOnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public void setOnItemLongClickListerner(IOnItemLongClickListener l) {
		mOnItemLongClickListener = l;
	}

	/**
	 * The old adapter's observer is removed first, so a replaced adapter can no longer trigger
	 * rebuilds.
	 */
	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		fillItems();
	}

	/**
	 * Every item is rebuilt with a null convertView, so no view is reused and each data change
	 * inflates the whole row again.
	 */
	private void fillItems() {
		mLayout.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final int position = i;
			View item = mAdapter.getView(i, null, mLayout);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(position);
					}
				}
			});
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mOnItemLongClickListener != null) {
						mOnItemLongClickListener.onItemLongClick(position);
					}
					// Returning true consumes the long press even when no listener is set, so the
					// plain click does not fire as well.
					return true;
				}
			});
			mLayout.addView(item);
		}
	}
}
