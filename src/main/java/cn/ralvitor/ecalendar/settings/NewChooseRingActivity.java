/*
 * Lets the user pick a ringtone from the device's internal audio (the "system" tab) or its
 * external storage (the "local" tab), preview it, and save the choice for the reminder or alarm
 * screen that opened it. onCreate reads the intent, builds two ListViews inside a two-page
 * ViewPager, then loads the system list on a background thread. Handler message 0 shows that list
 * and starts the local load, and message 1 shows the local list. Both lists share one MediaPlayer
 * and the playing flag. The finish button saves the checked row of whichever tab is open.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewChooseRingActivity extends EFragmentActivity implements OnClickListener {
	private Button backButton;
	private Button finishButton;
	private LinearLayout rootLayout;
	private ListView sysListView;
	private ListView localListView;
	private BroadcastReceiver sdCardReceiver;
	private RingListAdapter sysAdapter;
	private RingListAdapter localAdapter;
	private MediaPlayer player;
	private CalendarSettings remindPrefs;
	private CalendarPreferences alarmPrefs;
	/**
	 * Filled on a background thread and read by the adapters on the main thread; index 0 is always
	 * the "use default ring" entry.
	 */
	private List<RingItem> sysRings = new ArrayList<RingItem>();
	private List<RingItem> localRings = new ArrayList<RingItem>();
	/**
	 * Scratch slot reused by both loaders for the item being built.
	 */
	private RingItem currentRing = null;
	/**
	 * True while the system tab is open; decides which list the finish button and the completion
	 * listener act on.
	 */
	private boolean sysMode = true;
	/**
	 * Checked row of the system list; 0 means the default entry.
	 */
	private int sysPosition = 0;
	private int localPosition = 0;
	private LinearLayout[] tabLayouts = new LinearLayout[2];
	private TextView[] tabTexts = new TextView[2];
	private ImageView[] tabIcons = new ImageView[2];
	private int themeColor;
	private ImageView selectedIcon;
	private TextView selectedText;
	private String comeFrom;
	private ViewPager viewPager;
	/**
	 * Shared by both lists, so a preview started in one list is stopped by a click in either.
	 */
	boolean playing = false;
	/**
	 * Starts true and stays true from the start of the system load until the local list is shown.
	 */
	private boolean loading = true;
	/**
	 * Set when the storage-change broadcast arrives during a load, so that it is handled after
	 * message 1.
	 */
	private boolean reloadPending = false;
	private ProgressDialog progressDialog;

	/**
	 * File name only, without directories, of the ring passed in the intent; matched against each
	 * loaded file name.
	 */
	private String selectedFileName = "";
	/**
	 * Cleared after the first match, so only the first file with that name is checked.
	 */
	private boolean needSelect = true;


	/**
	 * Message code for the "no SD card" toast, which is sent from the loader thread and so needs
	 * the handler.
	 */
	private final int noSdcardMsg = 10;

	@Override
	protected void onDestroy() {
		if (player != null)
			player.release();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread and is the only place the loaded lists are bound to their ListViews;
	 * both message 0 and message 1 return early if the activity is finishing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// System list ready: bind it, scroll to the preselected row, then load the local
				// list off the main thread.
				case 0:
					if (NewChooseRingActivity.this.isFinishing()) {
						return;
					}
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (sysAdapter == null) {
						sysAdapter = new RingListAdapter(sysRings, 0);
						// 设置系统铃声列表
						sysListView.setAdapter(sysAdapter);
					} else {
						sysAdapter = new RingListAdapter(sysRings, 0);
						sysListView.setAdapter(sysAdapter);
					}
					sysListView.setSelection(sysPosition);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMessage(getResources().getString(R.string.getSdMusic));
					progressDialog.show();
					// The local load follows the system load rather than running beside it, so the
					// same progress dialog can be reused.
					new Thread(new Runnable() {
						@Override
						public void run() {
							localRings.clear();
							loadLocalRings();
							handler.sendEmptyMessage(1);
						}
					}).start();
					break;
				// Local list ready: this ends the load that began in onCreate or in the storage
				// receiver.
				case 1:
					if (NewChooseRingActivity.this.isFinishing()) {
						return;
					}
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (localAdapter == null) {
						localAdapter = new RingListAdapter(localRings, 1);
						localListView.setAdapter(localAdapter);
					} else {
						localAdapter = new RingListAdapter(localRings, 1);
						localListView.setAdapter(localAdapter);
					}
					localListView.setSelection(localPosition);
					loading = false;
					// Replays the broadcast that arrived mid-load; loading is already false, so
					// the receiver now reloads both lists.
					if (reloadPending) {
						reloadPending = false;
						sdCardReceiver.onReceive(NewChooseRingActivity.this, null);
					}
					break;
				case noSdcardMsg:
					CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.noSdcard));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Loads the audio files of the external storage into the local ring list.
	 */
	public void loadLocalRings() {
		// Row 0 with an empty path stands for the default ring; the adapter hides its size.
		currentRing = new RingItem(getResources().getString(R.string.useDefaultRing), getResources().getString(R.string.useDefaultRing), "", "");
		localRings.add(currentRing);

		// Without mounted storage the list holds only the default row.
		if (!isSdMounted()) {
			handler.sendEmptyMessage(noSdcardMsg);
			return;
		}
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				currentRing = new RingItem();
				currentRing.path = path;
				// Takes the text after the last slash, e.g. "/sdcard/music/a.mp3" gives "a.mp3".
				String fileNameWithSuffix = path.substring(path.lastIndexOf("/") + 1, path.length());
				if (endsWithAny(fileNameWithSuffix, getResources().getStringArray(R.array.fileEndingAudio))) {
					// Titles are cut at the "[mqms" marker: "song[mqms1].mp3" has its dot at 11
					// and the marker at 4, so the title is "song".
					if (fileNameWithSuffix.contains("[mqms")) {
						currentRing.title = fileNameWithSuffix.substring(0, fileNameWithSuffix.lastIndexOf(".")).substring(0, fileNameWithSuffix.lastIndexOf("[mqms"));
					} else {
						currentRing.title = fileNameWithSuffix.substring(0, fileNameWithSuffix.lastIndexOf("."));
					}
					// Kilobytes use two truncated decimals: 1536 bytes gives 1 and 512*100/1024 =
					// 50, so "1.50K"; 1000 bytes gives "0.97K".
					if (size < 1000) {
						currentRing.size = "" + size + "B";
					} else if (size < 1024000) {
						currentRing.size = String.format(Locale.US, "%d.%02dK", size / 1024, size % 1024 * 100 / 1024);
					} else {
						// Example: 1048576 bytes gives "1.00M". Sizes from 1024000 bytes up to 1
						// MiB show as "0.xxM".
						currentRing.size = String.format(Locale.US, "%d.%02dM", size / (1024 * 1024), size % (1024 * 1024) * 100 / (1024 * 1024));
					}
					// Passes the index the item is about to take, because the add comes after the
					// call.
					markSelected(fileNameWithSuffix, localRings.size(), 1);
					localRings.add(currentRing);
				} else {
					currentRing = null;
				}
			}
			cursor.close();
		}

	}

	private boolean endsWithAny(String str, String[] endings) {
		for (int i = 0; i < endings.length; i++) {
			if (str.endsWith(endings[i]))
				return true;

		}
		return false;
	}


	/**
	 * Fills sysRings from the internal media store, sorted by title key, with the same extension
	 * filter and size text as the local loader but with the store's own title.
	 */
	public void loadSystemRings() {

		currentRing = new RingItem(getResources().getString(R.string.useDefaultRing), getResources().getString(R.string.useDefaultRing), "", "");
		sysRings.add(currentRing);
		// Leaves out every file whose path starts with /system/media/audio/ui.
		String where = MediaStore.Audio.Media.DATA + " not like '" + "/system/media/audio/ui%'";
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, where, null, MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				currentRing = new RingItem();
				currentRing.path = path;
				String fileNameWithSuffix = path.substring(path.lastIndexOf("/") + 1, path.length());
				if (endsWithAny(fileNameWithSuffix, getResources().getStringArray(R.array.fileEndingAudio))) {
					currentRing.title = title;
					if (size < 1000) {
						currentRing.size = "" + size + "B";
					} else if (size < 1024000) {
						currentRing.size = String.format(Locale.US, "%d.%02dK", size / 1024, size % 1024 * 100 / 1024);
					} else {
						currentRing.size = String.format(Locale.US, "%d.%02dM", size / (1024 * 1024), size % (1024 * 1024) * 100 / (1024 * 1024));
					}
					markSelected(fileNameWithSuffix, sysRings.size(), 0);
					sysRings.add(currentRing);
				} else {
					currentRing = null;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	public boolean isSdMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * One list row; size is display text, not a number.
	 */
	public class RingItem {
		public RingItem() {
		}

		public RingItem(String title, String subtitle, String size, String path) {
			this.title = title;
			this.size = size;
			this.path = path;
		}

		public String path;
		public String title;
		public String size;
	}

	/**
	 * Mode 0 binds the system list and mode 1 the local list; the mode picks which checked
	 * position and which other adapter it touches.
	 */
	public class RingListAdapter extends BaseAdapter {
		class ViewHolder {
			public TextView nameView;
			public TextView sizeView;
			public Button playButton;
			public CheckBox checkBox;
			public ImageView icon;
		}

		private List<RingItem> rings;
		private int mode;
		/**
		 * Row whose preview is playing, or -1; it drives the play/stop toggle, while the check
		 * mark comes from sysPosition or localPosition.
		 */
		int selectedPosition = -1;

		public RingListAdapter(List<RingItem> rings, int mode) {
			super();
			this.rings = rings;
			this.mode = mode;
		}

		@Override
		public int getCount() {
			return rings.size();
		}

		@Override
		public Object getItem(int position) {
			return rings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.choose_ring_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_imageView1);
				holder.nameView = (TextView) convertView.findViewById(R.id.filename_textview);
				holder.sizeView = (TextView) convertView.findViewById(R.id.textView1);
				holder.playButton = (Button) convertView.findViewById(R.id.btn_play);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ckb_music);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RingItem item = rings.get(position);
			holder.nameView.setText(item.title);
			holder.sizeView.setText(item.size);
			// The default row has no file, so its size is hidden; recycled views need the VISIBLE
			// branch too.
			if (position == 0) {
				holder.sizeView.setVisibility(View.GONE);
			} else {
				holder.sizeView.setVisibility(View.VISIBLE);
			}

			holder.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only one list can have a playing row, so the other adapter's marker is
					// cleared.
					if (mode == 0) {
						if (localAdapter != null) {
							localAdapter.selectedPosition = -1;
						}
					} else {
						if (sysAdapter != null) {
							sysAdapter.selectedPosition = -1;
						}
					}
					// A second tap on the same playing row stops it; any other tap restarts the
					// player with the new file.
					if (playing && selectedPosition == position) {
						selectedPosition = -1;
						player.stop();
						playing = false;
					} else {
						selectedPosition = position;
						playRing(rings.get(position).path);
					}
					notifyDataSetChanged();
				}
			});

			// select status
			if (mode == 0 ? sysPosition == position : localPosition == position) {
				// Marks the row equal to the tab's checked position, e.g. sysPosition 3 checks row
				// 3 of the system list only.
				holder.checkBox.setChecked(true);
				holder.icon.setImageResource(R.drawable.ic_music_on);
			} else {
				holder.checkBox.setChecked(false);
				holder.icon.setImageResource(R.drawable.ic_music_normal);
			}
			return convertView;
		}
	}

	/**
	 * 选项卡切换
	 */
	private void selectTab(int pageIndex) {
		// Switching tabs stops any preview and clears the marker of the list that was left.
		if (pageIndex == 0) {
			sysMode = true;
			stopPreview(true);
		} else if (pageIndex == 1) {
			sysMode = false;

			stopPreview(false);
		}
		// Greys out the previous tab before highlighting the new one in the theme color.
		if (selectedIcon != null) {
			selectedIcon.setVisibility(View.INVISIBLE);
		}
		if (selectedText != null) {
			selectedText.setTextColor(0xff999999);
		}
		tabIcons[pageIndex].setVisibility(View.VISIBLE);// 设置图片为显示
		tabIcons[pageIndex].setBackgroundColor(themeColor);
		tabTexts[pageIndex].setTextColor(themeColor);
		selectedIcon = tabIcons[pageIndex];
		selectedText = tabTexts[pageIndex];
	}

	/**
	 * newchooseringpager
	 */
	class RingPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Both destroyItem overrides do nothing, so each list view stays in the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListView view;
			if (position == 0) {
				view = sysListView;
			} else {
				view = localListView;
			}
			// addView throws if the view already has a parent; it is then removed and added again.
			try {
				((ViewPager) container).addView(view);
			} catch (Exception e) {
				((ViewPager) container).removeView(view);
				((ViewPager) container).addView(view);
			}
			return view;
		}
	}

	/**
	 * On a tab change: stops a preview that is playing and clears the playing marker of the list
	 * that was left (sys true: the system tab is now open).
	 */
	private void stopPreview(boolean sys) {
		if (playing) {
			player.stop();
			playing = false;
		}
		// Entering the system tab clears the local list's marker, and entering the local tab
		// clears the system list's.
		RingListAdapter left = sys ? localAdapter : sysAdapter;
		if (left != null) {
			left.selectedPosition = -1;
			left.notifyDataSetChanged();
		}
	}

	/**
	 * Plays the audio file at the given path.
	 */
	private void playRing(String path) {
		// Set before preparing; an IOException from the path resets it to false.
		playing = true;
		try {
			// reset returns the player to its idle state, which setDataSource requires after an
			// earlier play or stop.
			player.reset();
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			playing = false;
		}
	}

	/**
	 * mode 0 writes sysPosition, any other value writes localPosition.
	 */
	private void markSelected(String select, int position, int mode) {
		if (needSelect && select.equals(selectedFileName)) {
			if (mode == 0) {
				sysPosition = position;
			} else {
				localPosition = position;
			}
			needSelect = false;
		}
	}

	private void readIntent() {
		String selectedPath = getIntent().getStringExtra("selectedPath") == null ? "" : getIntent().getStringExtra("selectedPath");
		comeFrom = getIntent().getStringExtra("activityComeFrom") == null ? "" : getIntent().getStringExtra("activityComeFrom");
		// A missing or vanished file leaves no preselection, so both lists start on the default
		// row.
		if (selectedPath.equals("") || !new File(selectedPath).exists()) {
			needSelect = false;
			return;
		}
		// Paths containing "/sdcard" or "/storage" open the local tab; all others open the system
		// tab.
		sysMode = (!selectedPath.contains("/sdcard") && !selectedPath.contains("/storage"));
		selectedFileName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1, selectedPath.length());
	}

	/**
	 * The caller name from the intent picks the preference set; any other value saves nothing.
	 */
	private void saveRing(String path, String title) {
		if (comeFrom.equals("RemindSettingActivity")) {
			remindPrefs.setRemindRingPath(path);
			remindPrefs.setRemindRingName(title);
		} else if (comeFrom.equals("AlarmSettingActivity")) {
			alarmPrefs.setTempAlarmRingPath(path);
			alarmPrefs.setTempAlarmRingTitle(title);
		}
	}


	public class RingPagerChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pagerIndex) {
			selectTab(pagerIndex);
		}
	}

	/**
	 * Needs sysMode from readIntent to open the right tab, and creates the progress dialog that
	 * onCreate shows next.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(NewChooseRingActivity.this);
		rootLayout = (LinearLayout) findViewById(R.id.ll_newChoose_root);
		applyTheme(rootLayout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabLayouts[0] = (LinearLayout) findViewById(R.id.button1);
		tabLayouts[0].setOnClickListener(this);
		tabLayouts[1] = (LinearLayout) findViewById(R.id.button2);
		tabLayouts[1].setOnClickListener(this);
		tabTexts[0] = (TextView) findViewById(R.id.tv_sys);
		tabTexts[1] = (TextView) findViewById(R.id.tv_local);
		tabIcons[0] = (ImageView) findViewById(R.id.iv_1);
		tabIcons[1] = (ImageView) findViewById(R.id.iv_2);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		// The lists are built in code, not taken from the layout, so the pager adapter can add
		// them as its pages.
		sysListView = new ListView(this);
		sysListView.setDivider(new ColorDrawable(0x1a000000));
		sysListView.setDividerHeight(1);
		sysListView.setVerticalScrollBarEnabled(false);
		sysListView.setCacheColorHint(0);
		sysListView.setFadingEdgeLength(0);
		sysListView.setSelector(R.color.trans);

		localListView = new ListView(this);
		localListView.setDivider(new ColorDrawable(0x1a000000));
		localListView.setDividerHeight(1);
		localListView.setVerticalScrollBarEnabled(false);
		localListView.setCacheColorHint(0);
		localListView.setFadingEdgeLength(0);
		localListView.setSelector(R.color.trans);

		finishButton = (Button) findViewById(R.id.btn_selectMusic_finish);
		finishButton.setOnClickListener(this);

		// Row 0 only stops a preview and checks the default; other rows toggle their preview and
		// always become the checked row.
		sysListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					if (playing) {
						sysAdapter.selectedPosition = 0;
						player.stop();
						playing = false;
					}
					sysPosition = 0;
				} else {
					RingItem item = sysRings.get(position);
					File file = new File(item.path);
					if (playing && sysAdapter.selectedPosition == position) {
						sysAdapter.selectedPosition = -1;
						player.stop();
						playing = false;
					} else {
						sysAdapter.selectedPosition = position;
						playRing(item.path);
					}
					sysPosition = position;
				}
				sysAdapter.notifyDataSetChanged();
			}
		});
		localListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					if (playing) {
						sysAdapter.selectedPosition = 0;
						player.stop();
						playing = false;
					}
					localPosition = 0;
				} else {
					RingItem item = localRings.get(position);
					File file = new File(item.path);
					if (playing && localAdapter.selectedPosition == position) {
						localAdapter.selectedPosition = -1;
						player.stop();
						playing = false;
					} else {
						localAdapter.selectedPosition = position;
						playRing(item.path);
					}
					localPosition = position;
				}
				localAdapter.notifyDataSetChanged();
			}
		});

		player = new MediaPlayer();
		// When a file ends, the open tab's marker is cleared so that the next tap on that row
		// plays it again.
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (sysMode) {
					if (sysAdapter == null) {
						return;
					}
					sysAdapter.selectedPosition = -1;
					sysAdapter.notifyDataSetChanged();
				} else {
					if (localAdapter == null) {
						return;
					}
					localAdapter.selectedPosition = -1;
					localAdapter.notifyDataSetChanged();
				}
			}
		});

		// Highlights the start tab before the listener is set, so this first selection does not
		// come through onPageSelected.
		selectTab(sysMode ? 0 : 1);
		RingPagerAdapter pagerAdapter = new RingPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(sysMode ? 0 : 1);
		viewPager.setOnPageChangeListener(new RingPagerChangeListener());
	}


	@Override
	public void onClick(View v) {
		if (v == tabLayouts[0]) {
			viewPager.setCurrentItem(0);
		} else if (v == tabLayouts[1]) {
			viewPager.setCurrentItem(1);
		}
		if (v == backButton) {
			closeActivity();
		}
		// Saves an empty path and title when row 0 is checked or the chosen file no longer exists;
		// the second case also shows a toast.
		if (v.getId() == R.id.btn_selectMusic_finish) {
			String path = "";
			String title = "";
			if (sysMode) {
				if (sysPosition != 0) {
					RingItem item = sysRings.get(sysPosition);
					File file = new File(item.path);
					if (!file.exists()) {
						CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.musicPathError));
					} else {
						path = file.getAbsolutePath();
						title = item.title;
					}
				}
			} else {
				if (localPosition != 0) {
					RingItem item = localRings.get(localPosition);
					File file = new File(item.path);
					if (!file.exists()) {
						CommonUtils.showToast(getApplicationContext(), getResources().getString(R.string.musicPathError));
					} else {
						path = file.getAbsolutePath();
						title = item.title;
					}
				}
			}
			saveRing(path, title);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newchoose_ring_activity);
		remindPrefs = CalendarSettings.getInstance(this);
		alarmPrefs = CalendarPreferences.getInstance(this);
		themeColor = remindPrefs.getPrimaryColor();
		// readIntent must run before initViews, which reads sysMode to choose the first page.
		readIntent();
		initViews();

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getResources().getString(R.string.getSysMusic));
		progressDialog.show();
		// Fills the system list off the main thread; message 0 then chains the local load.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sysRings.clear();
				loadSystemRings();
				handler.sendEmptyMessage(0);
			}
		}).start();

		// On a storage change, clears every saved ring path and name, then rebuilds both lists
		// from scratch.
		sdCardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				remindPrefs.setRemindRingPath("");
				remindPrefs.setRemindRingName("");
				alarmPrefs.setTempAlarmRingPath("");
				alarmPrefs.setTempAlarmRingTitle("");
				// A change that arrives while the lists are loading is handled once the local list
				// has loaded.
				if (loading) {
					reloadPending = true;
					return;
				}
				// Positions and adapters are reset because the row indexes of the old lists no
				// longer hold.
				loading = true;
				sysPosition = 0;
				localPosition = 0;
				sysListView.setAdapter(null);
				localListView.setAdapter(null);
				sysAdapter = null;
				localAdapter = null;
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(R.string.getSysMusic));
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						sysRings.clear();
						loadSystemRings();
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		};
		IntentFilter filter = new IntentFilter("cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WEATHERWIDGET_SDCARD_CHANGE");
		registerReceiver(sdCardReceiver, filter);
	}

	/**
	 * Stops the preview when the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		if (player != null && player.isPlaying()) {
			player.stop();
			playing = false;
		}
		super.onPause();
	}

	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(sdCardReceiver);
	}
}
