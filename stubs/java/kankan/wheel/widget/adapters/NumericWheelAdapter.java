/*
 * Small replacement for the android-wheel library (kankan.wheel.widget), which no registry serves:
 * the whole numbers from min to max.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int mMin;
	private final int mMax;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		mMin = minValue;
		mMax = maxValue;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Any index gives min + index here, whereas the library returns null outside the item
		// count.
		return String.valueOf(mMin + index);
	}
}
