/*
 * Shows the user's comment messages in a paged pull-to-refresh list. The list is filled first from
 * a cached copy, then from the network. Loading and deleting run on background threads that report
 * only through numbered messages to handler. The handler runs on the main thread and alone changes
 * messages, the adapter, and the loading, empty and footer views. The flags reloadFromStart,
 * isRefreshing and loadingMore are set before each load and tell the handler whether to replace or
 * append rows and which indicators to reset. Deleting a comment sets commentDeleted, so closing
 * the screen posts a RefreshEvent.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.LifeMessageBean;
import cn.ralvitor.ecalendar.bean.LifeMessageListsBean;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.notebook.LifeMessageApi;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshBase;
import cn.ralvitor.ecalendar.tools.pull.PullToRefreshListView;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeCommentActivity extends EFragmentActivity implements View.OnClickListener {

	private Context context;
	/** 根布局 **/
	private LinearLayout rootLayout;
	/** 返回 **/
	private Button backButton;
	private Button deleteButton;
	/** 刷新View **/
	private PullToRefreshListView pullListView;
	private ListView listView;
	private LifeMessageApi messageApi;
	private CommentAdapter adapter;
	/**
	 * Single list shared by reference with the adapter; the handler clears or appends to it and
	 * notifies the adapter, so positions from click and scroll callbacks index straight into it.
	 */
	private ArrayList<LifeMessageBean> messages = new ArrayList<LifeMessageBean>();
	/**
	 * Last page fetched from the network; its page and total decide hasMore and the next page to
	 * request. It stays null until the first successful load, and is read for paging only once
	 * hasMore is true.
	 */
	private LifeMessageListsBean lastResult;
	private LoadingView loadingView;
	/** 没有数据时显示的View **/
	private LinearLayout noDataLayout;
	private TextView noDataText;
	/** 是否正在下拉刷新 **/
	private boolean isRefreshing = false;
	/** 加载失败后是否可点击重试 **/
	private boolean canRetry = false;
	/** 是否从第一页重新加载（否则为加载更多） **/
	private boolean reloadFromStart = true;
	/** 当前页面显示数量 **/
	private int lastVisibleIndex = 0;
	/** 判断是否存在“加载更多”数据 **/
	private boolean hasMore = false;
	/** 是否正在加载更多 **/
	private boolean loadingMore = false;
	private LoadingViewBottom loadingBottom;
	/** 是否删除过评论，关闭时通知刷新 **/
	private boolean commentDeleted = false;
	/** listview加载更多 **/
	private View footerView;
	private LinearLayout footerLayout;
	/**
	 * Key of the cached list in CacheDatabase, read at start and deleted when the last comment is
	 * removed.
	 */
	private String cacheKey = "commentList";

	/**
	 * Binds each LifeMessageBean to a life_msg_listview row, reusing rows through a
	 * CommentViewHolder kept in the view tag. The type label and reply button are hidden once,
	 * when a row is first created, and never shown again here.
	 */
	public class CommentAdapter extends BaseAdapter {
		private CommentViewHolder holder;
		private ArrayList<LifeMessageBean> messages;

		public void setMessages(ArrayList<LifeMessageBean> messages) {
			this.messages = messages;
		}

		@Override
		public int getCount() {
			if (messages == null) {
				return 0;
			} else {
				return messages.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LifeCommentActivity.this).inflate(R.layout.life_msg_listview, null);
				holder = new CommentViewHolder();
				holder.avatarImage = (ETNetworkImageView) convertView.findViewById(R.id.en_image_user);
				holder.coverImage = (ETNetworkImageView) convertView.findViewById(R.id.en_image_detials);
				holder.coverImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
				holder.coverImage.setImageRoundedPixel(4);
				holder.nickText = (TextView) convertView.findViewById(R.id.text_msg_userName);
				holder.typeText = (TextView) convertView.findViewById(R.id.text_msg_type);
				holder.typeText.setVisibility(View.GONE);
				holder.timeText = (TextView) convertView.findViewById(R.id.text_msg_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.text_msg_detials);
				holder.replyText = (TextView) convertView.findViewById(R.id.text_tomsg_detials);
				holder.postText = (TextView) convertView.findViewById(R.id.text_life_detials);
				holder.replyButton = (Button) convertView.findViewById(R.id.btn_msg_reply);
				holder.replyButton.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			LifeMessageBean message = messages.get(position);

			holder.avatarImage.loadImage(message.avatar, R.drawable.person_default);
			holder.nickText.setText(message.nick);
			holder.timeText.setText(message.timeStr);
			String text = "";
			// Falls back to the toast text when the comment is empty, so a message without its own
			// comment still shows a line.
			if (TextUtils.isEmpty(message.comment)) {
				text = message.toast;
			} else {
				text = message.comment;
			}
			holder.contentText.setText(text);
			if (TextUtils.isEmpty(message.toComment)) {
				holder.replyText.setVisibility(View.GONE);
			} else {
				holder.replyText.setVisibility(View.VISIBLE);
				// Cleared first because a recycled row keeps the previous row's text and the
				// appends below would add to it.
				holder.replyText.setText("");
				if (!TextUtils.isEmpty(message.toCommentNick)) {
					// The nick is HTML-encoded before going into the font tag, so characters like
					// < in a nick show literally; the row reads as a blue "@nick:" followed by the
					// quoted comment.
					holder.replyText.append(Html.fromHtml("<font color='#00a1f2'>@"
							+ TextUtils.htmlEncode(message.toCommentNick) + ":</font>"));
				}
				holder.replyText.append(message.toComment);
			}
			holder.postText.setText(message.postSummary);
			// Visibility is set in both branches because the row may be recycled from one in the
			// opposite state.
			if (TextUtils.isEmpty(message.coverUrl)) {
				holder.coverImage.setVisibility(View.GONE);
			} else {
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImage.loadImage(message.coverUrl, -1);
			}
			return convertView;
		}

	}

	class CommentViewHolder {
		/** 用户头像 **/
		ETNetworkImageView avatarImage;
		/** post图片 **/
		ETNetworkImageView coverImage;
		/** 用户昵称 **/
		TextView nickText;
		/** 消息类型 **/
		TextView typeText;
		/** 时间显示 **/
		TextView timeText;
		/** 消息内容 **/
		TextView contentText;
		/** 评论回复内容 **/
		TextView replyText;
		/** life显示 **/
		TextView postText;
		/** 回复 **/
		Button replyButton;

	}

	/**
	 * Fetches one page, given as a string, on a new thread and reports to handler: 1002 without
	 * network, 1004 before the request, 1000 with a non-empty list, 1001 with an empty one and
	 * 1003 when the API returns null.
	 */
	private void loadCommentMessages(final String page) {
		new Thread() {
			public void run() {
				if (!CommonUtils.isNetworkAvailable(LifeCommentActivity.this)) {
					handler.sendEmptyMessage(1002);
				} else {
					// The full-screen loader appears only for a fresh first-page load; pull
					// refresh has its own indicator and load-more uses the footer.
					if (isRefreshing == false && reloadFromStart) {
						handler.sendEmptyMessage(1004);
					}
					if (messageApi == null) {
						messageApi = LifeMessageApi.getInstance();
					}

					LifeMessageListsBean messageList = messageApi.getCommentMessages(LifeCommentActivity.this, page);
					if (messageList != null) {
						if (messageList.lifeMessageBeans.size() > 0) {
							handler.obtainMessage(1000, messageList).sendToTarget();
						} else {
							handler.sendEmptyMessage(1001);
						}
					} else {
						handler.sendEmptyMessage(1003);
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread and is the only place that changes messages and views; worker
	 * threads send 1000–1005 for loading, 2000–2002 for deleting and 1008 for the cache.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any final load result (success, empty, no network or failure) clears loadingMore, so
			// reaching the bottom can start the next request.
			if (msg.what >= 1000 && msg.what <= 1003) {
				loadingMore = false;
			}
			switch (msg.what) {
			case 1000: // 获取信息成功
				loadingView.setVisibility(View.GONE);
				canRetry = false;
				noDataLayout.setVisibility(View.GONE);
				// A first-page result replaces both cached rows and earlier pages; a load-more
				// result is appended.
				if (reloadFromStart) {
					messages.clear();
				}
				if (isRefreshing) {
					isRefreshing = false;
					pullListView.onRefreshComplete();
				}
				LifeMessageListsBean lifeMessageListsBean = (LifeMessageListsBean) msg.obj;
				if (lifeMessageListsBean != null) {
					lastResult = lifeMessageListsBean;
					messages.addAll(lifeMessageListsBean.lifeMessageBeans);
				}
				if (adapter == null) {
					adapter = new CommentAdapter();
					adapter.setMessages(messages);
					listView.setAdapter(adapter);
				} else {
					adapter.setMessages(messages);
					adapter.notifyDataSetChanged();
				}

				// 看 数据是否可以进行加载更多
				if (lastResult.page < lastResult.total) {
					hasMore = true;
				} else {
					hasMore = false;
				}
				// The footer is added at most once; later pages only toggle the loader inside it.
				if (hasMore && listView.getFooterViewsCount() < 1) {
					listView.addFooterView(footerView);
				}
				if (hasMore) {
					loadingBottom.setVisibility(View.VISIBLE);
				} else {
					loadingBottom.setVisibility(View.GONE);
				}
				break;
			case 1001:// 无数据
				loadingView.setVisibility(View.GONE);
				canRetry = false;
				// The empty message replaces the list only when nothing is shown yet; an empty
				// load-more page just hides the bottom loader. Cases 1002 and 1003 follow the same
				// rule.
				if (reloadFromStart && messages.size() <= 0) {
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.life_commentget_nodata));
				} else {
					loadingBottom.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.GONE);
				}
				if (isRefreshing) {
					isRefreshing = false;
					pullListView.onRefreshComplete();
				}
				break;
			case 1002: // 无网络
				loadingView.setVisibility(View.GONE);
				// Unlike the no-data case, a failure lets a tap on the empty view retry from the
				// start.
				canRetry = true;
				if (reloadFromStart && messages.size() <= 0) {
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.more_share_23));
				} else {
					loadingBottom.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.GONE);
				}
				if (isRefreshing) {
					isRefreshing = false;
					pullListView.onRefreshComplete();
				}
				CommonUtils.showToast(context, getResources().getString(R.string.net_error));
				break;
			case 1003: // 获取信息失败
				loadingView.setVisibility(View.GONE);
				canRetry = true;
				if (reloadFromStart && messages.size() <= 0) {
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.server_error));
				} else {
					loadingBottom.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.GONE);
				}
				if (isRefreshing) {
					isRefreshing = false;
					pullListView.onRefreshComplete();
				}
				CommonUtils.showToast(context, getResources().getString(R.string.life_commentGet_fail));
				break;
			case 1004: // 正在获取
				loadingView.setText(getResources().getString(R.string.life_msgget_loading));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1005: // 正在删除
				loadingView.setText(getResources().getString(R.string.life_msgdel_loading));
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 2002: // 删除时网络异常
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(context, getResources().getString(R.string.net_error));
				break;
			case 2001: // 删除失败
				loadingView.setVisibility(View.GONE);
				CommonUtils.showToast(context, getResources().getString(R.string.life_commentDel_fail));
				break;
			case 2000: // 删除成功
				commentDeleted = true;
				loadingView.setVisibility(View.GONE);
				// msg.obj holds a boxed Integer; unboxing it to int makes remove use the
				// by-position overload, not remove(Object). The position is the one captured at
				// the long press.
				int index = (Integer) msg.obj;
				messages.remove(index);
				if (adapter == null) {
					adapter = new CommentAdapter();
					adapter.setMessages(messages);
					listView.setAdapter(adapter);
				} else {
					adapter.setMessages(messages);
					adapter.notifyDataSetChanged();
				}
				if (messages.size() <= 0) {
					// With no comments left the cached list is dropped, so loadCachedComments
					// finds nothing to show on the next open.
					CacheDatabase.getInstance(context).deleteHistory(cacheKey);
					canRetry = false;
					noDataLayout.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.life_commentget_nodata));
				}
				CommonUtils.showToast(context, getResources().getString(R.string.life_commentDel_success));
				break;
			case 1008: // 读取缓存成功
				LifeMessageListsBean messageList = (LifeMessageListsBean) msg.obj;
				// Cached rows are appended without clearing; a first-page network result has
				// reloadFromStart set and replaces them.
				messages.addAll(messageList.lifeMessageBeans);
				if (adapter == null) {
					adapter = new CommentAdapter();
					adapter.setMessages(messages);
					listView.setAdapter(adapter);
				} else {
					adapter.setMessages(messages);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Looks up and wires the views; footerView must already be inflated because the bottom loader
	 * is placed inside it.
	 */
	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.btn_comment_delete);
		deleteButton.setVisibility(View.GONE);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		// Registering a listener, even null, makes the loading view clickable, so while shown it
		// takes taps instead of the views beneath it.
		loadingView.setOnClickListener(null);
		loadingBottom = new LoadingViewBottom(context);
		loadingBottom.setBackground(R.drawable.blank);
		footerLayout = (LinearLayout) footerView.findViewById(R.id.ll_footview_life);
		footerLayout.addView(loadingBottom);
		footerView.setOnClickListener(this);
		pullListView = (PullToRefreshListView) findViewById(R.id.list_life_comment);
		listView = (ListView) pullListView.getRefreshableView();
		pullListView.setDisableScrollingWhileRefreshing(false);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onPullDownToRefresh() {

			}

			@Override
			public void onPullUpToRefresh() {
				// A pull reloads page 1; isRefreshing makes the handler close the pull indicator
				// and skip the full-screen loader.
				isRefreshing = true;
				reloadFromStart = true;
				loadCommentMessages("1");
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The bean and position are captured now; the delete runs only after the user
				// confirms in the dialog.
				final LifeMessageBean bean = messages.get(position);
				ConfirmDialog dialog = new ConfirmDialog(LifeCommentActivity.this);
				dialog.setTitle(getResources().getString(R.string.wenxintishi));
				dialog.setMessage(getResources().getString(R.string.life_comment_dialog));
				dialog.setPositiveButton(getResources().getString(R.string.manager_continue), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteComment(bean.commentId + "", position);
					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
				dialog.show();

				// Returning true consumes the long press, so no item click follows.
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Example: with 20 messages, first visible 14 and 7 visible gives 21 ≥ 20, so
					// once scrolling stops the next page is requested. loadingMore blocks a second
					// request until the handler receives a result.
					if (lastVisibleIndex >= messages.size() && hasMore && !loadingMore) {
						loadingMore = true;
						reloadFromStart = false;
						loadCommentMessages((lastResult.page + 1) + "");
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// One past the last visible position, counting any header and footer rows the
				// ListView includes.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentDetail = new Intent(context, LifeDetailsActivity.class);
				// The post id is passed as a string extra under "tid".
				intentDetail.putExtra("tid", messages.get(position).postId + "");
				startActivity(intentDetail);
			}
		});
		noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);
		noDataLayout.setOnClickListener(this);
		noDataText = (TextView) findViewById(R.id.text_nodata);
	}

	// 加载缓存数据
	private void loadCachedComments() {
		// Reads the cached JSON from column index 2 of the first row on the main thread and closes
		// the cursor. The data reaches the list only through message 1008, and only if it parses
		// to a non-empty list.
		CacheDatabase db = CacheDatabase.getInstance(context);
		Cursor cursor = db.queryHistory(cacheKey);
		String json = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				json = cursor.getString(2);
			}
			cursor.close();
		}
		LifeMessageListsBean messageList = LifeMessageApi.getInstance().parseLifeMessageList(json);
		if (messageList != null) {
			if (messageList.lifeMessageBeans.size() > 0) {
				handler.obtainMessage(1008, messageList).sendToTarget();
			}
		}
	}

	/**
	 * @param commentId
	 *            评论id
	 * @param position
	 *            删除item
	 */
	public void deleteComment(final String commentId, final int position) {
		// Deletes on a new thread: 1005 shows the loader, an empty response sends 2002, status
		// 1000 sends 2000 with the position to remove, and another status or unparsable JSON sends
		// 2001.
		new Thread() {
			public void run() {
				try {
					handler.sendEmptyMessage(1005);
					String json = LifeCommentService.getInstance().deleteComment(LifeCommentActivity.this, commentId);
					if (TextUtils.isEmpty(json)) {
						handler.sendEmptyMessage(2002);
					} else {
						JSONObject response = new JSONObject(json);
						if (response.has("status")) {
							int status = response.getInt("status");
							if (status == 1000) {
								handler.obtainMessage(2000, position)
										.sendToTarget();
							} else {
								handler.sendEmptyMessage(2001);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2001);
				}
			}
		}.start();
	}

	@Override
	protected void onBeforeFinish() {
		// Screens listening on EventBus are told to refresh only when a comment was actually
		// removed.
		if (commentDeleted) {
			EventBus.getDefault().post(new RefreshEvent());
		}
		super.onBeforeFinish();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			closeActivity();
		} else if (v == noDataLayout) {
			if (!canRetry) {
				return;
			}
			// The tap reaches here only while the empty view is shown, and canRetry is set only
			// after a network or server failure.
			reloadFromStart = true;
			loadCommentMessages("0");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_comment);
		context = this;
		// Inflated before initViews, which adds the bottom loader into this footer.
		footerView = LayoutInflater.from(context).inflate(R.layout.footview_life, null);
		initViews();
		// Cached comments are queued first so the list has content while page 1 loads.
		loadCachedComments();
		loadCommentMessages("1");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
