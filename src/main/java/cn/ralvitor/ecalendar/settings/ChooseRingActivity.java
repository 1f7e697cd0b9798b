/*
 * Browses external storage for an audio file to use as a ring and returns its path as "ringPath",
 * where an empty path means the default ring. loadDirectory lists one folder, keeps only
 * subfolders and audio files, and puts three fixed rows ahead of them: a jump to /sdcard, one
 * folder up, and the default ring. The click listener tells these rows apart by position and the
 * rest by type. RingAdapter gives real audio rows a play button that plays the file through the
 * one shared MediaPlayer, which is released in onDestroy.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.weather.cool.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChooseRingActivity extends Activity {
	private ListView listView;
	/**
	 * Backs the list shown; loadDirectory clears and refills it on every folder change, and
	 * RingAdapter reads it directly.
	 */
	private List<SortableItem> entries = new ArrayList<SortableItem>();
	private File currentDir = new File(Environment.getExternalStorageDirectory().getPath());
	RingAdapter adapter;
	/**
	 * Created in onCreate and reused for every preview; playRing resets it before each new file.
	 */
	private MediaPlayer player;

	private void initViews() {
		listView = (ListView) findViewById(R.id.filder_listView1);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 jumps to /sdcard, 1 goes up one folder, 2 picks the default ring
				switch (position) {
				case 0:
					currentDir = new File("/sdcard");
					loadDirectory(currentDir.getAbsolutePath());
					break;
				case 1:
					// At a folder whose parent is the root nothing happens, so browsing never goes
					// up to /.
					if (!currentDir.getParent().equals("/")) {
						currentDir = currentDir.getParentFile();
						loadDirectory(currentDir.getAbsolutePath());
					}
					break;
				case 2:
					Intent defaultResult = new Intent();
					defaultResult.putExtra("ringPath", "");
					setResult(RESULT_OK, defaultResult);
					finish();
					break;
				default:
					// Only types 6 and 4 can reach here, since loadDirectory keeps nothing else
					// after the three fixed rows.
					SortableItem entry = entries.get(position);
					switch (entry.type) {
					case 6: // folder
						currentDir = new File(entry.summary);
						loadDirectory(currentDir.getAbsolutePath());
						break;
					case 4: // audio
						File file = new File(entry.summary);
						// The limit is 3 * 1024 * 1024 = 3145728 bytes; a file of that size or
						// larger shows a toast and the picker stays open.
						if (file.length() >= 3 * 1024 * 1024) {
							Toast.makeText(ChooseRingActivity.this, "只能选择3M以下音频文件,请重新选择", Toast.LENGTH_SHORT).show();
						} else {
							Intent fileResult = new Intent();
							fileResult.putExtra("ringPath", file.getAbsolutePath());
							setResult(RESULT_OK, fileResult);
							finish();
						}
						break;
					}
					break;
				}			
			}
		});
		loadDirectory(currentDir.getAbsolutePath());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_ring_activity);
		player = new MediaPlayer();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		player.stop();
		player.release();
		super.onDestroy();
	}

	private boolean matchesAnySuffix(String name, String[] suffixes) {
		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	private void loadDirectory(String dir) {
		setTitle(dir);
		entries.clear();
		// listFiles gives null for an unreadable or missing folder, and then only the three fixed
		// rows are shown.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				SortableItem item = new SortableItem();
				if (f.isDirectory()) {
					item.name = f.getName();
					item.summary = f.getAbsolutePath();
					item.type = 6;
				} else {
					item.name = f.getName();
					item.summary = f.getAbsolutePath();
					long size = f.length();
					// Sizes are truncated, not rounded. 999 gives "999B". 1000 gives 0 and
					// 1000*100/1024 = 97, so "0.97K". 2621440 gives 2 and 524288*100/1048576 = 50,
					// so "2.50M".
					if (size < 1000) {
						item.secondaryName = size + "B";
					} else if (size < 1024000) {
						item.secondaryName = String.format(Locale.US, "%d.%02dK", size / 1024, (size % 1024) * 100 / 1024);
					} else {
						item.secondaryName = String.format(Locale.US, "%d.%02dM", size / (1024 * 1024), (size % (1024 * 1024)) * 100
								/ (1024 * 1024));
					}

					// The checks run in this order and the first matching suffix list wins, so a
					// name that matches two lists gets the earlier type.
					if (matchesAnySuffix(item.name, getResources().getStringArray(R.array.fileEndingImage))) {// 图片
						item.type = 1;
					} else if (matchesAnySuffix(item.name, getResources()
							.getStringArray(R.array.fileEndingWebText))) {// 文本
						item.type = 2;
					} else if (matchesAnySuffix(item.name, getResources().getStringArray(R.array.fileEndingPackage))) {// 安装包
						item.type = 3;
					} else if (matchesAnySuffix(item.name, getResources().getStringArray(R.array.fileEndingAudio))) {// 音频
						item.type = 4;
					} else {
						item.type = 5;
					}
				}
				// Only audio files, folders and parent entries are listed
				if (item.type == 4 || item.type == 6
						|| item.type == 7) {
					entries.add(item);
				}
			}
		}
		// Sorted by SortableItem's own ordering before the fixed rows go in, so those rows stay at
		// positions 0 to 2 whatever the order.
		Collections.sort(entries);

		// append the default ring text entry, and move to 0 of entries
		SortableItem defaultRingItem = new SortableItem();
		defaultRingItem.name = "使用默认铃声";
		defaultRingItem.summary = "";
		defaultRingItem.type = 4;
		entries.add(0, defaultRingItem);

		// append the up folder entry, and move to 0 of entries
		SortableItem upItem = new SortableItem();
		upItem.name = "..";
		upItem.type = 7;
		entries.add(0, upItem);

		// append the current folder entry, and move to 0 of entries
		SortableItem currentItem = new SortableItem();
		currentItem.name = ".";
		currentItem.type = 6;
		// Each fixed row is inserted at 0, so the final order is ".", "..", then the default ring,
		// matching positions 0, 1 and 2 in the click listener.
		entries.add(0, currentItem);

		// A new adapter is built for each folder; it holds the same entries list.
		adapter = new RingAdapter(entries);
		listView.setAdapter(adapter);
	}
	
	class RingViewHolder {
		public Button playButton;
		public ImageView icon;
		public TextView titleView;
		public TextView sizeView;
	}

	public class RingAdapter extends BaseAdapter {
		private List<SortableItem> items;

		private RingAdapter(List<SortableItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			RingViewHolder holder;
			if (view == null) {
				holder = new RingViewHolder();
				view = getLayoutInflater().inflate(R.layout.choose_ring_item, null);			
				holder.icon = (ImageView) view.findViewById(R.id.icon_imageView1);
				holder.titleView = (TextView) view.findViewById(R.id.filename_textview);
				holder.sizeView = (TextView) view.findViewById(R.id.textView1);
				holder.playButton = (Button) view.findViewById(R.id.btn_play);
				view.setTag(holder);
			}else{
				holder = (RingViewHolder) view.getTag();
			}

			final SortableItem item = entries.get(position);
			holder.titleView.setText(item.name);
			holder.sizeView.setText(item.secondaryName);
			switch (item.type) {
			case 6:
				holder.icon.setImageResource(R.drawable.blank);
				break;
			case 7:
				holder.icon.setImageResource(R.drawable.blank);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.blank);
				// Row 2 is the default ring, which has an empty path and no size, so only real
				// audio rows get a play button and a size.
				if(position!=2)
				{
					holder.playButton.setVisibility(View.VISIBLE);
					holder.sizeView.setVisibility(View.VISIBLE);
					holder.playButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							playRing(item.summary);						
						}
					});
					// Returning here skips the GONE lines below, which every other row needs
					// because a recycled view may still show a play button.
					return view;
				}
				break;
			default:
				holder.icon.setImageResource(R.drawable.blank);
			}
			holder.playButton.setVisibility(View.GONE);
			holder.sizeView.setVisibility(View.GONE);
			return view;
		}
	}
	
	private void playRing(String path)
	{ 
	    try
	    { 
	    	  // reset puts the player back to idle, which setDataSource requires after an earlier
	    	  // preview, and prepare blocks until the file is ready. An IOException from these
	    	  // calls is caught and nothing plays.
	    	  player.reset();
	          player.setDataSource(path);
	          player.prepare();
	          player.start(); 
	    }
	    catch(IOException e) 
	    { 
	            
	    } 
	}
}
