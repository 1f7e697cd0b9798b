/*
 * Full-screen pager for the image paths passed in the "pic_paths" extra. onCreate wraps each path
 * in an ImageItem that remembers its index in that array, and initViews wires the buttons and
 * posts message 2 so the handler binds the adapter. View updates go through handler messages: 1
 * shows a save-failure toast, 2 and 4 bind or refresh the adapter and move to currentPosition, and
 * 3 redraws the counter. In add mode the delete button removes items, and onBeforeFinish returns
 * their original indices, sorted descending, as "DelPositionArray". Otherwise the download button
 * saves the current page's bitmap to the gallery.
 */
package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageCacheHelper;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.weather.cool.R;


import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageViewer extends EFragmentActivity implements OnClickListener{
	/**
	 * Read from the "isAddData" extra; it shows the delete button and hides download (true), or
	 * the reverse (false).
	 */
	private boolean addMode = false;
	/**
	 * Index into the current items list, which shrinks on delete, so it is not the original array
	 * index.
	 */
	private int currentPosition = 0;
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	/**
	 * Every message first checks isFinishing, so no view is touched once finishing has begun.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				CommonUtils.showToast(ImageViewer.this, R.string.save_fail);
				break;
			case 2:
				if (pagerAdapter == null) {
					pagerAdapter = new ImagePagerAdapter();
					viewPager.setAdapter(pagerAdapter);
				} else {
					pagerAdapter.notifyDataSetChanged();
				}
				// The pager already starts at 0, so only a later start page needs a jump, made
				// without animation.
				if (currentPosition > 0) {
					viewPager.setCurrentItem(currentPosition, false);
				}
				break;
			case 3:
				// Shows a 1-based count; currentPosition 2 of 5 items reads "3/5".
				countView.setText(String.valueOf(currentPosition + 1) + "/" + items.size());
				break;
			case 4:
				// Used after a delete; because getItemPosition returns POSITION_NONE,
				// notifyDataSetChanged rebuilds every page, so each page's tag matches its new
				// index.
				if (pagerAdapter == null) {
					pagerAdapter = new ImagePagerAdapter();
					viewPager.setAdapter(pagerAdapter);
				} else {
					pagerAdapter.notifyDataSetChanged();
				}
				viewPager.setCurrentItem(currentPosition);
				break;
			default:
				break;
			}
		}

	};
	private HackyViewPager viewPager;
	private TextView countView;
	private ImageView deleteButton;
	private ImageView downloadButton;
	private boolean hasDeleted;
	/**
	 * Created on the first delete; holds ImageItem.position values, meaning indices into the
	 * original pic_paths.
	 */
	ArrayList<Integer> deletedPositions;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * 查询资源真实路径
	 */
	private String queryFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

		if (cursor == null) {
			throw new IllegalArgumentException("Query on " + uri + " returns null result.");
		}
		try {
			if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts the bitmap into the gallery and, if the new entry resolves to a file path,
	 * broadcasts a media scan for it. An exception while inserting or querying gives the failure
	 * message; a null bitmap gives the download-failure message.
	 */
	private void saveBitmap(Bitmap bitmap) {
		
		String message = "";
		if (bitmap != null) {
			try {
				String filename = queryFilePath(this, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "")));
				// The success message is shown even when no path is found; only the scan broadcast
				// is skipped.
				if (!TextUtils.isEmpty(filename)) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(new File(filename)));
					BroadcastUtils.sendBroadcast(this,intent);
				}
				message = "图片已保存到相册";
			} catch (Exception e) {
				e.printStackTrace();
				message = "保存失败";
			}
		} else {
			message = "下载图片失败";
		}
		CommonUtils.showToast(this, message);
	}
	private void initViews() {
		countView = findViewById(R.id.textView_count);
		deleteButton = findViewById(R.id.imageView_delete);
		downloadButton = findViewById(R.id.imageView_download);
		deleteButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		viewPager = findViewById(R.id.hackyViewPager1);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// The counter is set at once, while the adapter binding waits for message 2 on the looper.
		countView.setText(currentPosition+1+"/"+items.size());
		if (addMode) {
			deleteButton.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
		}
		handler.sendEmptyMessage(2);
	}
	@Override
	public boolean useGestureView() {
		return false;
	}
	/**
	 * A result is set only if something was deleted. Descending order means removing the indices
	 * one by one from a list laid out like pic_paths never shifts an index still to be removed.
	 */
	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
		if (hasDeleted) {
			Collections.sort(deletedPositions, new IntegerDescComparator());
			Intent out = new Intent();
			out.putIntegerArrayListExtra("DelPositionArray", deletedPositions);
			setResult(RESULT_OK, out);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v==deleteButton) {
			Resources resource = getResources();
			ConfirmDialog confirmBox = new ConfirmDialog(ImageViewer.this);
			confirmBox.setTitle(resource.getString(R.string.notice));
			confirmBox.setMessage(resource.getString(R.string.isDel));
			confirmBox.setPositiveButton(resource.getString(R.string.delete), new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs only after the dialog's delete button is confirmed; cancel does
							// nothing.
							hasDeleted = true;
							if (deletedPositions==null) {
								deletedPositions = new ArrayList<Integer>();
							}
							// Records the item's original index rather than currentPosition.
							// Example: after deleting index 1 of three, page 1 is the item that
							// was 2, so 2 is recorded.
							deletedPositions.add(items.get(currentPosition).position);
							items.remove(currentPosition);
							int len = items.size();
							// Removing the last image closes the viewer instead of showing an
							// empty pager.
							if (len==0) {
								closeActivity();
								return;
							}
							// Clamps when the last page was removed: deleting position 2 of 3
							// leaves 2 items, so currentPosition becomes 1.
							if (currentPosition>len-1) {
								currentPosition = len-1;
							}
							handler.sendEmptyMessage(4);
							handler.sendEmptyMessage(3);
						}
					});
			confirmBox.setNegativeButton(resource.getString(R.string.btn_cancel),null);
			confirmBox.show();
		} else if (v==downloadButton) {
			// Pages are tagged with their Integer position in createPage; if none has that tag,
			// the tap does nothing.
			ImagePageView pageView = viewPager.findViewWithTag(currentPosition);
			if (pageView!=null) {
				// The bitmap is saved only after PhotoView reports a completed load; before that,
				// message 1 shows save_fail.
				if (pageView.isLoaded()) {
					saveBitmap(pageView.getBitmap());
				} else {
					handler.sendEmptyMessage(1);
				}
			}
			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_new);
		String[] picPaths = getIntent().getStringArrayExtra("pic_paths");
		// With no paths, or an empty array, the activity closes without building views.
		if (picPaths != null && picPaths.length >= 1) {
			addMode=getIntent().getBooleanExtra("isAddData", false);
			currentPosition=getIntent().getIntExtra("position",0);
			for (int i=0; i<picPaths.length; i++) {
				ImageItem item = new ImageItem();
				item.path = picPaths[i];
				item.position = i;
				items.add(item);
			}
			initViews();
		} else {
			closeActivity();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back goes through closeActivity, as do a page tap and deleting the last image.
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class ImageItem {
		public String path = "";
		/**
		 * Original index in pic_paths; it never changes after a deletion.
		 */
		public int position = 0;
	}
	/**
	 * Stacks a placeholder ImageView at the bottom, then a small centered progress bar, then a
	 * PhotoView on top. The PhotoView stays invisible until the network load completes.
	 */
	class ImagePageView extends RelativeLayout {
		private Context context;
		private PhotoView photoView;
		private ImageView imageView;
		private ProgressBar progressBar;
		private OnClickListener	clickListener;
		private Bitmap	bitmap	= null;
		private boolean loaded = false;

		ImagePageView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			this.context = context;
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(progressBar, progressParams);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			imageView = new ImageView(context);
			addView(imageView, 0, params);
			photoView = new PhotoView(context);
			photoView.setOnPhotoTapListener(tapListener);
			// INVISIBLE rather than GONE keeps it laid out while it loads.
			photoView.setVisibility(View.INVISIBLE);
			addView(photoView, params);
		}

		/**
		 * On success the PhotoView is revealed and the placeholder bitmap is freed. On failure
		 * only the spinner hides, so the placeholder stays and loaded stays false.
		 */
		ETNetImageView.ImageLoadListener loadListener = new ETNetImageView.ImageLoadListener() {
			@Override
			public void onLoadCompleted(ETNetImageView iv) {
				loaded = true;
				photoView.setVisibility(View.VISIBLE);
				// The ImageView is cleared before the recycle so it cannot draw a recycled bitmap.
				imageView.setImageBitmap(null);
				recycleBitmap();
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadFailed(ETNetImageView iv, String url) {
				progressBar.setVisibility(View.GONE);
			}
		};
		/**
		 * Taps on the photo are passed to clickListener with the page as the source; the adapter's
		 * listener closes the activity.
		 */
		PhotoTapHelper.OnViewTapListener tapListener = new PhotoTapHelper.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				if (clickListener != null) {
					clickListener.onClick(ImagePageView.this);
				}
			}
		};

		/**
		 * 先用本地已缓存的图片作为占位显示
		 */
		private void  loadImage(final String path) {
			// Drops any earlier placeholder before a new lookup begins.
			imageView.setImageBitmap(null);
			if (bitmap!=null && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
			// Only http/ftp paths are looked up in the cache, off the UI thread. Sizes are tried
			// from index length - 3 down to 0 (with 5 sizes: 2, 1, 0). The search stops when
			// getThumbPath hands back the URL itself, or at the first path under rootDir. An
			// out-of-memory decode leaves no placeholder.
			new Thread() {
				@Override
				public void run() {
					try {
						if (path.startsWith("http") || path.startsWith("ftp")) {
							ImageCacheHelper cacheHelper = ImageCacheHelper.getInstance(ImageViewer.this);
							String localPath;
							int i = CommonUtils.imageSizes.length - 3;
							for (; i >= 0; i--) {
								localPath = cacheHelper.getThumbPath(path, CommonUtils.imageSizes[i]);
								if(localPath.equals(path)) {
									break;
								}
								if (localPath.startsWith(AppConstants.rootDir)) {
									final Bitmap decoded;
									try {
										decoded = BitmapFactory.decodeFile(localPath);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
										System.gc();
										break;
									}
									// Views and the field are touched only on the UI thread; a page
									// detached meanwhile drops the decoded bitmap.
									ImageViewer.this.handler.post(new Runnable() {
										@Override
										public void run() {
											if (getWindowToken() == null) {
												if (decoded != null) {
													decoded.recycle();
												}
												return;
											}
											recycleBitmap();
											bitmap = decoded;
											imageView.setImageBitmap(bitmap);
										}
									});
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Starts the full load into PhotoView with a blank drawable and, in parallel, the cached
		 * placeholder search.
		 */
		public void setImagePath(String path) {
			progressBar.setVisibility(View.VISIBLE);
			photoView.setImageUrl(path, R.drawable.blank, loadListener);
			loadImage(path);
		}

		public boolean isLoaded() {
			return loaded;
		}

		public Bitmap getBitmap() {
			// Returns PhotoView's bitmap, not the placeholder field.
			return photoView.getImageBitmap();
		}

		public void recycleBitmap() {
			// Safe to call more than once; the field is cleared only when a bitmap was actually
			// recycled.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap	= null;
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			// Frees the placeholder when the pager removes this page.
			recycleBitmap();
			super.onDetachedFromWindow();
		}

		@Override
		public void setOnClickListener(OnClickListener l) {
			// Stored so PhotoView taps can be forwarded; it is also set on the PhotoView and on
			// the layout itself.
			clickListener = l;
			photoView.setOnClickListener(clickListener);
			super.setOnClickListener(l);
		}
	}
	
	class ImagePagerAdapter extends PagerAdapter {
		public View createPage(ViewGroup container, int position) {
			ImagePageView pageView = new ImagePageView(container.getContext());
			pageView.setImagePath(items.get(position).path);
			pageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					closeActivity();
				}
			});
			// This tag is what onClick's findViewWithTag matches.
			pageView.setTag(position);
			container.addView(pageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes every data change rebuild all pages, so deleted items drop out and tags stay
			// in line with indices.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	class PageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentPosition in step with swipes and any setCurrentItem call, then
			// refreshes the counter.
			currentPosition = position;
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Raw comparator that parses each element's toString as an int and orders descending: [1, 4,
	 * 2] sorts to [4, 2, 1]. A value that fails to parse compares as equal.
	 */
	class IntegerDescComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			try {
				int ret = 0;
				int i1 = Integer.valueOf(o1.toString());
				int i2 = Integer.valueOf(o2.toString());
				if (i1>i2) {
					ret = -1;
				} else if(i1<i2) {
					ret = 1;
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

	}
}
