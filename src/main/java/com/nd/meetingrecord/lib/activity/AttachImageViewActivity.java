/*
 * Shows the image attachments passed in the launching intent as ViewPager pages, with left and
 * right buttons, a counter such as 2/5, an optional delete button and a three-second slideshow.
 * The shared index field is the current page; the page listener, the arrow buttons, the delete
 * dialog and the slideshow timer all read and move it. Bitmaps are decoded once per item id into a
 * cache. Leaving through finishWithResult returns the removed attachments under "attach_list",
 * stops the slideshow and recycles the cached bitmaps.
 */
package com.nd.meetingrecord.lib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.adapter.AttachViewPagerAdapter;
import com.nd.meetingrecord.lib.business.MainPro;
import com.nd.meetingrecord.lib.entity.ItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * 
 * 会议记录附件图片查看
 * 
 */
public class AttachImageViewActivity extends BaseActivity {
	private TextView		tvCount;

	private ViewPager		attachViewPager;

	private ImageButton		ibtnPlay;

	/**
	 * Flipped by playImage on each tap of the play button and tells it whether the next tap starts
	 * or stops the timer.
	 */
	private boolean			isPlaying	= false;

	private List<ImageView>	viewList;
	private ImageView		imageView;
	private Timer			switchImage;

	/**
	 * Zero-based position of the shown page. onPageSelected keeps it in step with the pager, and
	 * the arrow buttons and the slideshow move it directly.
	 */
	private int				index;

	private Handler			mHandler;

	/**
	 * Read from the "isEdit" extra, which must be present because iniView calls equals on it.
	 * esView hides the delete button, and esEdit also deletes a confirmed item through MainPro.
	 */
	private BaseEditActivity.EditState		mState;

	// images: key=item_id value=Bitmap
	private WeakHashMap<String, Bitmap>		imageCache;

	
	/**
	 * Attachments from the "attach_list" extra. Deletions remove items in place, so list.size() is
	 * always the current page count.
	 */
	private ArrayList<ItemInfo>	list;
	
	/** 将需要被删除的附件加入到此表中 */ 
	private ArrayList<ItemInfo> deleteList;
	
	private AttachViewPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate sets ctx and calls init, which is empty here, so all setup follows
		// super and ctx is ready for the adapter and image views.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.attach_image_view);
		
		list = (ArrayList<ItemInfo>) getIntent().getSerializableExtra(
				"attach_list");

		mState = (BaseEditActivity.EditState) getIntent().getSerializableExtra(
				"isEdit");
		
		// The "tag_id" extra picks the first page shown and defaults to 0.
		index = getIntent().getIntExtra("tag_id", 0);
		viewList = new ArrayList<ImageView>();
		deleteList = new ArrayList<ItemInfo>();
		imageCache = new WeakHashMap<String, Bitmap>();
		mAdapter = new AttachViewPagerAdapter(ctx);

		// 初始化界面
		iniTopView();
		iniView();
		  
