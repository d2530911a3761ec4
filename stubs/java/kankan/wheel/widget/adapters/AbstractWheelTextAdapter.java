/*
 * Small replacement for the android-wheel library (kankan.wheel.widget), which no registry serves:
 * the text items a WheelView shows, and their colour.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
	protected final Context context;
	private int mTextColor = 0xFF101010;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}
}
