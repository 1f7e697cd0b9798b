/*
 * An Android screen with two tabs of messages. "My" messages come from the server in pages through
 * LifeMessageApi; system messages are rebuilt from the local push-message table. Network work runs
 * on short-lived threads that post numbered codes to the one Handler, and that Handler changes the
 * lists, the flags and the views on the main thread. A single MessageAdapter serves both tabs:
 * currentTab picks both the backing list and the row layout, and code 2016 rebinds the adapter
 * after a tab switch. initContent has to run before anything touches a view, because every view
 * field stays null until then.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.LifeMessageBean;
import cn.ralvitor.ecalendar.bean.LifeMessageListsBean;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.customviews.KeyboardListenRelativeLayout;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.push.PushHelper;
import cn.ralvitor.ecalendar.tools.notebook.LifeMessageApi;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshBase;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshListView;
import cn.ralvitor.ecalendar.tools.task.util.ResizeLayout;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户消息列表页面
 */
public class LifeMessageActivity extends EFragmentActivity implements OnClickListener {
	private Context appContext;
	private ResizeLayout rootLayout;
	private Button backButton, deleteButton;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private LinearLayout noDataLayout, footerLayout;
	private LoadingView loadingView;
	private LoadingViewBottom loadingBottom;
	private TextView noDataText, myMsgTab, sysMsgTab, myMsgLine, sysMsgLine;
	private KeyboardListenRelativeLayout keyboardLayout;
	private EditText replyEditText;
	private Button sendButton;
	private LifeMessageApi requestManager;
	private CalendarDbManager messageDatabase;
	private View footerView;
	private MessageAdapter adapter;
	/**
	 * lastVisibleIndex (first visible plus visible count) is tracked only on the "my" tab and
	 * drives paging. The two FirstVisible values follow scrolling live, and each is copied into
	 * its RestorePosition when the user leaves that tab.
	 */
	private int lastVisibleIndex = 0, myFirstVisible, sysFirstVisible, myRestorePosition, sysRestorePosition,
			currentTab;
	private ArrayList<LifeMessageBean> messages = new ArrayList<LifeMessageBean>(),
			sysMessages = new ArrayList<LifeMessageBean>();
	private LifeMessageBean replyTarget = new LifeMessageBean();
	/**
	 * keepExistingData set to true means a tap on the no-data layout retries the load. isFirstPage
	 * set to true means the next page replaces the list instead of being appended. hasMore is
	 * recomputed from each page's size. isRequesting blocks long-press, delete and send while a
	 * delete or reply request is running.
	 */
	private boolean isRefreshing = false, isDeletingAll = false, keepExistingData = false, isFirstPage = true,
			hasMore = false, isProcessing = false, isRequesting = false;
	/**
	 * VALUE_ONE and VALUE_TWO serve as Handler codes 1 (hide the reply bar) and 2 (open the reply
	 * bar). VALUE_ONE, as a string, is also the "single" delete type passed to deleteMessage.
	 */
	private final int TAB_MY_MSG = 2014, TAB_SYS_MSG = 2015, VALUE_ONE = 1, VALUE_TWO = 2;
	private String startFrom;
	/**
	 * This key names the cached "my" list in CacheDatabase. The cache entry is removed whenever
	 * that list becomes empty, so an emptied list is not shown again from the cache.
	 */
	private String cacheKey = "msgList";

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * case below runs on the main thread. 1xxx codes are list loads, 2000 to 2002 are server
	 * deletes, 3xxx are replies, 2016 is a tab switch and 2005 is a local system-message delete.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ArrayList<LifeMessageBean> tempMsgs;
			int position;
			switch (msg.what) {
			case 1008:// 缓存中的消息
				LifeMessageListsBean lists = (LifeMessageListsBean) msg.obj;
				// Cached entries are appended here. The first network page later clears them,
				// because isFirstPage is still true at that point.
				messages.addAll(lists.lifeMessageBeans);
				if (adapter == null) {
					adapter = new MessageAdapter();
					adapter.setData(messages);
					listView.setAdapter(adapter);
				} else {
					adapter.setData(messages);
					adapter.notifyDataSetChanged();
				}
				break;
			case 1004:
				loadingView.setText(getResources().getString(R.string.life_msgget_loading));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1005:
				loadingView.setText(getResources().getString(R.string.life_msgdel_loading));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1002:
				showListState(true, false, getResources().getString(R.string.net_error));
				CommonUtils.showToast(appContext, getResources().getString(R.string.net_error));
				break;
			case 1003:
				showListState(true, false, getResources().getString(R.string.life_msgget_fail));
				CommonUtils.showToast(appContext, getResources().getString(R.string.life_msgget_fail));
				break;
			case 1001:
				showListState(false, false, getResources().getString(R.string.life_msgget_nodata));
				break;
			case 1000:
				loadingView.setVisibility(View.GONE);
				keepExistingData = false;
				// Only a first page or a refresh replaces the list; later pages append after the
				// existing items.
				if (isFirstPage)
					messages.clear();
				noDataLayout.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				if (isRefreshing) {
					isRefreshing = false;
					refreshListView.onRefreshComplete();
				}
				tempMsgs = (ArrayList<LifeMessageBean>) msg.obj;

				messages.addAll(tempMsgs);

				if (adapter == null) {
					adapter = new MessageAdapter();
					adapter.setData(messages);
					listView.setAdapter(adapter);
				} else if (currentTab == TAB_MY_MSG) {
					adapter.setData(messages);
					adapter.notifyDataSetChanged();
				}
				// A full page is 30 items. A page of 30 sets hasMore and shows the bottom loader,
				// while a page of 12 clears hasMore and hides it.
				if (tempMsgs.size() < 30) {
					hasMore = false;
				} else
					hasMore = true;

				// The footer count check keeps the footer from being added a second time on later
				// full pages.
				if (hasMore && listView.getFooterViewsCount() < 1) {
					listView.addFooterView(footerView);
				}

				if (hasMore)
					loadingBottom.setVisibility(View.VISIBLE);
				else
					loadingBottom.setVisibility(View.GONE);
				// Every received id is also written into the local message table, using fixed flag
				// arguments.
				for (int i = 0, count = tempMsgs.size(); i < count; i++) {
					messageDatabase.insertMessage(tempMsgs.get(i).id + "", VALUE_ONE, VALUE_ONE, VALUE_TWO, "");
				}

				break;
			case 2000:
				isRequesting = false;
				loadingView.setVisibility(View.GONE);
				// isDeletingAll picks the branch here. The single-delete path resets it to false
				// before it calls deleteMessage, because the delete button sets it to true as soon
				// as its dialog opens.
				if (!isDeletingAll) {
					// The index is the list position captured when the long-press dialog was
					// shown.
					int index = (Integer) msg.obj;
					messageDatabase.deleteMessage(messages.get(index).id + "");
					messages.remove(index);
					if (adapter == null) {
						adapter = new MessageAdapter();
						adapter.setData(messages);
						listView.setAdapter(adapter);
					} else if (currentTab == TAB_MY_MSG) {
						adapter.setData(messages);
						adapter.notifyDataSetChanged();
					}
					// After the last item is removed, the cache is dropped and the empty state is
					// shown, exactly as a delete-all does.
					if (messages.size() <= 0) {
						CacheDatabase.getInstance(appContext).deleteHistory(cacheKey);
						keepExistingData = false;
						noDataLayout.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.GONE);
						noDataText.setText(getResources().getString(R.string.life_msgget_nodata));
					}
					CommonUtils.showToast(appContext, getResources().getString(R.string.life_msgdel_one));
				} else {
					messageDatabase.deleteTimedMessages();
					messages.clear();
					CacheDatabase.getInstance(appContext).deleteHistory(cacheKey);
					if (adapter == null) {
						adapter = new MessageAdapter();
						adapter.setData(messages);
						listView.setAdapter(adapter);
					} else if (currentTab == TAB_MY_MSG) {
						adapter.setData(messages);
						adapter.notifyDataSetChanged();
					}
					keepExistingData = false;
					noDataLayout.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.GONE);
					noDataText.setText(getResources().getString(R.string.life_msgget_nodata));
					isDeletingAll = false;
					CommonUtils.showToast(appContext, getResources().getString(R.string.life_msgdel_all));
				}
				break;
			case 2001:
				isRequesting = false;
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(appContext, getResources().getString(R.string.life_msgdel_fail));
				break;
			case 2002:
				isRequesting = false;
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(appContext, getResources().getString(R.string.net_error));
				break;
			// Posted when the keyboard layout reports state -2; it hides the reply bar.
			case VALUE_ONE:
				keyboardLayout.setVisibility(View.GONE);
				break;
			case VALUE_TWO:
				// The chosen message becomes the target of the next send, and its nick is appended
				// to the hint. arg1 holds its row position, so that row can be marked read (status
				// 2) and lose its red dot.
				replyTarget = (LifeMessageBean) msg.obj;
				replyEditText.setHint(getResources().getString(R.string.life_msg_reply) + replyTarget.nick);
				keyboardLayout.setVisibility(View.VISIBLE);
				CommonUtils.showSoftInput(replyEditText);
				messages.get(msg.arg1).msg_status = 2;
				adapter.setData(messages);
				adapter.notifyDataSetChanged();
				break;
			case 3000:
				isRequesting = false;// 请求结束，可以重新发起请求
				CommonUtils.showToast(appContext, getResources().getString(R.string.life_msg_reply_success));
				// On success the keyboard is hidden and the input is cleared. The reply bar itself
				// stays until the keyboard listener posts code VALUE_ONE.
				CommonUtils.hideSoftInput(replyEditText);
				replyEditText.setText("");// 清空回复框内容
				break;
			case 3001:
				isRequesting = false;// 请求结束，可以重新发起请求
				// A server status arrives as an Integer. The JSONException path sends no object,
				// which maps to 0 and so falls through to the generic failure toast.
				int resultCode = msg.obj instanceof Integer ? (Integer) msg.obj : 0;
				switch (resultCode) {
				case 4001:
					CommonUtils.showToast(LifeMessageActivity.this, appContext.getString(R.string.life_publish_error_2));
					break;
				case 4002:
					CommonUtils.showToast(LifeMessageActivity.this, appContext.getString(R.string.life_publish_error_3));
					break;
				case 4000:
					CommonUtils.showToast(LifeMessageActivity.this, appContext.getString(R.string.life_publish_error_5));
					break;
				case 4010:
					CommonUtils.showToast(LifeMessageActivity.this, appContext.getString(R.string.life_publish_error_6));
					break;
				case 4011:
					CommonUtils.showToast(LifeMessageActivity.this, appContext.getString(R.string.life_publish_error_7));
					break;
				default:
					CommonUtils.showToast(LifeMessageActivity.this, getResources().getString(R.string.life_msg_reply_fail));
					break;
				}
				break;
			case 3002:
				isRequesting = false;// 请求结束，可以重新发起请求
				CommonUtils.showToast(appContext, getResources().getString(R.string.net_error));
				break;
			case 2016:// 切换标签后刷新列表
				// setAdapter is used here instead of notifyDataSetChanged because the same adapter
				// is being moved onto a different list and row layout. setSelection then restores
				// that tab's saved first visible row.
				if (currentTab == TAB_MY_MSG) {
					if (adapter == null)
						adapter = new MessageAdapter();
					adapter.setData(messages);
					listView.setAdapter(adapter);
					if (messages.size() <= 0) {
						noDataLayout.setVisibility(View.VISIBLE);
						noDataText.setText(getResources().getString(R.string.life_msgget_nodata));
						deleteButton.setVisibility(View.GONE);
					} else {
						noDataLayout.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
					}

					listView.setSelection(myRestorePosition);
				} else if (currentTab == TAB_SYS_MSG) {
					if (adapter == null)
						adapter = new MessageAdapter();
					adapter.setData(sysMessages);
					listView.setAdapter(adapter);
					if (sysMessages.size() <= 0) {
						noDataLayout.setVisibility(View.VISIBLE);
						noDataText.setText(getResources().getString(R.string.life_msgget_nosysdata));
						deleteButton.setVisibility(View.GONE);
					} else {
						noDataLayout.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
					}
					listView.setSelection(sysRestorePosition);
				}

				break;
			case 2005:// 删除一条系统消息
				// System messages are deleted only locally, by sys_id, and no server request is
				// made.
				position = (Integer) msg.obj;
				messageDatabase.deleteMessage(sysMessages.get(position).sys_id + "");
				sysMessages.remove(position);
				if (adapter == null) {
					adapter = new MessageAdapter();
					adapter.setData(sysMessages);
					listView.setAdapter(adapter);
				} else {
					adapter.setData(sysMessages);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * An empty timeStamp asks for the first page. Later pages pass the time_stamp of the last
	 * loaded item. Outcomes map as follows: a null result posts 1003, an empty result posts 1001
	 * and a non-empty one posts 1000.
	 */
	private void loadMessages(final String timeStamp) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (!CommonUtils.isNetworkAvailable(LifeMessageActivity.this)) {
					handler.sendEmptyMessage(1002);
					return;
				}
				// The full-screen loading overlay appears only on a first-page load that is not a
				// pull-to-refresh, since pull-to-refresh shows its own indicator.
				if (!isRefreshing && isFirstPage) {
					handler.sendEmptyMessage(1004);
				}

				if (requestManager == null) {
					requestManager = LifeMessageApi.getInstance();
				}
				ArrayList<LifeMessageBean> datas = requestManager.getLifeMessages(LifeMessageActivity.this, timeStamp);
				if (datas != null) {
					if (datas.size() > 0) {
						handler.obtainMessage(1000, datas).sendToTarget();
					} else {
						handler.sendEmptyMessage(1001);
					}
				} else {
					handler.sendEmptyMessage(1003);
				}
			}
		};
		thread.start();
	}

	/**
	 * isRequesting is set before the thread starts, so a second tap on send is ignored even before
	 * the thread runs. Server status 1000 posts 3000, any other status posts 3001 with that code,
	 * and an empty response posts 3002.
	 */
	private void sendReply(final String content, final String postId, final String commentId) {
		isRequesting = true;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					isRequesting = true;
					String jsonStr = LifeCommentService.getInstance().postReply(appContext, content, postId, commentId);
					if (!TextUtils.isEmpty(jsonStr)) {
						JSONObject jsonObject = new JSONObject(jsonStr);
						if (jsonObject.optInt("status") == 1000) {
							handler.sendEmptyMessage(3000);
						} else {
							handler.obtainMessage(3001, jsonObject.optInt("status")).sendToTarget();
						}
					} else {
						handler.sendEmptyMessage(3002);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3001);
				}

			}
		};
		thread.start();
	}

	/**
	 * Ends a failed or empty load. isKeepExistingData controls whether items already shown
	 * survive. For example, after a network error (1002) with 10 cached items on the first page,
	 * they stay and the no-data layout stays hidden. After an empty result (1001) the same 10
	 * items are cleared and the no-data text is shown. For a later page the current list is always
	 * left as it is.
	 */
	private void showListState(boolean isKeepExistingData, boolean isHasMore, String nullDataStr) {
		loadingView.setVisibility(View.GONE);
		keepExistingData = isKeepExistingData;
		hasMore = isHasMore;
		loadingBottom.setVisibility(View.GONE);
		if (isFirstPage) {
			if (messages.size() <= 0) {
				noDataLayout.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.GONE);
				noDataText.setText(nullDataStr);
			} else {
				noDataLayout.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				if (!keepExistingData) {
					messages.clear();
					noDataLayout.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.GONE);
					noDataText.setText(nullDataStr);
				}

				if (adapter == null) {
					adapter = new MessageAdapter();
					adapter.setData(messages);
					listView.setAdapter(adapter);
				} else if (currentTab == TAB_MY_MSG) {
					adapter.setData(messages);
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			noDataLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		}

		if (isRefreshing) {
			isRefreshing = false;
			refreshListView.onRefreshComplete();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When appManager reports inactive, ECalendar is started and layout setup waits 400 ms.
		// Every view stays null until initContent runs.
		if (!appManager.isActive()) {
			Intent mainIntent = new Intent(this, ECalendar.class);
			mainIntent.putExtra("startActivityWhenFinish", -1);
			startActivity(mainIntent);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initContent();
				}
			}, 400);
		} else {
			initContent();
		}

		// analytics来源
		try {
			// A missing extras bundle or a missing key throws inside the try and is ignored. The
			// exposure is logged only when the start-from extra equals the push helper's class
			// name.
			Bundle extras = getIntent().getExtras();
			startFrom = extras.getString(ECalendar.EXTRA_START_FROM);
			if (startFrom.equals(PushHelper.class.getName())) {
				EventLogger.logExpose(ApplicationManager.appContext, "start_via_push");
			}
		} catch (Exception e) {
		}

		// 系统消息广播
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onBeforeFinish. The two calls have to stay paired.
		filter.addAction("cn.ralvitor.ecalendar.longshi_ACTION_RECEIVE_SYS_FEEDBACK_MSG");
		registerReceiver(receiver, filter);
	}

	private void initContent() {
		// The steps run in a fixed order: layout, context and database come before findViews,
		// which loaders need. loadCachedMessages posts code 1008 to the Handler, so the cached
		// list is applied only after this method returns, and the first network page then replaces
		// it. loadSysMessages runs synchronously on this thread.
		setContentView(R.layout.activity_life_message);
		appContext = this;
		messageDatabase = CalendarDbManager.getInstance(appContext.getApplicationContext());
		findViews();
		loadCachedMessages();
		loadSysMessages();
		loadMessages("");
		markAllReadInBackground();
	}

	/**
	 * Marks stored messages read off the main thread. It is also called when a broadcast arrives
	 * while the system tab is open.
	 */
	private void markAllReadInBackground() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				messageDatabase.markAllMessagesRead();
			}
		});
		thread.start();
	}

	private void findViews() {
		rootLayout = (ResizeLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.btn_life_msg_delete);
		deleteButton.setOnClickListener(this);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		loadingView.setOnClickListener(null);
		// The bottom loader lives inside the footer view, which is built once here but attached to
		// the list only when a page reports more data.
		loadingBottom = new LoadingViewBottom(appContext);
		loadingBottom.setBackground(R.drawable.blank);
		footerView = LayoutInflater.from(appContext).inflate(R.layout.footview_life, null);
		footerLayout = (LinearLayout) footerView.findViewById(R.id.ll_footview_life);
		footerLayout.addView(loadingBottom);
		footerView.setOnClickListener(this);
		refreshListView = (PullToRefreshListView) findViewById(R.id.list_life_msg);
		listView = (ListView) refreshListView.getRefreshableView();
		refreshListView.setDisableScrollingWhileRefreshing(false);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				// A pull always reloads from the first page of whichever tab is open, and the
				// result replaces that tab's list.
				isRefreshing = true;
				isFirstPage = true;
				if (currentTab == TAB_SYS_MSG) {
					loadSysMessages();
				} else if (currentTab == TAB_MY_MSG) {
					loadMessages("");
				}
			}

			@Override
			public void onPullUpToRefresh() {

			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (currentTab == TAB_MY_MSG) {
					lastVisibleIndex = firstVisibleItem + visibleItemCount;
					myFirstVisible = firstVisibleItem;
				} else if (currentTab == TAB_SYS_MSG) {
					sysFirstVisible = firstVisibleItem;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts when scrolling stops with the last visible index at or past the
				// list size. With 30 items, first visible 25 and 5 visible rows, 30 >= 30 loads
				// the next page from item 29's time_stamp. hasMore is cleared first so further
				// idle events do not start a second request before code 1000 sets it again.
				if (currentTab == TAB_MY_MSG && scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex >= messages.size() && hasMore) {
					isFirstPage = false;
					hasMore = false;
					loadMessages(messages.get(messages.size() - 1).time_stamp + "");
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Returning false leaves the long-press unconsumed while a request is running.
				if (isRequesting)
					return false;
				if (currentTab == TAB_SYS_MSG) {
					ConfirmDialog dialog = new ConfirmDialog(LifeMessageActivity.this);
					dialog.setTitle(getResources().getString(R.string.wenxintishi));
					dialog.setMessage(getResources().getString(R.string.life_msgdel_dialog1));
					dialog.setPositiveButton(getResources().getString(R.string.manager_continue),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									handler.obtainMessage(2005, position).sendToTarget();
								}
							});
					dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
					dialog.show();
				} else if (currentTab == TAB_MY_MSG) {
					final LifeMessageBean bean = messages.get(position);

					ConfirmDialog dialog = new ConfirmDialog(LifeMessageActivity.this);
					dialog.setTitle(getResources().getString(R.string.wenxintishi));
					dialog.setMessage(getResources().getString(R.string.life_msgdel_dialog1));
					dialog.setPositiveButton(getResources().getString(R.string.manager_continue),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									isDeletingAll = false;
									// A "my" message is deleted on the server with type VALUE_ONE
									// and its id. The position is passed through so code 2000 can
									// remove the same row.
									deleteMessage(VALUE_ONE + "", bean.id + "", position);
								}
							});
					dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
					dialog.show();
				}

				return true;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (currentTab == TAB_SYS_MSG) {
					// sys_a 1 opens sys_b as a web page, and sys_a 3 opens sys_b as a post id in
					// LifeDetailsActivity. Any other value does nothing on tap.
					if (sysMessages.get(position).sys_a == 1) {
						Intent intent = new Intent(appContext, WebViewActivity.class);
						intent.putExtra("webUrl", sysMessages.get(position).sys_b);
						startActivity(intent);
					} else if (sysMessages.get(position).sys_a == 3) {
						Intent intent = new Intent(appContext, LifeDetailsActivity.class);
						intent.putExtra("tid", sysMessages.get(position).sys_b);
						startActivity(intent);
					}
				} else if (currentTab == TAB_MY_MSG) {
					Intent intent = new Intent(appContext, LifeDetailsActivity.class);
					intent.putExtra("tid", messages.get(position).postId + "");
					startActivity(intent);
					// Opening a message marks it read (status 2) in memory, which hides its red
					// dot on the next bind.
					messages.get(position).msg_status = 2;
					if (adapter == null) {
						adapter = new MessageAdapter();
						adapter.setData(messages);
						listView.setAdapter(adapter);
					} else {
						adapter.setData(messages);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);
		noDataLayout.setOnClickListener(this);
		noDataText = (TextView) findViewById(R.id.text_nodata);
		keyboardLayout = (KeyboardListenRelativeLayout) findViewById(R.id.rl_reply);
		keyboardLayout.setVisibility(View.GONE);
		keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.KeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				// State -2 hides the reply bar through Handler code VALUE_ONE. Any other state, -3
				// included, does nothing.
				switch (state) {
				case -2:
					handler.sendEmptyMessage(VALUE_ONE);
					break;
				case -3:
					break;
				}
			}
		});
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		myMsgTab = (TextView) findViewById(R.id.tv_myMsg);
		myMsgTab.setTextColor(AppConstants.colorCyan);
		myMsgTab.setOnClickListener(this);
		sysMsgTab = (TextView) findViewById(R.id.tv_sysMsg);
		sysMsgTab.setOnClickListener(this);
		myMsgLine = (TextView) findViewById(R.id.tv_line1);
		myMsgLine.setBackgroundColor(AppConstants.colorCyan);
		sysMsgLine = (TextView) findViewById(R.id.tv_line2);
		sysMsgLine.setBackgroundColor(AppConstants.colorCyan);
		sysMsgLine.setVisibility(View.INVISIBLE);
		// The screen starts on the "my" tab, matching the highlight colours set just above.
		currentTab = TAB_MY_MSG;
		replyEditText = (EditText) findViewById(R.id.editText_reply);
	}

	/**
	 * Holds one row's child views in the row's tag, so a recycled row skips the findViewById
	 * calls.
	 */
	class ViewHolder {
		LinearLayout postDetailLayout, backgroundLayout;
		ImageView redDot;
		ETNetworkImageView avatarImage, coverImage;
		TextView nickText, typeText, timeText, contentText, toCommentText, summaryText;
		Button replyButton;
	}

	/**
	 * The backing list is swapped by setData and read by getCount and getItem. getView, however,
	 * picks its branch and row layout from the activity's currentTab.
	 */
	public class MessageAdapter extends BaseAdapter {
		private ArrayList<LifeMessageBean> messages;

		public void setData(ArrayList<LifeMessageBean> messages) {
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int i) {
			return messages.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private ViewHolder holder;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LifeMessageActivity.this).inflate(R.layout.life_msg_listview, null);
				holder = new ViewHolder();
				holder.postDetailLayout = (LinearLayout) convertView.findViewById(R.id.ll_post_detials);
				holder.backgroundLayout = (LinearLayout) convertView.findViewById(R.id.ll_background);
				holder.redDot = (ImageView) convertView.findViewById(R.id.iamgeView_red);
				holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.en_image_user);
				holder.coverImage = (ETNetworkImageView) convertView.findViewById(R.id.en_image_detials);
				holder.coverImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
				holder.coverImage.setImageRoundedPixel(4);
				holder.nickText = (TextView) convertView.findViewById(R.id.text_msg_userName);
				holder.typeText = (TextView) convertView.findViewById(R.id.text_msg_type);
				holder.timeText = (TextView) convertView.findViewById(R.id.text_msg_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.text_msg_detials);
				holder.toCommentText = (TextView) convertView.findViewById(R.id.text_tomsg_detials);
				holder.summaryText = (TextView) convertView.findViewById(R.id.text_life_detials);
				holder.replyButton = (Button) convertView.findViewById(R.id.btn_msg_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LifeMessageBean message = new LifeMessageBean();
			if (currentTab == TAB_MY_MSG) {// 我的消息
				// In this branch messages is the adapter's own field, while the system branch
				// below reads the activity's sysMessages directly.
				message = messages.get(position);

				holder.postDetailLayout.setVisibility(View.VISIBLE);
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.nickText.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.toCommentText.setVisibility(View.VISIBLE);
				holder.summaryText.setVisibility(View.VISIBLE);
				holder.replyButton.setVisibility(View.VISIBLE);

				holder.avatarImage.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.VISIBLE);

				// 判断消息状态
				if (message.msg_status == 1) {// 如果未读

					holder.redDot.setVisibility(View.VISIBLE);
				} else if (message.msg_status == 2) {// 已读
					holder.redDot.setVisibility(View.INVISIBLE);
				}

				holder.avatarImage.loadImage(message.avatar, R.drawable.person_default);
				holder.nickText.setText(message.nick);

				// Types 1 and 6 can be replied to. Type 2 hides both the reply button and the
				// text. Type 9 shows the text but no reply button.
				if (message.msg_type == 1) {
					holder.replyButton.setVisibility(View.VISIBLE);
					holder.typeText.setText(getResources().getString(R.string.life_msg_type_1));
					holder.contentText.setVisibility(View.VISIBLE);
				} else if (message.msg_type == 6) {
					holder.replyButton.setVisibility(View.VISIBLE);
					holder.typeText.setText(getResources().getString(R.string.life_msg_type_2));
					holder.contentText.setVisibility(View.VISIBLE);
				} else if (message.msg_type == 2) {
					holder.typeText.setText(getResources().getString(R.string.life_msg_type_3));
					holder.replyButton.setVisibility(View.GONE);
					holder.contentText.setVisibility(View.GONE);

				} else if (message.msg_type == 9) {
					holder.replyButton.setVisibility(View.GONE);
					holder.typeText.setText(getResources().getString(R.string.life_msg_type_4));
					holder.contentText.setVisibility(View.VISIBLE);
				}

				holder.timeText.setText(message.timeStr);
				// When the comment is empty, the toast text is shown in its place.
				holder.contentText.setText(TextUtils.isEmpty(message.comment) ? message.toast : message.comment);
				if (TextUtils.isEmpty(message.toComment)) {
					holder.toCommentText.setVisibility(View.GONE);
				} else {
					holder.toCommentText.setVisibility(View.VISIBLE);
					// The text is cleared before appending, because the row may be recycled. A
					// nick, if present, is prefixed as a coloured "@nick:" span built with
					// Html.fromHtml.
					holder.toCommentText.setText("");
					if (!TextUtils.isEmpty(message.toCommentNick)) {
						holder.toCommentText.append(Html
								.fromHtml("<font color='#00a1f2'>@" + message.toCommentNick + ":</font>"));
					}
					holder.toCommentText.append(message.toComment);
				}
				holder.summaryText.setText(message.postSummary);
				if (TextUtils.isEmpty(message.coverUrl)) {
					holder.coverImage.setVisibility(View.GONE);
				} else {
					holder.coverImage.setVisibility(View.VISIBLE);
					holder.coverImage.loadImage(message.coverUrl, -1);
				}

				// A new listener is created on every bind so it holds this row's current position
				// and bean, not those of the row's previous use.
				holder.replyButton.setOnClickListener(new ReplyClickListener(position, message));
				return convertView;
			} else if (currentTab == TAB_SYS_MSG) {
				message = sysMessages.get(position);

				holder.postDetailLayout.setVisibility(View.GONE);// 隐藏用户消息
				holder.redDot.setVisibility(View.INVISIBLE);
				holder.coverImage.setVisibility(View.GONE);
				holder.nickText.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.toCommentText.setVisibility(View.GONE);
				holder.summaryText.setVisibility(View.GONE);
				holder.replyButton.setVisibility(View.GONE);

				holder.avatarImage.setVisibility(View.VISIBLE);
				holder.typeText.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.VISIBLE);

				holder.avatarImage.loadImage("", R.drawable.icon);
				holder.typeText.setText(getResources().getString(R.string.life_msg_type_4));

				holder.timeText.setText(message.timeStr);
				holder.contentText.setText(TextUtils.isEmpty(message.sys_content) ? message.sys_title
						: message.sys_content);

				return convertView;
			}
			return convertView;
		}

		/**
		 * 回复按钮监听器
		 */
		class ReplyClickListener implements OnClickListener {

			private int position;
			private LifeMessageBean bean;

			ReplyClickListener(int position, LifeMessageBean bean) {
				this.position = position;
				this.bean = bean;
			}

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.arg1 = position;
				msg.obj = bean;
				msg.what = VALUE_TWO;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * type "1" deletes the message with the given id. The delete button sends "2" with the first
	 * item's id and position -1. Status 1000 posts 2000 carrying the position, any other status or
	 * a parse failure posts 2001, and an empty response posts 2002.
	 */
	public void deleteMessage(final String type, final String messageId, final int position) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					isRequesting = true;
					// The overlay request is posted from the worker thread, and the Handler shows
					// it on the main thread.
					handler.sendEmptyMessage(1005);
					if (requestManager == null) {
						requestManager = LifeMessageApi.getInstance();
					}
					String json = requestManager.deleteMessage(LifeMessageActivity.this, type, messageId);
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("status")) {
							if (jsonObject.getInt("status") == 1000) {
								handler.obtainMessage(2000, position).sendToTarget();
							} else {
								handler.sendEmptyMessage(2001);
							}
						}
					} else {
						handler.sendEmptyMessage(2002);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2001);
				}
			}
		};
		thread.start();
	}

	// 系统消息广播接收者
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.log("LifeMessageActivity receive broadcast!");
			if (currentTab == TAB_MY_MSG) {
				loadMessages("");
			} else if (currentTab == TAB_SYS_MSG) {
				loadSysMessages();
				markAllReadInBackground();
			}
		}
	};

	/**
	 * Rebuilds sysMessages from scratch on the calling thread, reading each cursor row's data
	 * JSON, uuid and time. A row whose JSON fails to parse is skipped.
	 */
	private void loadSysMessages() {
		sysMessages.clear();
		Cursor cursor = messageDatabase.queryPushMessages();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {
						JSONObject originalJson = new JSONObject(
								cursor.getString(cursor.getColumnIndex("data")));
						LifeMessageBean bean = new LifeMessageBean();
						bean.sys_id = cursor.getString(cursor.getColumnIndex("uuid"));
						bean.create_time = cursor.getLong(cursor.getColumnIndex("time"));
						Calendar currentCal = Calendar.getInstance();
						int currentYear = currentCal.get(Calendar.YEAR);
						currentCal.setTimeInMillis(bean.create_time);
						// The year is passed as 0 when the message is from the current year, which
						// makes formatDate drop it. The result is "month-day hour:minute", and
						// each number goes through formatTwoDigits.
						bean.timeStr = formatDate(currentCal.get(Calendar.YEAR) == currentYear ? 0 : currentCal
								.get(Calendar.YEAR), currentCal.get(Calendar.MONTH) + 1, currentCal
								.get(Calendar.DAY_OF_MONTH), true)
								+ " "
								+ CommonUtils.formatTwoDigits(currentCal.get(Calendar.HOUR_OF_DAY))
								+ ":"
								+ CommonUtils.formatTwoDigits(currentCal.get(Calendar.MINUTE));
						bean.isSystemMsg = true;
						bean.sys_content = originalJson.optString("A");
						bean.sys_title = originalJson.optString("B");

						if (originalJson.has("C")) {
							JSONObject contentsJson = new JSONObject(originalJson.getString("C"));
							bean.sys_a = contentsJson.optInt("a");
							// Actions above 3 are skipped. Inside a do-while, continue jumps to
							// the moveToNext condition, so the loop still advances.
							if (bean.sys_a > 3)
								continue;
							bean.sys_b = contentsJson.optString("b");
							bean.sys_c = contentsJson.optString("c");
							bean.sys_d = contentsJson.optString("d");
						}
						sysMessages.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The adapter is notified only while it is bound to sysMessages. The system tab itself
			// binds through code 2016.
			if (currentTab == TAB_SYS_MSG && adapter != null)
				adapter.notifyDataSetChanged();
			// Ending the refresh here lets a pull-to-refresh on the system tab finish once the
			// local reload completes.
			if (isRefreshing) {
				isRefreshing = false;
				refreshListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Reads column 2 of the first cached row; when there is no row, the parser receives an empty
	 * string. Only a non-null result with at least one entry is posted as code 1008.
	 */
	private void loadCachedMessages() {
		CacheDatabase cacheDatabase = CacheDatabase.getInstance(appContext);
		String json = "";
		Cursor cacheCursor = cacheDatabase.queryHistory(cacheKey);
		if (cacheCursor != null) {
			if (cacheCursor.moveToFirst()) {
				json = cacheCursor.getString(2);
			}
			cacheCursor.close();
		}

		LifeMessageListsBean bean = LifeMessageApi.getInstance().parseLifeMessageList(json);
		if (bean != null && bean.lifeMessageBeans.size() > 0) {
			handler.obtainMessage(1008, bean).sendToTarget();
		}

	}

	/**
	 * Solar dates come out as year-MM-DD, or MM-DD when year is 0. Lunar dates look up month-1 and
	 * day-1 in the CnNongLiManager tables; month or day 0 gives an empty string, and a year is
	 * joined to them with an em dash.
	 */
	public String formatDate(int year, int month, int day, Boolean isSolar) {
		if (isSolar) {
			if (year == 0)
				return CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(day);
			return year + "-" + CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(day);
		} else {
			if (month == 0 || day == 0)
				return "";
			if (year == 0)
				return CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
			return year + "\u2014" + CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
		}
	}

	@Override
	protected void onBeforeFinish() {
		CommonUtils.hideSoftInput(replyEditText);
		EventBus.getDefault().post(new RefreshEvent());
		unregisterReceiver(receiver);
		super.onBeforeFinish();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			// When appManager reports the app as inactive, MainActivity is started before this
			// screen closes, so the user is not left without a screen to return to.
			if (!appManager.isActive()) {
				Intent mainIntent = new Intent(this, MainActivity.class);
				startActivity(mainIntent);
			}
			closeActivity();
		} else if (v == myMsgTab) {
			if (currentTab == TAB_SYS_MSG && keyboardLayout.getVisibility() == View.VISIBLE) {
				CommonUtils.hideSoftInput(replyEditText);
			}
			myMsgTab.setTextColor(AppConstants.colorCyan);
			sysMsgTab.setTextColor(getResources().getColor(R.color.gray3));
			myMsgLine.setVisibility(View.VISIBLE);
			sysMsgLine.setVisibility(View.INVISIBLE);
			// Before switching, the tab being left stores its first visible row, which code 2016
			// restores when the user returns to it.
			sysRestorePosition = sysFirstVisible;
			currentTab = TAB_MY_MSG;
			handler.sendEmptyMessage(2016);
		} else if (v == sysMsgTab) {
			if (currentTab == TAB_MY_MSG && keyboardLayout.getVisibility() == View.VISIBLE) {
				CommonUtils.hideSoftInput(replyEditText);
			}
			myMsgTab.setTextColor(getResources().getColor(R.color.gray3));
			sysMsgTab.setTextColor(AppConstants.colorCyan);
			myMsgLine.setVisibility(View.INVISIBLE);
			sysMsgLine.setVisibility(View.VISIBLE);
			myRestorePosition = myFirstVisible;
			currentTab = TAB_SYS_MSG;
			handler.sendEmptyMessage(2016);

		} else if (v == deleteButton) {
			if (isRequesting)
				return;
			// The button does nothing during a request or when the open tab's list is empty.
			if ((currentTab == TAB_SYS_MSG ? sysMessages : messages).size() <= 0)
				return;
			isDeletingAll = true;
			ConfirmDialog dialog = new ConfirmDialog(LifeMessageActivity.this);
			dialog.setTitle(getResources().getString(R.string.wenxintishi));
			dialog.setMessage(getResources().getString(R.string.life_msgdel_dialog2));
			dialog.setPositiveButton(getResources().getString(R.string.manager_continue), new OnClickListener() {
				@Override
				public void onClick(View v) {
					// On the "my" tab, delete-all goes to the server with type "2". On the system
					// tab it clears only the local table and the list, and then rebinds through
					// code 2016.
					if (currentTab == TAB_MY_MSG)
						deleteMessage("2", messages.get(0).id + "", -1);
					else if (currentTab == TAB_SYS_MSG) {
						messageDatabase.deleteTimedMessages();
						sysMessages.clear();
						handler.sendEmptyMessage(2016);
					}

				}
			});
			dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
			dialog.show();
		} else if (v == noDataLayout) {
			// A retry is possible only after a load failure (codes 1002 and 1003 set
			// keepExistingData); a plain empty result leaves this tap inactive.
			if (!keepExistingData)
				return;
			isFirstPage = true;
			if (currentTab == TAB_MY_MSG)
				loadMessages("");
			else if (currentTab == TAB_SYS_MSG)
				loadSysMessages();
		} else if (v == sendButton) {
			if (isRequesting)
				return;
			if (TextUtils.isEmpty(replyEditText.getText().toString().trim())) {
				CommonUtils.showToast(appContext, getResources().getString(R.string.life_msg_reply_temp));
				return;
			}
			// The reply goes to the post and comment of the last target chosen through code
			// VALUE_TWO. Before any target is chosen, replyTarget is a new LifeMessageBean.
			sendReply(replyEditText.getText().toString().trim(),
					replyTarget.postId + "", replyTarget.commentId + "");// 回复动态
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeActivity, like the back button, but without the MainActivity
		// launch that the button does when the app is inactive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
