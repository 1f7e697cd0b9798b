/*
 * Shows the notebook groups as a list the caller picks from, returning the chosen group's id,
 * image and label as the activity result. A background thread reads the non-deleted groups and
 * their event counts, then posts message 1 to the handler. On the UI thread, the handler wraps
 * those groups with built-in rows and refreshes the adapter. The add and edit screens are started
 * for a result, and a successful result reloads the list. Sync updates reach update(), which swaps
 * a group's image path and posts message 2 so the handler decodes the new cover into the matching
 * view.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.LoginNoticeDialog;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.sync.SyncDataBuilder;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NoteBookGroupActivity extends EFragmentActivity implements View.OnClickListener, Observer {
	private GroupAdapter adapter = null;
	/**
	 * Rows shown by the adapter, in display order; only the UI thread rebuilds it, on message 1.
	 * Positions up to the adapter's standardNoteIndex are built-in rows, not database groups.
	 */
	private ArrayList<EcalendarNoteBookGroupBean> groups = new ArrayList<EcalendarNoteBookGroupBean>();
	private ListView listView;
	private Button addButton, backButton;
	/**
	 * The single cover bitmap decoded by message 2; it is recycled in onDestroy.
	 */
	private Bitmap cover = null;
	private Activity activity;
	private SyncDataBuilder syncManager;
	/**
	 * Set from the isAdd extra. When true, the id -2 row and the id -32 row are left out, so the
	 * default group sits at position 0.
	 */
	private boolean addMode = false;
	/**
	 * Event type used for every count; taken from the type extra, and set to NOTE when the extra
	 * is missing or empty. Only TASK adds the system calendar row.
	 */
	private String noteType = "NOTE";

	private ConfirmDialog noticeDialog = null;
	private DefaultBgManager adManager;
	/**
	 * Set from the choose extra; it only changes the title text, since an item click returns a
	 * result in every mode.
	 */
	private boolean chooseMode = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAlive) {
				return;
			}
			// Message 1 carries the list from loadGroups, which may be null; message 2 carries the
			// old&new image string posted by update().
			switch (msg.what) {
			case 1:
				// 读取分组信息
				groups.clear();
				CalendarDbManager dbManager = CalendarDbManager.getInstance(NoteBookGroupActivity.this);
				if (!addMode) {
					EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
					group.id = -2;
					group.image = "";
					group.labelName = CategoryNames.getCategoryName(activity, -2, TextUtils.equals("NOTE",
							noteType));
					group.noteCount = dbManager.countEvents(-2, true, noteType);
					groups.add(group);
				}
				// 添加默认分组
				EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
				group.id = -1;
				group.image = "";
				group.labelName = getResources().getString(R.string.defaultgroup);
				group.noteCount = dbManager.countEvents(-1, true, noteType);
				groups.add(group);
				ArrayList<EcalendarNoteBookGroupBean> list = (ArrayList<EcalendarNoteBookGroupBean>) msg.obj;
				if (list != null) {
					groups.addAll(list);
				}
				// Appended after the database groups. A noteCount of -1 makes getView hide the
				// count, and getView also hides the edit button for id -32.
				if (!addMode && noteType.equals("TASK")) {
					EcalendarNoteBookGroupBean sysCalendarGroup = new EcalendarNoteBookGroupBean();
					sysCalendarGroup.id = -32;
					sysCalendarGroup.image = "";
					sysCalendarGroup.labelName = getResources().getString(R.string.isopensyscalendar);
					sysCalendarGroup.noteCount = -1;
					groups.add(sysCalendarGroup);
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
				int padding = CommonUtils.dipToPx(ApplicationManager.getInstance(), 8.0F);
				// Two items per row with three gaps. For example, on a 1080 px wide screen where 8
				// dp is 24 px, this gives (1080 - 72) / 2 = 504 px.
				int itemWidth = (screenWidth - (padding * 3)) / 2;
				// The adapter reads groups directly, so any later load only needs a change
				// notification.
				if (adapter == null) {
					adapter = new GroupAdapter(NoteBookGroupActivity.this);
					adapter.setItemWidth(itemWidth);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// parts[0] is the tag to look up and parts[1] is the file to decode; update() only
				// posts data that has at least two parts.
				String parts[] = msg.obj.toString().split("&");
				ImageView imageView = (ImageView) listView.findViewWithTag(parts[0]);
				if (imageView != null) {
					// Only one decoded cover is held. The previous one is recycled before the next
					// is decoded only when this view shows it; another group's view still draws it.
					if (cover != null && imageView.getDrawable() instanceof BitmapDrawable
							&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() == cover) {
						cover.recycle();
						cover = null;
					}
					cover = BitmapFactory.decodeFile(parts[1]);
					imageView.setImageBitmap(cover);
				}
				break;
			}

		};
	};

	/**
	 * Queries off the UI thread and hands the list to the handler as message 1, so each call
	 * replaces the whole groups list. Cursor columns 0 to 6 are read as id, sid, flag, isSync,
	 * labelName, image and time. A null cursor still posts an empty list, so the built-in rows
	 * still appear.
	 */
	@SuppressWarnings("unchecked")
	private void loadGroups(final Context context) {
		// 读取分组信息
		new Thread() {

			@Override
			public void run() {
				CalendarDbManager dbManager = CalendarDbManager.getInstance(context);
				ArrayList<EcalendarNoteBookGroupBean> list = new ArrayList<EcalendarNoteBookGroupBean>();
				EcalendarNoteBookGroupBean group;
				Cursor cursor = dbManager.queryNoteBookGroupsNotDeleted();
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							group = new EcalendarNoteBookGroupBean();
							group.id = cursor.getInt(0);
							group.sid = cursor.getString(1);
							group.flag = cursor.getInt(2);
							group.isSync = cursor.getInt(3);
							group.labelName = cursor.getString(4);
							group.image = cursor.getString(5);
							group.time = cursor.getInt(6);
							// One extra count query per group, filtered by the current noteType.
							group.noteCount = dbManager.countEvents(group.id, true, noteType);
							list.add(group);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				handler.obtainMessage(1, list).sendToTarget();
			}
		}.start();
	}

	class NoteItemHolder {
		TextView countView;
		TextView labelView;
		ETNetworkImageView coverView;
		ETNetworkImageView extraCoverView;
		ImageView editButton;
	}

	/**
	 * Binds groups to notebookgroup_item views. The holder field is reassigned on every getView
	 * call, so it only refers to the row currently being bound.
	 */
	class GroupAdapter extends SelectableAdapter {
		private Activity activity;
		NoteItemHolder holder;
		private int itemWidth;

		public void setItemWidth(int itemWidth) {
			this.itemWidth = itemWidth;
		}

		public GroupAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.notebookgroup_item, null);
				holder = new NoteItemHolder();
				holder.countView = (TextView) view.findViewById(R.id.textView5);
				holder.labelView = (TextView) view.findViewById(R.id.textView4);
				holder.coverView = (ETNetworkImageView) view.findViewById(R.id.imageView3);
				holder.extraCoverView = (ETNetworkImageView) view.findViewById(R.id.imageView4);
				holder.editButton = (ImageView) view.findViewById(R.id.imageView1);
				view.setTag(holder);
			} else {
				holder = (NoteItemHolder) view.getTag();
			}
			final EcalendarNoteBookGroupBean item = groups.get(position);
			// Index of the last built-in row. It is 1 when rows -2 and -1 lead the list, and 0 in
			// add mode, where only -1 does. Those rows get the folder icon and no edit button.
			int standardNoteIndex = 0;
			if (!addMode)
				standardNoteIndex = 1;
			if (item != null) {

				// Built-in rows and groups with no image show the default folder icon. Any other
				// group loads its image through ETNetworkImageView and shows the extra cover view.
				if (item.id == -2 || position <= standardNoteIndex || TextUtils.isEmpty(item.image)) {
					holder.extraCoverView.setVisibility(View.GONE);
					holder.coverView.setImageResource(R.drawable.folder_normal);
				} else {
					holder.extraCoverView.setVisibility(View.VISIBLE);
					holder.coverView.loadImage(item.image, -1);
				}
			}

			if (item != null && position < groups.size()) {
				// A count of -1 hides the count, which applies to the system calendar row. A count
				// of 0 shows the empty text, and a count such as 5 shows 5 followed by the tiao
				// string.
				if (item.noteCount == -1) {
					holder.countView.setVisibility(View.GONE);
				} else {
					holder.countView.setVisibility(View.VISIBLE);
					holder.countView.setText(item.noteCount == 0 ? activity.getResources().getString(
							R.string.group_no_data)
							: item.noteCount + activity.getResources().getString(R.string.tiao));
				}
				holder.labelView.setText(item.labelName);
				if (position > standardNoteIndex) {
					holder.editButton.setVisibility(View.VISIBLE);
					// The position is stored as the tag, so the listener reads the row index at
					// click time rather than at bind time.
					holder.editButton.setTag("" + position);
					holder.editButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final int index = Integer.parseInt(v.getTag().toString());
							final EcalendarNoteBookGroupBean group = groups.get(index);
							final ListDialog listDialog = new ListDialog(activity, activity.getResources()
									.getStringArray(R.array.nbGroupEdit), new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Option 0 edits: it opens NoteAddGroupActivity with the group
									// id under request code 1, so onActivityResult reloads on
									// success.
									if (position == 0) {
										if (group != null && index < groups.size()) {
											int catid = group.id;
											Intent intent = new Intent(activity, NoteAddGroupActivity.class);
											intent.putExtra("noteGroupId", catid);
											activity.startActivityForResult(intent, 1);
										}
									} else if (position == 1) {
										// Option 1 deletes, but only when the group has no events
										// of any type (false with an empty type). Otherwise the
										// notice dialog, created once and then reused, is shown
										// instead.
										CalendarDbManager calendarDb = CalendarDbManager
												.getInstance(ApplicationManager.appContext);
										int count = calendarDb.countEvents(group.id, false, "");
										if (count == 0) {
											// Flag 7 and isSync 0 are set before either path. A
											// group with no sid is removed from the database
											// directly. A group with a sid is rewritten with those
											// values and the sync service is notified, but only if
											// its shown noteCount is also 0.
											group.isSync = 0;
											group.flag = 7;
											if (TextUtils.isEmpty(group.sid)) {
												calendarDb.deleteNoteBookGroup(group.id);
											} else {
												if (group.noteCount == 0) {
													calendarDb.replaceNoteBookGroup(group);
													SynService.notifyDataChanged(activity);
												}
											}
											CalendarSettings.getInstance(activity).setLegacyAlpha(true);

											// Reloads the list from the database, then posts a
											// RecordTag with the group id and 2 to EventBus
											// subscribers.
											loadGroups(activity.getApplicationContext());

											de.greenrobot.event.EventBus.getDefault().post(
													new RecordTag(group.id, 2, group.labelName));

										} else {
											if (noticeDialog == null) {
												noticeDialog = new ConfirmDialog(NoteBookGroupActivity.this);
												noticeDialog.setTitle(R.string.notice);
												noticeDialog.setMessage(getResources().getString(R.string.cannotDelGroup));
												noticeDialog.setPositiveButton(R.string.btn_ok, null);
											}
											noticeDialog.show();
										}
									}

								}
							});
							// Any key event, including Back, cancels the dialog and is consumed.
							listDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									listDialog.cancel();
									return true;
								}
							});
							listDialog.show();
						}
					});
				} else {
					holder.editButton.setVisibility(View.GONE);
				}
				if (item.id == -32) {
					holder.editButton.setVisibility(View.GONE);
				}

			}
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 comes from the add button and request code 1 from the edit option. Both
		// reload on RESULT_OK, and only an add also shows the login notice.
		if (resultCode == RESULT_OK && requestCode == 2) {
			LoginNoticeDialog.showNoticeDialog(this);
		}
		if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
			loadGroups(getApplicationContext());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			closeActivity();
		} else if (v == addButton) {
			Intent intent = new Intent(this, NoteAddGroupActivity.class);
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notebookgroup);
		activity = this;
		noteType = getIntent().getStringExtra("type");
		chooseMode = getIntent().getBooleanExtra("choose", false);
		if (TextUtils.isEmpty(noteType)) {
			noteType = "NOTE";
		}
		addMode = getIntent().getBooleanExtra("isAdd", false);

		syncManager = SyncDataBuilder.getInstance(this);
		syncManager.addObserver(this);
		RelativeLayout root = (RelativeLayout) findViewById(R.id.rl_root);
		applyTheme(root);
		// initViews must run before reportShow, which uses the adManager it sets, and before
		// loadGroups posts its result, which needs listView.
		initViews();
		PeacockManager peacockManager = PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir);
		adManager.reportShow(peacockManager, 1);
		loadGroups(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops sync callbacks and frees the last decoded cover.
		syncManager.deleteObserver(this);
		if (cover != null) {
			if (!cover.isRecycled()) {
				cover.recycle();
			}
			cover = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		adManager = DefaultBgManager.getInstance(getApplicationContext());
		backButton = (Button) findViewById(R.id.Button_back);
		addButton = (Button) findViewById(R.id.Button_add);
		listView = (ListView) findViewById(R.id.listView);
		TextView tvTitle = (TextView) findViewById(R.id.textView_date);
		addButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		if (chooseMode) {
			tvTitle.setText(getResources().getString(R.string.choose_book));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Every row, built-in ones included, is returned to the caller as catid, image and
				// labelName, and the screen then closes.
				EcalendarNoteBookGroupBean group = groups.get(position);
				if (group != null) {
					int catid = group.id;
					Intent intent = new Intent();
					intent.putExtra("catid", catid);
					intent.putExtra("image", group.image);
					intent.putExtra("labelName", group.labelName);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Called by SyncDataBuilder with an old&new image string. On its own thread, after a 300 ms
	 * pause, it replaces the image of the first group whose image equals the old value and posts
	 * the data as message 2. Strings with fewer than two parts, or with no matching group, are
	 * ignored.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String parts[] = data.toString().split("&");
				if (parts.length < 2) {
					return;
				}
				for (int i = 0; i < groups.size(); i++) {
					EcalendarNoteBookGroupBean group = groups.get(i);
					if (parts[0].equals(group.image)) {
						group.image = parts[1];
						Message message = new Message();
						message.what = 2;
						message.obj = data;
						handler.sendMessage(message);
						return;
					}
				}
			}
		}.start();
	}
}
