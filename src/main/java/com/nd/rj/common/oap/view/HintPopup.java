/*
 * Shows a popup just below the anchor view's left edge and dismisses it automatically after 3000
 * ms unless cancelDismiss is called first.
 */
package com.nd.rj.common.oap.view;

import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class HintPopup extends PopupWindow
{
	private Handler mHandler;
	private Runnable mDismissRunnable;

	public HintPopup(View contentView, int width, int height)
	{
		super(contentView, width, height);
		
	}
	
	public void show(View parent)
	{
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
	    // Uses screen coordinates, placing the popup's top-left corner at the anchor's left edge
	    // and bottom edge.
	    Rect anchorRect = new Rect(location[0], location[1], location[0]
	                    + parent.getWidth(), location[1] + parent.getHeight());
	    
		super.showAtLocation(parent, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.bottom);
		
		// 3秒后自动关闭
		mHandler = new Handler();
		mDismissRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				dismiss();
			}
		};
		
		mHandler.postDelayed(mDismissRunnable, 3000);
	}
	
	public void cancelDismiss()
	{
		// Only works after show, because the handler and runnable are created there.
		mHandler.removeCallbacks(mDismissRunnable);
	}
}