		initData();

	}
	
	/**
	 * 初始化标题栏
	 */
	private void iniTopView() {
		tvCount = (TextView) findViewById(R.id.tvCount);

		TextView title = (TextView) findViewById(R.id.tvTopTitleName);
		title.setText(R.string.image_view);

		findViewById(R.id.btnTopBack).setOnClickListener(clickListener);
	}


	/**
	 * 初始化界面
	 */
	private void iniView() {
 
		if (mState.equals(BaseEditActivity.EditState.esView)) {
			findViewById(R.id.ibtnDelete).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.ibtnDelete).setVisibility(View.VISIBLE);
			findViewById(R.id.ibtnDelete).setOnClickListener(clickListener);
		}

		tvCount = (TextView) findViewById(R.id.tvCount);

		findViewById(R.id.ibtnLeft).setOnClickListener(clickListener);
		ibtnPlay = (ImageButton) findViewById(R.id.ibtnPlay);
		ibtnPlay.setOnClickListener(clickListener);
		findViewById(R.id.ibtnRight).setOnClickListener(clickListener);

		mHandler = new Handler();

		
		attachViewPager = (ViewPager) findViewById(R.id.viewPager);
	 
		// 定义ViewPager页面选择
		attachViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override   
			public void onPageSelected(int position) {
				// The counter is one-based, so position 0 of 3 items reads 1/3.
				index = position;
				tvCount.setText(new StringBuilder().append(index + 1)
						.append("/").append(list.size()).toString());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	protected void init() {

	}
	
	/**
	 * 初期化数据
	 */
	private void initData() {
		// Each attachment is decoded up front and wrapped in its own ImageView, so the adapter's
		// pages keep the same order as list.
		for (ItemInfo info : list) {

			imageView = new ImageView(ctx);
			
			imageView.setImageBitmap(loadBitmap(info));

			viewList.add(imageView);
		}

		tvCount.setText(new StringBuilder().append(index + 1).append("/")
				.append(list.size()).toString());

		 
		mAdapter.setData(viewList);
		attachViewPager.setAdapter(mAdapter);

		// 定义ViewPager显示当前项
		attachViewPager.setCurrentItem(index);

	}

	 
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnTopBack) {
				finishWithResult();
			} else if (id == R.id.ibtnDelete) {
					deleteConfirm();
			} else if (id == R.id.ibtnLeft) {
				// Clamps at the first page: a tap on page 0 leaves index at 0 and selects that
				// page again.
				index--;
				if (index < 0) {
					index = 0;
				}
				attachViewPager.setCurrentItem(index);

			} else if (id == R.id.ibtnRight) {
				index++;
				// Clamps at the last page; with 4 items, index stops at 3.
				if (index > list.size() - 1) {
					index = list.size() - 1;
				}
				attachViewPager.setCurrentItem(index);
			} else if (id == R.id.ibtnPlay) {
				playImage();

			}

		}

	};

	/**
	 * 删除确认
	 */
	private void deleteConfirm() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.confirm_del);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
									
						// The item is added to the result before it is removed, so the caller
						// learns of deletions in both modes; only esEdit also deletes it through
						// MainPro at once.
						deleteList.add(list.get(index));
										
						if (mState.equals(BaseEditActivity.EditState.esEdit)) {
							MainPro.getInstance().deleteItem(list.get(index));
						}

						list.remove(index); 
						
						// When the last attachment is removed, the screen finishes and returns the
						// deleteList gathered so far.
						if (list.size() == 0){
							finishWithResult();
						} 
						
						// The adapter's page at the same position is dropped so the pager stays
						// aligned with list.
						mAdapter.removeItem(index); 
						mAdapter.notifyDataSetChanged();
						
						tvCount.setText(new StringBuilder()
								.append(index + 1).append("/").append(list.size())
								.toString());
					}
				});

		dlg.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dlg.show();
	}

	 
	/**
	 * 释放所有图片
	 */
	private void releaseBitmap() {
		if (imageCache != null) {
			for (Bitmap bm : imageCache.values()) {
				if (bm != null) {
					bm.recycle();
				}
			}
		}
	}
 
	private void playImage() {
		// The icon shows the action of the next tap: stopping switches it to the play image, and
		// starting switches it to the pause image.
		ibtnPlay.setImageResource(isPlaying ? R.drawable.image_play
				: R.drawable.image_pause);
		if (isPlaying) {
			switchImage.cancel();
			isPlaying = false;
		} else {
			isPlaying = true;
			switchImage = new Timer();

			// The task runs at once and then every 3000 ms on the timer thread. It posts to
			// mHandler so the pager is only moved on the main thread.
			switchImage.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Shows index, then advances it and wraps to 0 past the end. With 3
							// items starting at 0, the pages go 0, 1, 2, 0, and the first tick
							// shows the current page.
							attachViewPager.setCurrentItem(index);
							index++;

							if (index == list.size()) {
								index = 0;
							}

						}
					});
				}
			}, 0, 3000);
		}
	}

	/**
	 * 回传删除信息并结束
	 */
	private void finishWithResult() {
		
		Bundle conData = new Bundle();
		// deleteList goes back under the same "attach_list" key that the intent used for input.
		conData.putSerializable("attach_list", deleteList);
		Intent intent = new Intent();
		intent.putExtras(conData);
		//回传删除信息
		setResult(RESULT_OK, intent);
		// The slideshow is stopped and the views are detached from their bitmaps before
		// releaseBitmap recycles them, so no page draws a recycled bitmap.
		stopSlideshow();
		for (ImageView view : viewList) {
			view.setImageBitmap(null);
		}
		
		releaseBitmap(); 
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the slideshow also on exits that do not pass through finishWithResult.
		stopSlideshow();
		super.onDestroy();
	}

	/** Cancels the slideshow timer and drops the page changes it has already posted. */
	private void stopSlideshow() {
		// switchImage stays null until the slideshow is first started.
		if (switchImage != null) {
			switchImage.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	private Bitmap loadBitmap(ItemInfo info) {
		String filePath = info.file_path;

		// The cache is keyed by item_id; a miss decodes the file at file_path.
		Bitmap image = imageCache.get(info.item_id);

		if (image == null) {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			byte[] inTempStorage = new byte[16 * 1024];
			opt.inTempStorage = inTempStorage;
			opt.inDither = false;
			// RGB_565 stores 2 bytes per pixel instead of 4, halving the memory each photo takes.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;

			// 系统闲置的时候，会对它进行回收
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			File file = new File(filePath);

			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// If the file cannot be opened or decoding throws, image stays null and the page shows
			// an empty ImageView.
			if (fs != null) {
				try {
					image = BitmapFactory
							.decodeFileDescriptor(fs.getFD(), null, opt);
				} catch (Exception e) {
				} finally {
					if (fs != null) {
						try {
							fs.close();
						} catch (Exception e) {
						}
					}
				}
			}
			imageCache.put(info.item_id, image);

		}
		return image;

	}

}
