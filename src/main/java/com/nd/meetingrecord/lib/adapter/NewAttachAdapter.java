package com.nd.meetingrecord.lib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.PubFunction;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.ItemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 附件缩略图列表 for AlignLeftGallery. An image attachment on the device shows a scaled-down
 * bitmap, any other attachment the icon of its type.
 */
public class NewAttachAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ItemInfo> mData = new ArrayList<ItemInfo>();
	// 缩略图缓存 key=item_id
	private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	public NewAttachAdapter(Context context) {
		mContext = context;
	}

	public void addItem(ItemInfo item) {
		mData.add(item);
	}

	public void clearItem() {
		mData.clear();
	}

	public ArrayList<ItemInfo> getData() {
		// Returns the live list. Changes made through it affect the adapter directly.
		return mData;
	}

	/**
	 * Fills list with the image attachments on the device and returns the index of itemId in it.
	 */
	public int getImageData(String itemId, ArrayList<ItemInfo> list) {
		// Returns 0 when itemId is not an image on the device, the same as when it is the first
		// image.
		int index = 0;
		for (ItemInfo item : mData) {
			if (isImage(item) && new File(item.file_path).exists()) {
				if (item.item_id.equals(itemId)) {
					index = list.size();
				}
				list.add(item);
			}
		}
		return index;
	}

	public void removeItem(int position, boolean refresh) {
		// The cached bitmap is removed from the map without being recycled.
		mBitmaps.remove(mData.remove(position).item_id);
		if (refresh) {
			notifyDataSetChanged();
		}
	}

	public void recycleBitmap() {
		// Call only when no view still shows these bitmaps. The cache is emptied, so the next bind
		// decodes again.
		for (Bitmap bm : mBitmaps.values()) {
			bm.recycle();
		}
		mBitmaps.clear();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.new_attach_item, parent, false);
		}
		ItemInfo item = mData.get(position);
		ImageView ivThumb = (ImageView) convertView.findViewById(R.id.ivThumb);
		Bitmap bm = isImage(item) ? getThumb(item) : null;
		if (bm != null) {
			ivThumb.setImageBitmap(bm);
		} else {
			ivThumb.setImageResource(PubFunction.GetAttachIcon(item.item_ext));
		}
		// 附件正在下载时显示下载标记
		convertView.findViewById(R.id.ivState).setVisibility(
				DataController.getInstance().isAttachDownloading(item.item_id) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	// Same test as the tap handler in BaseEditActivity: Android's MIME map, then the app's table.
	private boolean isImage(ItemInfo item) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.item_ext);
		if (TextUtils.isEmpty(type)) {
			type = PubFunction.GetAttachType(item.item_ext);
		}
		// PubFunction.GetAttachType must not return null for extensions Android does not know.
		return type.contains("image/");
	}

	// Decodes the file sampled down to about the item width; null while the file is not on the device.
	private Bitmap getThumb(ItemInfo item) {
		Bitmap bm = mBitmaps.get(item.item_id);
		if (bm == null && new File(item.file_path).exists()) {
			int width = mContext.getResources().getDimensionPixelSize(R.dimen.attach_item_width);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.file_path, opt);
			// Samples by the shorter side. For 3000x2000 and a width of 200, 2000/200 gives 10,
			// which the decoder rounds down to 8. Images smaller than the width, and failed bounds
			// decodes, give 1.
			opt.inSampleSize = Math.max(1, Math.min(opt.outWidth, opt.outHeight) / width);
			opt.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(item.file_path, opt);
			// A failed decode is not cached, so it is tried again on the next bind.
			if (bm != null) {
				mBitmaps.put(item.item_id, bm);
			}
		}
		return bm;
	}
}
