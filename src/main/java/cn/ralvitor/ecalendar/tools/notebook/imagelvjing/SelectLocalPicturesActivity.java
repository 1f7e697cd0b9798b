/*
 * Lets the user pick photos from the device's media store, or take a new one with the camera or a
 * drawing screen, and returns the chosen file paths and their EXIF rotations to the caller. On
 * start it checks the storage permission, then a background thread groups images by bucket into
 * folders and triggers the first picture load. Worker threads talk to the UI only through the
 * handler's message codes. Picture lists are cached per folder index, and selection state lives on
 * the cached items. The parallel path and orientation lists always hold the same count and are
 * returned as the "pictures" and "orientation" extras.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SelectLocalPicturesActivity extends EFragmentActivity implements android.view.View.OnClickListener {
	/**
	 * Views of one row in the folder drop-down, kept in the row's tag so recycled rows skip the
	 * lookups.
	 */
	class FolderViewHolder {
		TextView countText;
		ETNetworkImageView coverImage;
		TextView nameText;
	}

	/**
	 * One media-store bucket; the cover fields come from its newest image via fillFolderCover.
	 */
	class PictureFolder {
		int coverOrientation;
		long coverId;
		String coverPath;
		String folderName;
		int imageCount;

		PictureFolder() {
			folderName = "";
		}
	}

	class PictureItem {
		/**
		 * Filled from the "longitude" column (index 4 of PROJECTION) and handed to the thumbnail
		 * loader with the path.
		 */
		long longitude;
		int imageId;
		String path;
		/**
		 * Byte size from the "_size" column divided by 1024 with integer division, so 1500 bytes
		 * becomes 1.
		 */
		int sizeKb;

		/**
		 * Toggled by grid taps; because cached lists hold these same objects, a selection still
		 * shows when the user returns to a folder.
		 */
		boolean selected;

		PictureItem() {
			path = "";
			imageId = 0;
			selected = false;
			sizeKb = 0;
		}
	}

	class PictureViewHolder {
		TuKuImageView image;
		LinearLayout rootLayout;
		LinearLayout selectLayout;
	}

	/**
	 * Shows the folders list; row 0 is the all-pictures entry that loadFolders always inserts
	 * first.
	 */
	private class FolderAdapter extends BaseAdapter {
		FolderAdapter() {
		}

		public int getCount() {
			return folders.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			FolderViewHolder holder;
			if (convertView == null) {
				itemView = layoutInflater.inflate(R.layout.folder_select_item, null);
				holder = new FolderViewHolder();
				holder.nameText = (TextView) itemView.findViewById(R.id.tv_name);
				holder.countText = (TextView) itemView.findViewById(R.id.tv_count);
				holder.coverImage = (ETNetworkImageView) itemView.findViewById(R.id.imageView1);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (FolderViewHolder) convertView.getTag();
			}
			PictureFolder folder = folders.get(position);
			holder.nameText.setText(folder.folderName);
			// Row 0 has no imageCount set, so its count label is hidden instead of showing zero.
			if (position == 0) {
				holder.countText.setVisibility(View.INVISIBLE);
			} else {
				holder.countText.setVisibility(View.VISIBLE);
				// Shows the image count in parentheses followed by a suffix character, for example
				// 12 gives "(12" plus that character and ")".
				holder.countText.setText((new StringBuilder()).append("(").append(folder.imageCount).append("\u5F20)")
						.toString());
			}

			holder.coverImage.loadImage(folder.coverPath, -1);
			return itemView;
		}
	}

	/**
	 * Grid adapter over the list last delivered by message 15; the first two positions of folder 0
	 * are action tiles, not photos.
	 */
	private class PictureAdapter extends BaseAdapter {
		private PictureViewHolder holder;
		private ArrayList items;

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.select_pictures_from_device_activity_item, parent, false);
				holder = new PictureViewHolder();
				holder.image = (TuKuImageView) convertView.findViewById(R.id.imageView1);
				// Every thumbnail is decoded to the three-column cell width computed in onCreate.
				holder.image.setCustomBitmapWidth(itemWidth);
				holder.selectLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_select);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_root);
				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}
			PictureItem item = (PictureItem) items.get(position);
			// Camera tile: the same checks on selectedFolderIndex and position are used by the
			// click handler, so the two must stay in step.
			if (selectedFolderIndex == 0 && position == 0) {
				holder.image.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
				holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.blue));
				holder.image.setImageResource(R.drawable.btn_ic_camera);
				holder.selectLayout.setVisibility(View.GONE);
			} else if (selectedFolderIndex == 0 && position == 1) {
				holder.image.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
				holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.green));
				holder.image.setImageResource(R.drawable.btn_ic_draw);
				holder.selectLayout.setVisibility(View.GONE);
			} else {
				holder.image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
				holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
				// Passes whether a fling is in progress; when scrolling stops the listener
				// refreshes the grid so these cells are drawn again with scrollIdle true.
				imageLoader.display(holder.image, item.path, R.drawable.blank, item.longitude,
						!scrollIdle);
				holder.selectLayout.setVisibility(item.selected ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}

		public void setItems(ArrayList pictures) {
			items = pictures;
		}

		PictureAdapter() {
			holder = null;
			items = new ArrayList();
		}
	}

	/**
	 * Column order matters: the loaders read path at 0, longitude at 4 and id at 5 by index, and
	 * size by name.
	 */
	private static final String PROJECTION[] = { "_data", "_display_name", "_size", "latitude", "longitude", "_id",
			"orientation" };
	/**
	 * Shared with the folder-loading thread, which closes it and sets it back to null in its
	 * finally block.
	 */
	private Cursor cursor;
	private LinearLayout categoryLayout;
	private TextView titleText;
	private LinearLayout completeLayout;
	private TextView categoryText;
	private ImageView arrowImage;
	private TextView countText;

	private Button backButton;
	private RelativeLayout rootLayout;
	private GridView gridView = null;
	private ListView folderListView;
	private FrameLayout folderListContainer;
	private LoadingView loadingView = null;
	/**
	 * Replaced by each message 15; grid click positions index into this list, so it must match
	 * what the adapter shows.
	 */
	private ArrayList<PictureItem> pictures;
	private ArrayList<PictureFolder> folders;
	/**
	 * Keyed by folder index; for index 0 the cached list omits the two action tiles, which
	 * loadPictures adds again on every load.
	 */
	private HashMap<Integer, ArrayList<PictureItem>> pictureCache;
	private PictureAdapter pictureAdapter;
	private FolderAdapter folderAdapter;
	private int maxSelectNum;
	/**
	 * Paired by index with selectedOrientations: every add and remove touches both, so entry i of
	 * one matches entry i of the other.
	 */
	private ArrayList<String> selectedPaths;
	private ArrayList<Integer> selectedOrientations;
	private int itemWidth;
	/**
	 * False only during a fling.
	 */
	private boolean scrollIdle;
	private boolean singleMode;
	private String selectedFolder;
	private int selectedFolderIndex;
	private int gridHeight;
	/**
	 * Set just before the camera starts so onActivityResult and deleteCameraFile know which file
	 * it wrote.
	 */
	private String cameraImagePath;

	LayoutInflater layoutInflater;

	ContentResolver contentResolver;
	Handler handler;
	private ThumbnailLoader imageLoader;

	/**
	 * Pictures the caller already holds, taken from the "imagesNum" extra; they count toward
	 * maxSelectNum but are not in selectedPaths.
	 */
	private int existingCount;
	private LinearLayout noPermissionLayout;
	private LinearLayout setPermissionLayout;
	private boolean hasPermission;

	public SelectLocalPicturesActivity() {
		gridView = null;
		loadingView = null;
		pictures = new ArrayList();
		folders = new ArrayList();
		pictureCache = new HashMap();
		pictureAdapter = null;
		maxSelectNum = 9;

		selectedPaths = new ArrayList();
		selectedOrientations = new ArrayList();
		itemWidth = 0;
		scrollIdle = true;
		singleMode = false;
		selectedFolder = "";
		selectedFolderIndex = 0;
		gridHeight = 480;
		cameraImagePath = "";
		existingCount = 0;
		hasPermission = true;
		// Message codes: 2 builds or refreshes the folder adapter, 15 shows a loaded picture list,
		// 5 reports that no capture location exists, 6 starts loadPictures, 3 refreshes folders,
		// 14 shows the loading view, 22 marks the result as cancelled.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					return;
				case 2: // '\002'
					if (folderAdapter == null) {
						folderAdapter = new FolderAdapter();
						folderListView.setAdapter(folderAdapter);
					} else {
						folderAdapter.notifyDataSetChanged();
					}
					break;

				case 15: // '\017'
					loadingView.setVisibility(View.GONE);
					// The worker thread hands over a new list, and the adapter is pointed at it so
					// grid positions and this field index the same items.
					pictures = (ArrayList<PictureItem>) msg.obj;
					if (pictureAdapter == null) {
						pictureAdapter = new PictureAdapter();
						pictureAdapter.setItems(pictures);
						gridView.setAdapter(pictureAdapter);
					} else {
						pictureAdapter.setItems(pictures);
						pictureAdapter.notifyDataSetChanged();
					}
					break;

				case 5: // '\005'
					CommonUtils.showToast(SelectLocalPicturesActivity.this,
							getResources().getString(R.string.not_found_capture));
					break;

				case 6: // '\006'
					loadPictures();
					break;

				case 3: // '\003'
					if (folderAdapter == null) {
						return;
					} else {
						folderAdapter.notifyDataSetChanged();
						break;
					}

				case 14: // '\016'
					loadingView.setVisibility(View.VISIBLE);
					break;

				case 22: // '\026'
					setResult(RESULT_CANCELED);
					break;
				}
			}
		};
	}

	/**
	 * Queries the bucket's images newest first and copies the first row's path, id and orientation
	 * into the folder; these columns match the indices 0, 1 and 2 read below.
	 */
	private void fillFolderCover(PictureFolder folder) {
		Cursor coverCursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_data", "_id", "orientation" }, "bucket_display_name=?",
				(new String[] { folder.folderName }), "date_added DESC");
		if (coverCursor != null) {
			coverCursor.moveToFirst();
			folder.coverPath = coverCursor.getString(0);
			folder.coverId = coverCursor.getLong(1);
			folder.coverOrientation = coverCursor.getInt(2);
			coverCursor.close();
		}
	}

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		applyTheme(rootLayout);
		countText = (TextView) findViewById(R.id.textView1);
		titleText = (TextView) findViewById(R.id.textView_title);
		backButton = (Button) findViewById(R.id.button_back);
		completeLayout = (LinearLayout) findViewById(R.id.layout_complete);
		categoryLayout = (LinearLayout) findViewById(R.id.layout_head_category);
		categoryLayout.setOnClickListener(this);
		arrowImage = (ImageView) findViewById(R.id.iv_arrow);
		folderListView = (ListView) findViewById(R.id.listView1);
		folderListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						selectedFolder = folders.get(position).folderName;
						selectedFolderIndex = position;
						if (folderAdapter != null) {
							folderAdapter.notifyDataSetChanged();
						}
						if (selectedFolderIndex == 0) {
							categoryText.setText("全部");
						} else {
							categoryText.setText(selectedFolder);
						}
						loadPictures();
						folderListContainer.setVisibility(View.GONE);
						gridView.setEnabled(true);
						arrowImage.setImageResource(R.drawable.ic_arrow_down);
					}
				});
		folderListContainer = (FrameLayout) findViewById(R.id.layout_listview);
		completeLayout.setOnClickListener(this);
		completeLayout.setEnabled(false);
		folderListContainer.setVisibility(View.GONE);
		folderListContainer.setFocusable(false);
		folderListContainer.setClickable(false);
		folderListContainer.setOnClickListener(this);
		categoryText = (TextView) findViewById(R.id.textView2);
		backButton.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView1);
		// With earlier picks present the counter starts as, say, "3/9" before anything is chosen
		// here.
		if (existingCount > 0) {
			countText.setVisibility(View.VISIBLE);
			countText.setText((new StringBuilder())
					.append(existingCount).append("/").append(maxSelectNum)
					.toString());
		} else {
			countText.setVisibility(View.GONE);
		}
		titleText.setTextColor(getResources().getColor(R.color.white));
		loadingView = (LoadingView) findViewById(R.id.loadingView1);
		completeLayout.setOnClickListener(this);
		completeLayout.setEnabled(false);
		folderListContainer.setVisibility(View.GONE);
		folderListContainer.setFocusable(false);
		folderListContainer.setClickable(false);
		folderListContainer.setOnClickListener(this);
		noPermissionLayout = (LinearLayout) findViewById(R.id.ll_no_permission);
		setPermissionLayout = (LinearLayout) findViewById(R.id.ll_set_permission);
		setPermissionLayout.setOnClickListener(this);

		initGridView();

		// Without storage access the no-permission panel stays up; only a grant from RxPermissions
		// hides it and starts loadFolders, otherwise the user can use the settings shortcut in
		// onClick.
		if (!hasStoragePermission()) {
			noPermissionLayout.setVisibility(View.VISIBLE);
			hasPermission = false;
			new RxPermissions(this).request(
					"android.permission.WRITE_EXTERNAL_STORAGE",
					"android.permission.CAMERA").subscribe((Boolean granted) -> {
				if (granted) {
					hasPermission = true;
					noPermissionLayout.setVisibility(View.GONE);
					loadFolders();
				}
			});
		} else {
			hasPermission = true;
			noPermissionLayout.setVisibility(View.GONE);
			loadFolders();
		}
	}

	/**
	 * The folder drop-down gets the fixed gridHeight computed in onCreate, so onCreate must set it
	 * before initViews runs.
	 */
	private void initGridView() {
		folderListView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
		gridView
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							scrollIdle = true;
							if (pictureAdapter != null) {
								pictureAdapter.notifyDataSetChanged();
							}
						} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
							scrollIdle = false;
						} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
							scrollIdle = true;
						}
					}
				});
		gridView
				.setOnItemClickListener(
						(parent, view, position, id) -> {
							PictureItem pictureItem = pictures
									.get(position);
							// Rejects GIFs larger than 5120 KB; a 6,000,000-byte GIF gives sizeKb
							// 5859 and is refused. The action tiles have empty paths, so they
							// never match.
							if (pictureItem.path.endsWith("gif") && pictureItem.sizeKb > 5 * 1024) {
								CommonUtils.showToast(SelectLocalPicturesActivity.this, R.string.gif_photo_hint_str);
								return;
							}
							if (selectedFolderIndex == 0 && position == 0) {
								openCamera();
								return;
							}
							if (selectedFolderIndex == 0 && position == 1) {
								openPaintActivity();
								return;
							}

							// Single mode returns the tapped picture at once instead of toggling
							// it.
							if (singleMode) {
								selectedPaths.add(pictureItem.path);
								selectedOrientations
										.add(readOrientation(pictureItem.path));
								Intent intent = new Intent();
								intent.putStringArrayListExtra("pictures",
										selectedPaths);
								intent.putIntegerArrayListExtra("orientation",
										selectedOrientations);
								setResult(RESULT_OK, intent);
								finish();
								return;
							} else {
								pictureItem.selected = !pictureItem.selected;
								pictureAdapter.notifyDataSetChanged();
								// Deselecting removes the first matching path and the orientation
								// at the same index, keeping the two lists aligned.
								if (!pictureItem.selected) {
									for (int j = 0; j < selectedPaths
											.size(); j++) {
										if (selectedPaths.get(j)
												.equals(pictureItem.path)) {
											selectedPaths.remove(j);
											selectedOrientations
													.remove(j);
											break;
										}
									}

								} else if (maxSelectNum > selectedPaths
										.size() + existingCount) {
									selectedPaths.add(pictureItem.path);
									selectedOrientations
											.add(readOrientation(pictureItem.path));
								} else {
									pictureItem.selected = !pictureItem.selected;
									CommonUtils.showToast(getApplicationContext(),
											"图片已选满");
								}
								// The counter adds earlier picks to new ones, for example 2 new
								// plus 3 existing shows "5/9"; Done is enabled only when this
								// screen has its own picks.
								if (selectedPaths.size() != 0) {
									completeLayout.setEnabled(true);
									countText
											.setVisibility(View.VISIBLE);
									countText
											.setText((new StringBuilder())
													.append(selectedPaths.size() + existingCount).append("/").append(maxSelectNum)
													.toString());
								} else {
									completeLayout.setEnabled(false);
									if (existingCount <= 0) {
										countText
												.setVisibility(View.GONE);
									} else {
										countText
												.setVisibility(View.VISIBLE);
										countText
												.setText((new StringBuilder())
																.append(selectedPaths.size() + existingCount)
																.append("/")
																.append(maxSelectNum)
																.toString());

									}
								}
							}

							titleText
									.setTextColor(getResources()
											.getColor(
													R.color.white));
						});
	}

	/**
	 * Asks for the camera permission through PermissionHelper and starts the capture only when it
	 * is granted.
	 */
	private void openCamera() {
		PermissionHelper.requestPermissions(SelectLocalPicturesActivity.this,
				new PermissionListener() {
					@Override
					public void onResult(boolean granted) {
						super.onResult(granted);
						if (granted) {
							startCamera();
						} else {
							CommonUtils.showToast(getApplicationContext(),
									"请开启拍照权限");
						}
					}
				}, "android.permission.CAMERA");
	}

	/**
	 * Writes to a millisecond-timestamp JPEG in iconDir, falling back to tempDir if iconDir can't
	 * be created; if neither exists message 5 shows a toast and no camera opens. The file is
	 * shared through FileProvider and request code 0 routes the result back to onActivityResult.
	 */
	private void startCamera() {
		try {
			final File dir = new File(AppConstants.iconDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			cameraImagePath = AppConstants.iconDir
					+ (new Date()).getTime() + ".jpg";
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			if (!dir.exists()) {
				cameraImagePath = AppConstants.tempDir
						+ (new Date()).getTime() + ".jpg";
				if (!new File(AppConstants.tempDir).exists()) {
					handler.sendEmptyMessage(5);
					return;
				}
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(getApplicationContext(),
							"cn.ralvitor.ecalendar.longshi.fileProvider",
							new File(cameraImagePath)));
			startActivityForResult(cameraIntent, 0);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * Request code 5 tells onActivityResult to read the drawing's path from the "filePath" extra.
	 */
	private void openPaintActivity() {
		Intent intent = new Intent(SelectLocalPicturesActivity.this,
				FingerPaintActivity.class);
		startActivityForResult(intent, 5);
	}

	/**
	 * Deletes the capture file only when its path lies under iconDir, then marks the result
	 * cancelled through message 22.
	 */
	private void deleteCameraFile() {
		if (cameraImagePath != null && !cameraImagePath.equals("")
				&& cameraImagePath.contains(AppConstants.iconDir)) {
			File file = new File(cameraImagePath);
			if (file.exists()) {
				file.delete();
			}
		}
		handler.sendEmptyMessage(22);
	}

	/**
	 * The list is cleared on the UI thread and refilled on the worker, with the all-pictures entry
	 * always added first so index 0 exists for loadPictures.
	 */
	private void loadFolders() {
		folders.clear();
		(new Thread(new Runnable() {
					public void run() {
						ContentResolver resolver = getContentResolver();
						PictureFolder allFolder = new PictureFolder();
						allFolder.folderName = "全部图片";
						folders.add(allFolder);
						try {
							// The selection string closes the WHERE clause's parenthesis and adds
							// a GROUP BY, so each row is one bucket name with its image count.
							cursor = resolver
									.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											new String[] { "bucket_display_name",
													"COUNT(bucket_display_name)" },
											"0==0) GROUP BY (bucket_display_name",
											null, null);
							// A null cursor returns early, so neither message 6 nor message 2 is
							// sent.
							if (cursor == null) {
								return;
							}
							for (; cursor.moveToNext(); ) {
								PictureFolder folder = new PictureFolder();
								folder.folderName = cursor.getString(0);
								folder.imageCount = cursor.getInt(1);
								// Buckets with an empty name are skipped, so folder positions
								// after 0 can differ from raw cursor rows.
								if (!TextUtils
										.isEmpty(folder.folderName)) {
									fillFolderCover(folder);
									folders.add(folder);
								}
							}

							// Message 6 loads the pictures of the current folder and message 2
							// then builds the folder list; the same pair is sent after an
							// exception.
							handler.sendEmptyMessage(6);
							handler.sendEmptyMessage(2);
						} catch (Exception exception) {
							// a failed query leaves the folder list as it is; the cursor is closed below
							exception.printStackTrace();
							handler.sendEmptyMessage(6);
							handler.sendEmptyMessage(2);
						} finally {
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
						}
					}
				})).start();
	}

	/**
	 * Runs the query on a worker thread and returns the list through message 15; message 14 shows
	 * the loading view first.
	 */
	private void loadPictures() {
		(new Thread() {
					public void run() {
						handler.sendEmptyMessage(14);
						ArrayList items;
						// Folder 0 always gets two fresh placeholder items for the camera and
						// drawing tiles ahead of the cached or queried pictures, keeping them at
						// positions 0 and 1.
						if (selectedFolderIndex == 0) {
							items = new ArrayList();
							PictureItem cameraTile = new PictureItem();
							cameraTile.selected = false;
							items.add(cameraTile);
							PictureItem paintTile = new PictureItem();
							paintTile.selected = false;
							items.add(paintTile);
							ArrayList cached = (ArrayList) pictureCache
									.get(Integer
											.valueOf(selectedFolderIndex));
							if (cached != null) {
								items.addAll(cached);
							} else {
								PictureFolder allFolder = folders
										.get(0);
								Cursor imageCursor = contentResolver
										.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												PROJECTION, null, null,
												"date_added DESC");
								ArrayList allPictures = new ArrayList();
								if (imageCursor != null && imageCursor.moveToFirst()) {
									int row = 0;
									do {
										int sizeColumn = imageCursor
												.getColumnIndex("_size");
										PictureItem picture = new PictureItem();
										picture.path = imageCursor
												.getString(0);
										picture.sizeKb = imageCursor.getInt(sizeColumn) / 1024;
										picture.longitude = imageCursor
												.getLong(4);
										picture.imageId = imageCursor
												.getInt(5);

										// Rows whose file is gone from disk are dropped here only
										// for the all-pictures list; per-folder lists keep every
										// row.
										if (new File(picture.path)
												.exists()) {
											allPictures.add(picture);
										}
										// Row 0 is the newest image because of the date_added DESC
										// order; it becomes the all-pictures cover only if no
										// cover is set. The row counter advances even for skipped
										// rows.
										if (row == 0
												&& TextUtils
														.isEmpty(allFolder.coverPath)) {
											allFolder.coverPath = picture.path;
										}
										row++;
									} while (imageCursor.moveToNext());
								}
								items.addAll(allPictures);
								if (imageCursor != null) {
									imageCursor.close();
								}
								pictureCache.put(
										Integer.valueOf(selectedFolderIndex),
										allPictures);
							}
						} else {
							ArrayList folderPictures = (ArrayList) pictureCache
									.get(Integer.valueOf(selectedFolderIndex));
							if (folderPictures != null) {
								// The cached list itself is handed to the adapter, so its items
								// keep their selection flags.
								items = folderPictures;
							} else {
								Cursor cursor = contentResolver
										.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												PROJECTION,
												"bucket_display_name=?",
												(new String[] { selectedFolder }),
												"date_added DESC");
								folderPictures = new ArrayList();
								if (cursor != null && cursor.moveToFirst()) {
									do {
										int sizeColumn = cursor
												.getColumnIndex("_size");
										PictureItem picture = new PictureItem();
										picture.path = cursor
												.getString(0);
										picture.sizeKb = cursor.getInt(sizeColumn) / 1024;
										picture.longitude = cursor
												.getLong(4);
										picture.imageId = cursor
												.getInt(5);

										folderPictures.add(picture);
									} while (cursor.moveToNext());
								}
								if (cursor != null) {
									cursor.close();
								}
								pictureCache.put(
										Integer.valueOf(selectedFolderIndex),
										folderPictures);
								items = folderPictures;
							}
						}
						Message message = handler.obtainMessage();
						message.obj = items;
						message.what = 15;
						handler.sendMessage(message);
					}
				}).start();
	}

	/**
	 * Maps the EXIF orientation tag to degrees: rotate-90 gives 90, rotate-180 gives 180,
	 * rotate-270 gives 270. A missing tag, any other value or an unreadable file gives 0.
	 */
	public int readOrientation(String filePath) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					return 180;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					return 90;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					return 270;
				}
			}
		}

		return 0;
	}

	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
		imageLoader.clearCache();
		imageLoader.release();
	}

	/**
	 * Returns true when the check itself throws, so the screen then loads as if access were
	 * granted.
	 */
	public boolean hasStoragePermission()
	{
		try {
			return PermissionChecker.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any non-OK result from the camera or drawing screen deletes the capture file and
		// cancels; deleteCameraFile only deletes paths under iconDir.
		if (resultCode != RESULT_OK) {
			deleteCameraFile();
		} else {
			// Request code 100 is not started anywhere in this class; it sets OK with no data.
			if (requestCode == 100) {
				setResult(RESULT_OK);
			} else {
				String filePath = "";
				Intent result;
				// A camera or drawing result replaces any grid selection with that single file and
				// its orientation.
				if (requestCode == 0) {
					result = new Intent();
					selectedPaths.clear();
					selectedPaths.add(cameraImagePath);
					selectedOrientations.clear();
					selectedOrientations.add(readOrientation(cameraImagePath));
				} else {
					// Unknown request codes return before finish, leaving the screen open.
					if (requestCode != 5) {
						return;
					}
					filePath = intent.getStringExtra("filePath");
					result = new Intent();
					selectedPaths.clear();
					selectedPaths.add(filePath);
					selectedOrientations.clear();
					selectedOrientations.add(readOrientation(filePath));
				}
				result.putStringArrayListExtra("pictures", selectedPaths);
				result.putIntegerArrayListExtra("orientation",
						selectedOrientations);
				setResult(RESULT_OK, result);
			}
			finish();
		}
	}

	public void onClick(View view) {
		if (view == backButton) {
			// Back with the folder drop-down open only closes it and re-enables the grid.
			if (folderListContainer.getVisibility() == View.VISIBLE) {
				folderListContainer.setVisibility(View.GONE);
				gridView.setEnabled(true);
			} else {
				setResult(RESULT_CANCELED);
				closeActivity();
				return;
			}
		} else {
			// The drop-down container also acts as its own backdrop, so tapping outside the list
			// closes it.
			boolean togglesFolders = view == categoryLayout
					|| view == folderListContainer;
			if (togglesFolders) {
				if (folderListContainer.getVisibility() == View.VISIBLE) {
					gridView.setEnabled(true);
					folderListContainer.setVisibility(View.GONE);
					arrowImage.setImageResource(R.drawable.ic_arrow_down);
				} else {
					folderListContainer.setVisibility(View.VISIBLE);
					gridView.setEnabled(false);
					arrowImage.setImageResource(R.drawable.ic_arrow_up);

				}

			} else if (view == completeLayout) {// 完成
				// With nothing chosen the screen closes without setting an OK result.
				if (selectedPaths.size() > 0) {
					Intent intent = new Intent();
					intent.putStringArrayListExtra("pictures", selectedPaths);
					intent.putIntegerArrayListExtra("orientation",
							selectedOrientations);
					setResult(RESULT_OK, intent);
				}
				closeActivity();
			} else if (view == setPermissionLayout) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Newer systems open this app's details page in settings; very old ones use the
				// legacy settings component with the package name extra.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.fromParts("package", getPackageName(),
							null));
				} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings",
							"com.android.settings.InstalledAppDetails");
					intent.putExtra("com.android.settings.ApplicationPkgName",
							getPackageName());
				}
				startActivity(intent);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectlocalpictures);
		// Extras: "canselectPicNums" sets the limit (default 9), "only" turns on single mode and
		// "imagesNum" gives the existing picture count.
		maxSelectNum = getIntent().getIntExtra("canselectPicNums",
				maxSelectNum);
		singleMode = getIntent().getBooleanExtra("only", false);
		existingCount = getIntent().getIntExtra("imagesNum", 0);
		contentResolver = getContentResolver();
		layoutInflater = LayoutInflater.from(this);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Three columns after 24 dp is taken off; with screenWidth 1080 at density 3, (1080 - 72) / 3
		// = 336.
		itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(
				getApplicationContext(), 24F)) / 3;

		// Two thirds of the screen height less 20 dp; at 1920 pixels and density 3, (1920 - 60) ×
		// 2 / 3 = 1240.
		gridHeight = (int) ((2 * 1.0f * (displayMetrics.heightPixels - 20.0f * displayMetrics.density)) / 3);
		imageLoader = ThumbnailLoader
				.getInstance(getApplicationContext());
		// Runs last because initViews reads itemWidth, gridHeight, existingCount and the inflater
		// set above.
		initViews();
	}

	protected void onDestroy() {
		// Cached lists are dropped with the screen; the next launch queries the media store again.
		if (pictureCache != null) {
			pictureCache.clear();
		}
		System.gc();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Handles the back key like the back button: an open drop-down closes first, otherwise the
		// screen cancels and closes.
		if (folderListContainer.getVisibility() == View.VISIBLE) {
			folderListContainer.setVisibility(View.GONE);
			gridView.setEnabled(true);
		} else {
			setResult(RESULT_CANCELED);
			closeActivity();
		}
		return true;
	}

}
