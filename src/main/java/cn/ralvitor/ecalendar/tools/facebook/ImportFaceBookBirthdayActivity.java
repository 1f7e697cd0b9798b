/*
 * Imports birthdays of the signed-in user and their friends from the Facebook Graph API into the
 * local calendar database, then opens the app-request dialog in a WebView for the chosen friends.
 * onCreate starts login on a background thread, and the login callback runs loadFriends on another
 * thread, which fills the shared friends list and posts message 2 so the handler builds the
 * adapter on the UI thread. Row taps and the select-all toggle flip each entry's selected flag and
 * post message 7 to refresh the selected/total label. Saving runs saveBirthdays on a worker
 * thread, which writes the selected entries and posts message 4 so the handler shows the invite
 * page built from the collected ids.
 */
package cn.ralvitor.ecalendar.tools.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportFaceBookBirthdayActivity extends EFragmentActivity implements View.OnClickListener {
	/**
	 * List adapter over the activity's friends list, created only in the handler's message 2,
	 * after loadFriends has finished adding entries.
	 */
	class BirthdayAdapter extends BaseAdapter {
		ImportFaceBookBirthdayActivity.ViewHolder holder;
		ImageLoader imageLoader;
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(final int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Every row reports id 0, so click handling relies on the position argument instead.
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				inflater = LayoutInflater.from(ImportFaceBookBirthdayActivity.this);
				view = inflater.inflate(R.layout.import_facebook_birthday_activity_item, null);
				holder = new ImportFaceBookBirthdayActivity.ViewHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.imageView1);
				holder.checkBoxView = (ImageView) view.findViewById(R.id.imageView2);
				holder.nameView = (TextView) view.findViewById(R.id.textView1);
				holder.birthdayView = (TextView) view.findViewById(R.id.textView2);
				view.setTag(holder);
			} else {
				holder = (ImportFaceBookBirthdayActivity.ViewHolder) view.getTag();
			}
			final FriendBirthday friend = friends.get(position);
			holder.nameView.setText(friend.friendName);
			holder.birthdayView.setText(friend.birthday);
			// An avatar is fetched only when none is cached on the friend and a picture URL
			// exists; an empty URL falls through to the blank-image branch.
			if ((friend.avatar == null) && !friend.pictureUrl.equals("")) {
				if (imageLoader == null) {
					imageLoader = new ImageLoader(AppConstants.iconDir);
				}
				// The row's ImageView is tagged with the URL so the async callback can locate it
				// by tag and skip the update when no view currently carries that URL.
				holder.avatarView.setTag(friend.pictureUrl);
				// Whatever loadBitmap returns straight away is kept; when it is null a blank image
				// is shown until the callback stores the bitmap on the friend and sets it on the
				// tagged view.
				friend.avatar = imageLoader.loadBitmap(friend.pictureUrl, new ImageLoader.BitmapCallback() {
					@Override
					public void onBitmapLoaded(final Bitmap bitmap, final String url) {
						friend.avatar = bitmap;
						final ImageView image = (ImageView) listView.findViewWithTag(url);
						if (image != null) {
							image.setImageBitmap(friend.avatar);
						}
					}
				});
				if (friend.avatar == null) {// 默认图片
					holder.avatarView.setImageBitmap(null);
				} else {// 获取到图片设置
					holder.avatarView.setImageBitmap(friend.avatar);
				}
			} else if (friend.avatar != null) {
				holder.avatarView.setTag(friend.pictureUrl);
				holder.avatarView.setImageBitmap(friend.avatar);
			} else {
				holder.avatarView.setTag(null);
				holder.avatarView.setImageBitmap(null);
			}
			if (friend.selected) {
				holder.checkBoxView.setImageResource(R.drawable.check_box_sel);
			} else {
				holder.checkBoxView.setImageResource(R.drawable.check_box_bg);
			}
			return view;
		}
	}

	/**
	 * One row of the import list, built from a Graph API JSON object; month, day and year are
	 * parsed from the "month/day/year" birthday string and stay 0 for any missing part.
	 */
	class FriendBirthday {
		public String friendId = "";
		public String friendName = "";
		public String birthday = "";
		public Bitmap avatar;
		public String pictureUrl = "";
		/**
		 * Every entry is created with this set to true in loadFriends, so the list starts fully
		 * selected.
		 */
		public boolean selected = false;
		int year;
		int month;
		int day;
	}

	class ViewHolder {
		ImageView avatarView;
		ImageView checkBoxView;
		TextView nameView;
		TextView birthdayView;
	}

	private Context appContext;
	private SyncSettings syncManager;
	private FacebookTokenStore facebookManager;
	/**
	 * Shows "selected/total", written by handler messages 2 and 7.
	 */
	private TextView countView;// 选择数量
	private ToggleButton selectAllToggle;// 全选控制按钮
	private ListView listView;
	/**
	 * Written by the loadFriends background thread, then read on the UI thread by the adapter and
	 * click handlers once message 2 has been handled.
	 */
	private ArrayList<FriendBirthday> friends = new ArrayList<FriendBirthday>();
	private Button saveButton;
	private LinearLayout bgLayout;
	private LinearLayout bottomLayout;
	private FacebookAuthHelper.FacebookAuthCallback facebookCallback;
	private BirthdayAdapter adapter;
	private ProgressDialog progressDialog;
	private String meJson = "";
	/**
	 * Comma-separated ids of the saved friends, each followed by a comma (for example "12,34,"),
	 * appended after "to=" in the invite URL.
	 */
	private String selectedIds = "";

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Prefix of the app-request dialog URL; showInviteDialog appends selectedIds and then
	 * redirectSuffix.
	 */
	private String inviteUrlPrefix = "https://m.facebook.com/dialog/apprequests?" + "app_id="
			+ "YOUR_FACEBOOK_APP_ID" + "&message=我正在使用天气万年历管理生日，简单方便，你也快来试试喔&to=";

	/**
	 * Its host is what shouldOverrideUrlLoading matches to recognise the end of the invite flow.
	 */
	private String redirectSuffix = "&redirect_uri=http://calendar.example/oauth/facebook_callback";
	private String fullInviteUrl = "";
	/**
	 * Set by message 4 once saving succeeded, so the back key closes the screen with RESULT_OK.
	 */
	private boolean importDone = false;

	/**
	 * Null or empty URLs are ignored so the WebView is never asked to load them.
	 */
	private void loadPage(final String url) {
		if ((url != null) && !"".equals(url)) {
			webView.loadUrl(url);
		}
	}

	private SyncSettings appSyncManager = null;

	/**
	 * Runs on a worker thread so database queries and writes stay off the UI thread, and reports
	 * back through the handler.
	 */
	private void saveBirthdays(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// An empty list sends 5, which the handler only uses to hide the spinner, so no
				// success toast or invite page follows.
				if (friends.size() < 1) {
					handler.sendEmptyMessage(5);
					return;
				}
				final CalendarDbManager db = CalendarDbManager.getInstance(context);
				selectedIds = "";
				for (final FriendBirthday friend : friends) {
					// Only selected entries with a parsed day are stored; a birthday such as "08"
					// gives day 0 and is skipped, and its id is not added to selectedIds.
					if (friend.selected && (friend.day != 0)) {
						if (friend.selected) {
							selectedIds += friend.friendId + ",";
						}

						FestivalTableDataBean festivalTableDataBean = new FestivalTableDataBean();
						festivalTableDataBean.isNormal = 1;
						// Solar and n-prefixed date fields are given the same values, with the
						// reminder time fixed at 10:00.
						festivalTableDataBean.syear = friend.year;
						festivalTableDataBean.smonth = friend.month;
						festivalTableDataBean.sdate = friend.day;
						festivalTableDataBean.nyear = festivalTableDataBean.syear;
						festivalTableDataBean.nmonth = festivalTableDataBean.smonth;
						festivalTableDataBean.ndate = festivalTableDataBean.sdate;
						festivalTableDataBean.shour = 10;
						festivalTableDataBean.sminute = 0;
						festivalTableDataBean.nhour = festivalTableDataBean.shour;
						festivalTableDataBean.nminute = festivalTableDataBean.sminute;


						DataFestival4BirBean dataFestival4BirBean = new DataFestival4BirBean();
						dataFestival4BirBean.peoples.name = friend.friendName;
						dataFestival4BirBean.peoples.icon = friend.pictureUrl;

						festivalTableDataBean.title = friend.friendName;
						festivalTableDataBean.isRing = 2;
						festivalTableDataBean.cycle = 1;
						festivalTableDataBean.lineType = 2;
						festivalTableDataBean.sub_catid = 1003;
						Calendar start = Calendar.getInstance();
						// Calendar months are zero-based, so smonth 3 (March) becomes index 2.
						start.set(festivalTableDataBean.syear, festivalTableDataBean.smonth - 1,
								festivalTableDataBean.sdate, festivalTableDataBean.shour, festivalTableDataBean.sminute);
						festivalTableDataBean.time = start.getTimeInMillis();
						festivalTableDataBean.update_time = System.currentTimeMillis();
						festivalTableDataBean.birthdayBean = dataFestival4BirBean;
						festivalTableDataBean.data = festivalTableDataBean.getFestivalDataStr();

						// Looks up an existing event matching this bean's title and date; its
						// first column is taken as the id so a repeated import updates the row
						// rather than adding a copy.
						Cursor existing = db.queryEventsByTitleDate(festivalTableDataBean);
						// 获取要更新的对应的id
						if ((existing != null) && existing.moveToFirst()) {
							festivalTableDataBean.id = existing.getInt(0);
							festivalTableDataBean.flag = 6;
						} else {
							festivalTableDataBean.flag = 5;
						}
						// The cursor is closed whether or not a row was found, before the write
						// happens.
						if (existing != null) {
							existing.close();
						}
						// Update is chosen when id differs from -1, which the lookup above sets
						// when a match exists; otherwise a new row is inserted.
						if (festivalTableDataBean.id != -1) {// 更新一条festivalTableDataBean
							db.updateEvent(festivalTableDataBean);
						} else {// 插入一条festivalTableDataBean
							db.insertEvent(festivalTableDataBean);
						}
					}
				}
				// Sent only after every entry is written, so the invite URL built on message 4
				// sees the complete selectedIds.
				handler.sendEmptyMessage(4);
			}
		}.start();
	}

	private void startOAuth(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// Message 1 makes the handler show the "Loading..." dialog on the UI thread, which
				// message 2 or 6 later dismisses.
				handler.sendEmptyMessage(1);
				FacebookAuthHelper.ensureLogin(ImportFaceBookBirthdayActivity.this, facebookCallback);
			}
		}.start();
	}

	/**
	 * Builds the invite URL from the saved ids and loads it in the layout's WebView with
	 * JavaScript and DOM storage enabled; webView stays null until this runs, which the back-key
	 * and onDestroy handling depend on.
	 */
	private void showInviteDialog() {
		fullInviteUrl = inviteUrlPrefix + selectedIds + redirectSuffix;
		webView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		loadPage(fullInviteUrl);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Reaching the redirect host ends the flow: the result is set to RESULT_OK and the
				// screen closes.
				if (url.contains("http://calendar.example")) {
					CommonUtils.log(">>>>> shouldOverrideUrl finished <<<");
					setResult(RESULT_OK);
					finish();
				} else {
					CommonUtils.log(">>>>> shouldOverrideUrl load url >>> " + url);
					// Every other URL is loaded in this same WebView, and returning true stops the
					// system from handling it elsewhere.
					loadPage(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				CommonUtils.log(">>>>> onPageStarted: " + url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {
				// The spinner shown on save stays visible until the invite page finishes, and the
				// background layout is hidden at the same point.
				if (newProgress == 100) {
					bgLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.INVISIBLE);
				}
				super.onProgressChanged(view, newProgress);
				CommonUtils.log(">>>>> onProgressChanged: " + newProgress);
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// A cancelled result for request code 999 closes this screen; other results go to the
		// superclass only.
		if ((resultCode == RESULT_CANCELED) && (requestCode == 999)) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(final View v) {
		if (v == selectAllToggle) {// 选择全选
			// A checked toggle clears every entry and sets the count to 0; otherwise every entry
			// is selected and the count becomes the list size.
			if (selectAllToggle.isChecked()) {// 取消全选
				for (final FriendBirthday friend : friends) {
					friend.selected = false;
				}
				selectedCount = 0;
			} else {// 全选
				for (final FriendBirthday friend : friends) {
					friend.selected = true;
				}
				selectedCount = friends.size();
			}
			adapter.notifyDataSetChanged();
			// Message 7 rewrites the selected/total label from selectedCount and totalCount.
			handler.sendEmptyMessage(7);
		} else if (v == saveButton) {
			// The visible spinner also blocks row taps until message 5 or the invite page's
			// completion hides it.
			progressBar.setVisibility(View.VISIBLE);
			saveBirthdays(this);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_facebook_birthday_activity);
		appContext = getApplicationContext();
		syncManager = SyncSettings.getInstance(appContext);
		facebookManager = FacebookTokenStore.getInstance(appContext);
		appSyncManager = SyncSettings.getInstance(getApplicationContext());
		saveButton = (Button) findViewById(R.id.Button_save);
		saveButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView1);
		bgLayout = (LinearLayout) findViewById(R.id.LinearLayout_bg);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		progressBar.setVisibility(View.INVISIBLE);
		selectAllToggle = (ToggleButton) findViewById(R.id.toggleButton1);
		selectAllToggle.setOnClickListener(this);
		countView = (TextView) findViewById(R.id.tv_count);
		// Login success and cancel both arrive through this callback; cancel posts message 6,
		// which drops the dialog and clears WebView cookies.
		facebookCallback = new FacebookAuthHelper.FacebookAuthCallback() {
			@Override
			public void onCancel() {
				handler.sendEmptyMessage(6);
			}

			@Override
			public void onLoginSuccess(final String accessToken, final String id, final String userName,
					final String myselfInfo) {
				// Friends are fetched on a fresh thread; meJson must be set before loadFriends
				// runs because loadFriends parses it for the user's own entry.
				new Thread(new Runnable() {
					@Override
					public void run() {
						meJson = myselfInfo;
						loadFriends(ImportFaceBookBirthdayActivity.this, accessToken);
					}
				}).start();
			}
		};
		startOAuth(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Taps are ignored while the spinner is visible, so the selection cannot change
				// during a save.
				if (progressBar.getVisibility() == View.VISIBLE) {
					return;
				}
				if (friends.get(position).selected) {
					friends.get(position).selected = false;
					selectedCount--;
				} else {
					if (!friends.get(position).selected) {
						friends.get(position).selected = true;
						selectedCount++;
					}
				}

				adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(7);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
		}
		super.onDestroy();
	}

	/**
	 * 监听返回事件，如果能返回则点击返回
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)) {
			if (importDone) {
				this.setResult(RESULT_OK);
				finish();
			}
			if (webView.canGoBack()) {
				webView.goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Theming is reapplied to the background layout each time the screen returns to the
		// foreground.
		super.applyTheme(bgLayout);
	}

	private int selectedCount = 0;
	/**
	 * Set in message 2 to the list size and used as the denominator of the count label.
	 */
	private int totalCount = 0;

	/**
	 * Runs on a background thread: adds the user's own entry from meJson first, then the friends
	 * returned by the Graph API, and always ends by posting message 2.
	 */
	private void loadFriends(final Context context, final String accessToken) {
		final HttpManager httpManager = HttpManager.getInstance();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("access_token", accessToken);
		params.put("fields", "id,name,birthday,picture");

		// 添加自己生日
		try {
			if ((meJson != null) && !meJson.equals("")) {
				JSONObject meObject = new JSONObject(meJson);
				FriendBirthday friend = new FriendBirthday();
				friend.selected = true;
				friend.friendId = meObject.has("id") ? meObject.getString("id") : "";
				friend.friendName = meObject.has("name") ? meObject.getString("name") : "";
				friend.birthday = meObject.has("birthday") ? meObject.getString("birthday") : "";
				if (meObject.has("picture")) {
					JSONObject picture = meObject.getJSONObject("picture");
					if (picture.has("data")) {
						JSONObject data = picture.getJSONObject("data");
						friend.pictureUrl = data.has("url") ? data.getString("url") : "";
					}
				}
				// A birthday "08/21/1985" gives month 8, day 21, year 1985; "08/21" leaves year 0.
				// An empty birthday splits to one empty part, whose parse throws and is caught, so
				// the user's own entry is then not added.
				String[] birthdayParts = friend.birthday.split("/");
				if (birthdayParts.length > 0) {
					friend.month = Integer.valueOf(birthdayParts[0]);
				}
				if (birthdayParts.length > 1) {
					friend.day = Integer.valueOf(birthdayParts[1]);
				}
				if (birthdayParts.length > 2) {
					friend.year = Integer.valueOf(birthdayParts[2]);
				}
				friends.add(friend);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 添加朋友生日
		try {
			// The response is parsed as a JSON object with a "data" array; a failed request or bad
			// JSON is caught below, leaving only the entries already added.
			final String response = httpManager.postParams("https://graph.facebook.com/me/friends", params);
			JSONObject result = new JSONObject(response);
			if (result.has("data")) {
				JSONArray friendJsonArray = result.getJSONArray("data");
				final int size = friendJsonArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject friendJson = friendJsonArray.getJSONObject(i);
					FriendBirthday friend = new FriendBirthday();
					friend.selected = true;
					friend.friendId = friendJson.has("id") ? friendJson.getString("id") : "";
					friend.friendName = friendJson.has("name") ? friendJson.getString("name") : "";
					friend.birthday = friendJson.has("birthday") ? friendJson.getString("birthday") : "";
					// Friends without a birthday are left out of the list entirely.
					if (TextUtils.isEmpty(friend.birthday)) {
						continue;
					}
					if (friendJson.has("picture")) {
						JSONObject picture = friendJson.getJSONObject("picture");
						if (picture.has("data")) {
							JSONObject data = picture.getJSONObject("data");
							friend.pictureUrl = data.has("url") ? data.getString("url") : "";
						}
					}
					if (!friend.birthday.equals("")) {
						// A non-numeric part throws out of the loop into the catch below, so later
						// friends in the array are not added.
						String[] birthdayParts = friend.birthday.split("/");
						if (birthdayParts.length > 0) {
							friend.month = Integer.valueOf(birthdayParts[0]);
						}
						if (birthdayParts.length > 1) {
							friend.day = Integer.valueOf(birthdayParts[1]);
						}
						if (birthdayParts.length > 2) {
							friend.year = Integer.valueOf(birthdayParts[2]);
						}
					}
					friends.add(friend);
					CommonUtils.log("name=" + friend.friendName + " " + friend.year + "-" + friend.month + "-"
							+ friend.day);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(2);
	}

	/**
	 * Runs on the main thread; all UI changes from the worker threads go through its message
	 * codes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Messages arriving after the activity has started finishing are dropped so no dialog
			// or view is touched.
			if (isFinishing()) {
				CommonUtils.log("e", "ImportFacebookBir", "Activity finishing, handler return");
				return;
			}

			switch (msg.what) {
				case 1:
					progressDialog = new ProgressDialog(ImportFaceBookBirthdayActivity.this);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					break;
				case 2:
					progressDialog.cancel();
					adapter = new BirthdayAdapter();
					listView.setAdapter(adapter);
					bottomLayout.setVisibility(View.VISIBLE);
					totalCount = friends.size();
					// The list starts fully selected, so the selected count equals the total.
					selectedCount = totalCount;
					countView.setText(selectedCount + "/" + totalCount);
					break;
				case 3:
					progressDialog = new ProgressDialog(ImportFaceBookBirthdayActivity.this);
					progressDialog.setMessage("Inserting...");
					progressDialog.show();
					break;
				case 4:
					CommonUtils.showToast(getApplicationContext(), getString(R.string.import_birthday_success));
					// Also sets importDone before loading the invite page, which changes how the
					// back key behaves.
					RefreshManager.getInstance(appContext).updateNotice(-1, 5, 2, 1003);
					importDone = true;
					showInviteDialog();
					break;
				case 5:
					// Only hides the spinner; used when there was nothing to save.
					progressBar.setVisibility(View.INVISIBLE);
					break;
				case 6:
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					Toast.makeText(ImportFaceBookBirthdayActivity.this, "Facebook OAuth failed", Toast.LENGTH_SHORT).show();
					CommonUtils.log("清缓存token err");
					android.webkit.CookieSyncManager.createInstance(getApplicationContext());
					android.webkit.CookieManager.getInstance().removeAllCookie();
					break;
				case 7:
					countView.setText(selectedCount + "/" + totalCount);
					break;
				default:
					break;
			}
		}
	};
}
