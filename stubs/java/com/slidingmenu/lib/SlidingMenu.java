/*
 * Small replacement for the SlidingMenu library (com.slidingmenu.lib), which no registry serves:
 * a menu view behind, the content view above it; showing the menu slides the content to the
 * right. Only the members the project calls.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private static final float BEHIND_SHARE = 0.8f;
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private boolean mBehindShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mAbove.setBackgroundColor(Color.WHITE);
		mAbove.setClickable(true);
		addView(mBehind);
		addView(mAbove);
	}

	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v);
	}

	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v);
	}

	public boolean isBehindShowing() {
		return mBehindShowing;
	}

	public void showBehind() {
		mBehindShowing = true;
		requestLayout();
	}

	public void showAbove() {
		mBehindShowing = false;
		requestLayout();
	}

	public void toggle() {
		if (mBehindShowing) {
			showAbove();
		} else {
			showBehind();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mBehind.setVisibility(mBehindShowing ? VISIBLE : INVISIBLE);
		// The content moves at once, while the library's toggle() animates the slide.
		mAbove.setTranslationX(mBehindShowing ? (right - left) * BEHIND_SHARE : 0);
	}
}
