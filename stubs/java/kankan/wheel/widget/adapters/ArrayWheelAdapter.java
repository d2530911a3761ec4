/*
 * Small replacement for the android-wheel library (kankan.wheel.widget), which no registry serves:
 * the items of an array.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		// An index out of range throws here, whereas the library returns null.
		return mItems[index].toString();
	}
}
