/*
 * A TextView that, when tapped, shows a supplied view in a popup below itself.
 * setResIdAndViewCreatedListener stores the view and listener before it creates
 * UMSpinnerDropDownItems. The popup's constructor measures that view, sets it as content and then
 * reports it to the listener. With the two layout constructors no popup exists until that call or
 * setPopupWindow, and until then a tap does nothing.
 */
package com.nd.rj.common.oap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * @description 下拉按钮 
 */
public class SpinnerButton extends TextView  {
	private Context mContext;
	private UMSpinnerDropDownItems mPopupWindow;
	private View mResId;
	private ViewCreatedListener mViewCreatedListener;

	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButton(context);
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton(context);
	}

	public SpinnerButton(Context context, View view, ViewCreatedListener mViewCreatedListener) {
		super(context);
		initButton(context);
		setResIdAndViewCreatedListener(view, mViewCreatedListener);
	}

	private void initButton(Context context) {
		mContext = context;
		setOnClickListener(new UMSpinnerButtonOnClickListener());
	}

	
	public UMSpinnerDropDownItems getPopupWindow() {
		return mPopupWindow;
	}

	public void setPopupWindow(UMSpinnerDropDownItems mPopupWindow) {
		this.mPopupWindow = mPopupWindow;
	}

	public View getResId() {
		return mResId;
	}
	
	/**
	 * Requires a popup to have been created or set first.
	 */
	public void dismiss() {
		mPopupWindow.dismiss();
	}

	class UMSpinnerButtonOnClickListener implements OnClickListener  {

		@Override
		public void onClick(View v) {
			if(mPopupWindow != null && !mPopupWindow.isShowing())  {
				// Places the popup so its right edge sits 30px past the button's right edge and
				// 15px below it; a 200px button and a 120px popup give an x offset of 110.
				int lx = SpinnerButton.this.getWidth()-mPopupWindow.getmViewWidth() + 30;
				mPopupWindow.showAsDropDown(SpinnerButton.this, lx, 15);
			}
		}
		
	}
	public void setResIdAndViewCreatedListener(View view, ViewCreatedListener mViewCreatedListener)  {
		this.mViewCreatedListener = mViewCreatedListener;
		mResId = view;
		mPopupWindow = new UMSpinnerDropDownItems(mContext);
	}
	
	public class UMSpinnerDropDownItems extends PopupWindow  {
		private int mViewWidth;
		private int mViewHeight;

		public UMSpinnerDropDownItems(Context context) {
			super(context);
			loadViews();
		}

		/**
		 * Converts dp to pixels with rounding: 100dp at density 1.5 gives 150.
		 */
		public void setWidthInDp(int width) {
			final float scale = mContext.getResources().getDisplayMetrics().density;
			setWidth((int) (width * scale + 0.5f));
		}
		
		private void loadViews() {
			View v = mResId;
			onMeasured(v);
			setWidth(LayoutParams.WRAP_CONTENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			setContentView(v);
			setFocusable(true);
			if(mViewCreatedListener != null)  {
				mViewCreatedListener.onViewCreated(v);
			}
		}
		
		private void onMeasured(View v) {
			// UNSPECIFIED specs yield the view's natural size, which the click handler needs to
			// place the popup before it has ever been shown.
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h= MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			v.measure(w, h);
			mViewWidth = v.getMeasuredWidth();
			mViewHeight = v.getMeasuredHeight();
		}

		public int getmViewWidth() {
			return mViewWidth;
		}

		public void setmViewWidth(int mViewWidth) {
			this.mViewWidth = mViewWidth;
		}

		public int getmViewHeight() {
			return mViewHeight;
		}

		public void setmViewHeight(int mViewHeight) {
			this.mViewHeight = mViewHeight;
		}
	}
	
	public interface ViewCreatedListener{
		public void onViewCreated(View v);
	}
}
