/*
 * Lists the widget skins found as folders under AppConstants.widgetSkinDir and lets the user apply
 * one or delete one with a long press. loadSkins fills skinItems on the UI thread during initViews
 * and then posts message 2 to replace the loading view with the list. Applying renders the skin's
 * time images on a worker thread, after which message 4 stores the directory, broadcasts the skin
 * change and refreshes the rows. Deleting removes the item at once and the folder on a worker
 * thread; both actions set DiySkinActivity.refreshRequired so the skin page reloads on return.
 * Worker threads reach the views only through the handler.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.widget.render.WidgetLayout;
import cn.ralvitor.ecalendar.widget.render.WidgetRenderer;
import cn.weather.cool.R;

import java.io.File;
import java.util.ArrayList;

public class SDCardSkinActivity extends EFragmentActivity implements View.OnClickListener {
	private LinearLayout loadingLayout;
	private Button backButton;
	private ListView skinListView;
	private LayoutInflater inflater;
	private SkinListAdapter listAdapter;
	private RelativeLayout containerLayout;

	/**
	 * Swapped in initViews so width is never larger than height, giving portrait sizes to
	 * WidgetSkinLoader.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Read by the adapter, the long-press handler and the apply listener; it is changed only on
	 * the UI thread.
	 */
	private ArrayList<SkinItem> skinItems = new ArrayList<SkinItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_skin_activity);
		initViews();

		super.applyTheme(containerLayout);
	}
	
	private boolean applyingSkin = false;

	/**
	 * Message codes: 1 and 3 show loading, 2 shows the first list, 4 applies the rendered skin in
	 * obj, 6 and 7 show toasts, and 8 refreshes the list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				loadingLayout.setVisibility(View.VISIBLE);
				skinListView.setVisibility(View.GONE);
				break;
			case 2:
				loadingLayout.setVisibility(View.GONE);
				skinListView.setVisibility(View.VISIBLE);
				// A fresh adapter is built once loadSkins has filled skinItems.
				listAdapter = new SkinListAdapter();
				skinListView.setAdapter(listAdapter);
				break;
			case 3: {
				loadingLayout.setVisibility(View.VISIBLE);
				break;
			}
			case 4: {
				loadingLayout.setVisibility(View.GONE);
				// obj holds the skin directory passed to applySkin. getView compares this
				// stored directory to mark the skin in use.
				userSettings.setWidgetSkinDir((String) msg.obj);
				BroadcastUtils.sendBroadcastAction(SDCardSkinActivity.this,
						"cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE");
				// The adapter exists here because message 2 from loadSkins created it before any
				// row could be tapped.
				listAdapter.notifyDataSetChanged();
				break;
			}
			case 6:
				CommonUtils.showToast(getApplicationContext(), R.string.more_skin_11);
				break;
			case 7:
				CommonUtils.showToast(getApplicationContext(), R.string.more_skin_12);
				break;
			case 8: {
				// Creates the adapter if the list was never shown, otherwise just refreshes the
				// rows.
				if (listAdapter == null) {
					listAdapter = new SkinListAdapter();
					skinListView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
				}
			}
				break;
			}
		}
	};

	public void initViews() {

		DisplayMetrics metric = getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		// For example 2340 x 1080 becomes 1080 x 2340.
		if (screenWidth > screenHeight) {
			int temp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = temp;
		}
		inflater = LayoutInflater.from(SDCardSkinActivity.this);
		containerLayout = (RelativeLayout) findViewById(R.id.LinearLayout_bg);
		backButton = (Button) findViewById(R.id.button1);
		backButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
		skinListView = (ListView) findViewById(R.id.listView1);

		// The loading view stays up until message 2 from loadSkins.
		loadingLayout.setVisibility(View.VISIBLE);

		skinListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				// Items that are not downloaded and built-in items cannot be deleted; returning
				// false leaves the long press unconsumed.
				if (skinItems.get(position).status == SkinItem.SkinStatus.NOT_DOWNLOAD)
					return false;
				if (skinItems.get(position).isBuiltin)
					return false;
				ConfirmDialog dialog = new ConfirmDialog(SDCardSkinActivity.this);
				dialog.setTitle(SDCardSkinActivity.this.getString(R.string.notice));
				dialog.setMessage(SDCardSkinActivity.this.getString(R.string.more_skin_4)
						+ skinItems.get(position).title + " \uff1f");
				dialog.setPositiveButton(SDCardSkinActivity.this.getString(R.string.btn_ok), new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The folder is removed asynchronously, while the list and settings change
						// right away; if the deleted skin is in use, its name and both stored
						// directories are cleared and widgets are told to change skin.
						deleteSkinDir(skinItems.get(position).directory);
						if (skinItems.get(position).directory
								.equals(userSettings.getWidgetSkinDir())) {
							userSettings.setWidgetSkinName("");
							userSettings.setChosenWidgetSkinDir("");
							userSettings.setWidgetSkinDir("");
							BroadcastUtils.sendBroadcastAction(SDCardSkinActivity.this,
									"cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE");
						}
						// Uses the position captured at the long press to remove the same item
						// whose directory was deleted.
						skinItems.remove(position);
						handler.sendEmptyMessage(8);
						DiySkinActivity.refreshRequired = true;
					}
				});
				dialog.setNegativeButton(SDCardSkinActivity.this.getString(R.string.btn_cancel), null);
				dialog.show();
				
				return true;
			}
		});

		loadSkins(getApplicationContext());
	}
	
	// deletes the skin folder on a background thread
	private void deleteSkinDir(final String path) {
		Thread myThread = new Thread(){
			// Depth-first: files inside a folder are deleted before the folder itself, since a
			// non-empty directory cannot be deleted; the returned value reflects only the
			// top-level delete.
			public boolean deleteRecursive(File file) {
				boolean isResult = false;
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						File files[] = file.listFiles();
				        for (int i = 0; i < files.length; i++) {
				        	deleteRecursive(files[i]);
				        }
				    }
					isResult= file.delete();
				}
				return isResult;
			}
			@Override
			public void run() {
				handler.sendEmptyMessage(5);
				File file = new File(path);
				if (file.exists()) {
					deleteRecursive(file);
				}
				// Message 6 shows the deletion toast and 8 refreshes the list once the files are
				// gone.
				handler.sendEmptyMessage(6);
				handler.sendEmptyMessage(8);
			}
		};
		myThread.start();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A folder is listed only if its name starts with "skin_" and it holds both logo.png and
	 * widgetSettings.xml; a missing or unreadable skin directory yields an empty list, and message
	 * 2 is sent either way.
	 */
	private void loadSkins(Context context) {
		File dir = new File(AppConstants.widgetSkinDir);
		File[] files = dir.listFiles();
		// listFiles gives null when the directory is missing or unreadable, so both conditions are
		// checked before the loop.
		if (dir.exists() && files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					if (file.getName().startsWith("skin_") && 
							new File(file.getAbsolutePath() + "/logo.png").exists() &&
									new File(file.getAbsolutePath() + "/widgetSettings.xml").exists()) {
						WidgetSkinLoader loader = new WidgetSkinLoader(context, file.getAbsolutePath() + "/", screenWidth, screenHeight);
						WidgetLayout layout = loader.load();
						// A settings file that does not load is skipped as well.
						if (layout == null) {
							continue;
						}
						SkinItem skinInfo = new SkinItem();
						// For example "skin_blue" gives the name "blue"; the title shown in the
						// list comes from the layout's backgroundFile.
						skinInfo.name = file.getName().replace("skin_", "");
						skinInfo.title = layout.backgroundFile;
						skinInfo.fontFile = layout.fontFile;
						skinInfo.pixelRatio = layout.pixelRatio;
						// Directories end with "/", and this exact string is compared with the
						// stored widget skin directory to mark the skin in use.
						skinInfo.directory = file.getAbsolutePath() + "/";
						skinInfo.logoPath = file.getAbsolutePath() + "/logo.png";
						skinInfo.status = SkinItem.SkinStatus.DOWNLOADED;
						skinItems.add(skinInfo);
					}
				}
			}
		}
		handler.sendEmptyMessage(2);

	}

	private class SkinListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return skinItems.size();
		}

		@Override
		public Object getItem(int position) {
			return skinItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One holder field is reused by every getView call; the click listener captures item and
		 * position instead of the holder.
		 */
		private SkinListAdapter.ViewHolder holder;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// New row views are inflated and styled once; recycled ones reuse the holder stored in
			// their tag.
			if (convertView == null) {
				holder = new SkinListAdapter.ViewHolder();
				convertView = inflater.inflate(R.layout.widget_select_item, null);

				holder.iconArea = (RelativeLayout) convertView.findViewById(R.id.rl_icon_area);
				holder.imageView = (ETNetworkImageView) convertView.findViewById(R.id.imageView1);
				holder.userCountView = (TextView) convertView.findViewById(R.id.tv_how_many_user);
				holder.titleView = (TextView) convertView.findViewById(R.id.textView_title);
				holder.toUseView = (TextView) convertView.findViewById(R.id.tv_to_use);
				holder.nowUseLayout = (LinearLayout) convertView.findViewById(R.id.ll_now_use);
				setButtonStyle(holder.toUseView);
				convertView.setTag(holder);
			} else {
				holder = (SkinListAdapter.ViewHolder) convertView.getTag();
			}

			final SkinItem item = skinItems.get(position);

			holder.titleView.setText(item.title);
			if (item.userCount == 0) {
				holder.userCountView.setVisibility(View.GONE);
			} else {
				holder.userCountView.setVisibility(View.VISIBLE);
				holder.userCountView.setText(String.format(getResources().getString(R.string.how_many_user), item.userCount * 2));
			}

			if (item.isBuiltin) {
				holder.iconArea.setBackgroundColor(getResources().getColor(R.color.color_007e8c));
				holder.imageView.setImageResource(R.drawable.widget_4_2);
			} else {
				holder.iconArea.setBackgroundColor(getResources().getColor(R.color.trans));
				holder.imageView.loadImage(item.logoPath, R.drawable.blank);

			}

			// Not-downloaded or downloading items show neither control; the item whose directory
			// equals the stored widget skin directory shows the in-use marker, and all others show
			// the use button.
			if (item.status == SkinItem.SkinStatus.NOT_DOWNLOAD ||
					item.status == SkinItem.SkinStatus.DOWNLOADING) {
				holder.toUseView.setVisibility(View.GONE);
				holder.nowUseLayout.setVisibility(View.GONE);
			} else if (item.directory.equals(userSettings.getWidgetSkinDir())) {
				holder.toUseView.setVisibility(View.GONE);
				holder.nowUseLayout.setVisibility(View.VISIBLE);
			} else {
				holder.toUseView.setVisibility(View.VISIBLE);
				holder.nowUseLayout.setVisibility(View.GONE);
			}

			// Reattached on every bind so a recycled row acts on the item it currently shows.
			holder.toUseView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getChosenWidgetSkinDir holds the directory confirmed last, so a second tap on
					// that skin opens no dialog.
					if (!userSettings.getChosenWidgetSkinDir().equals(item.directory)) {
						ConfirmDialog confirmDialog = new ConfirmDialog(SDCardSkinActivity.this);
						confirmDialog.setTitle(R.string.more_skin_18);
						confirmDialog.setPositiveButton(R.string.more_skin_17, new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Name and chosen directory are saved at once, while the widget
								// skin directory is stored only when rendering finishes and
								// message 4 arrives.
								userSettings.setWidgetSkinName(item.title);
								userSettings.setChosenWidgetSkinDir(item.directory);
								applySkin(item.directory, position);
								DiySkinActivity.refreshRequired = true;
							}
						});
						confirmDialog.setNegativeButton(R.string.btn_cancel, null);
						confirmDialog.setMessage(R.string.use_widget_skin);
						confirmDialog.show();
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			RelativeLayout iconArea;
			ETNetworkImageView imageView;
			TextView userCountView;
			TextView titleView;
			TextView toUseView;
			LinearLayout nowUseLayout;
		}
	}

	private void setButtonStyle(View v) {
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(getResources().getColor(R.color.color_0fceac));
		normalDrawable.setCornerRadius(6.0F);

		GradientDrawable clickDrawable = new GradientDrawable();
		clickDrawable.setColor(getResources().getColor(R.color.color_0fceac_click));
		clickDrawable.setCornerRadius(6.0F);

		// The first matching state set wins: the plain color applies only when the view is neither
		// focused, selected nor pressed; any of those states shows the click color.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { -android.R.attr.state_focused,
				-android.R.attr.state_selected, -android.R.attr.state_pressed },
				normalDrawable);
		bg.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_selected, -android.R.attr.state_pressed },
				clickDrawable);
		bg.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed }, clickDrawable);
		bg.addState(new int[] { android.R.attr.state_pressed }, clickDrawable);

		v.setBackgroundDrawable(bg);
	}

	/**
	 * Renders the time images into path + ".temp/", such as ".../skin_blue/.temp/", off the UI
	 * thread, then posts message 4 with the position and the path.
	 */
	public void applySkin(final String path, final int position) {
		// The path must end with "/", as the directories built in loadSkins do, because the temp
		// output folder is formed by appending ".temp/" to it; message 3 shows the loading view
		// while rendering runs.
		Thread myThread = new Thread(){
			@Override
			public void run() {
				applyingSkin = true;
				handler.sendEmptyMessage(3);
				WidgetSkinLoader loader = new WidgetSkinLoader(SDCardSkinActivity.this, path, screenWidth, screenHeight);
				WidgetLayout layout = loader.load();
				WidgetRenderer renderer = new WidgetRenderer();
				renderer.exportTimeImages(SDCardSkinActivity.this, path, layout, path + ".temp/");
				Message msg = new Message();
				msg.what =4;
				msg.arg2 = position;
				msg.obj = path;
				handler.sendMessage(msg);
				applyingSkin = false;
			}
			
		};
		myThread.start();
		
	}

}
