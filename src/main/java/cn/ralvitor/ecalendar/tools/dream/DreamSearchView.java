/*
 * Shows the dream dictionary screen: a grid of top-level categories read from AlmanacDatabase,
 * plus a search box whose results replace the grid. Typing posts a delayed message 1 to the
 * handler, and each keystroke restarts that wait. When message 1 fires, the handler builds a LIKE
 * pattern and runs runSearch on a new thread, which posts the result list back as message 2 for
 * the main thread to display. The searching flag makes a pending message 1 retry every 300 ms
 * while a query runs. The quit button, the back key and an emptied box each bring the category
 * grid back.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.NoticeCategoryBean;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.weather.cool.R;

import java.util.ArrayList;

public class DreamSearchView {
	private View rootView;
	private Activity activity;

	private EditText searchEditText;
	private Button quitButton;
	private LinearLayout categoryLayout;
	private LinearLayout searchLayout;
	private ListView searchList;
	private GridView categoryGrid;
	/**
	 * categoryIds and categoryNames are parallel lists filled by loadCategories in cursor order,
	 * and categories gets one bean per name in that same order, so one grid position indexes all
	 * three.
	 */
	private ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	private ArrayList<String> categoryNames = new ArrayList<String>();
	private ArrayList<NoticeCategoryBean> categories = new ArrayList<NoticeCategoryBean>();
	/**
	 * Written on the main thread by message 1 and read by runSearch on a worker thread.
	 */
	private String keyword;
	/**
	 * True while runSearch is querying; the handler checks it to put off starting another search.
	 */
	private boolean searching = false;
	private ArrayList<String> searchResults = new ArrayList<String>();

	public DreamSearchView(Activity activity)
	{
		this.activity = activity;
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_dream, null);

		quitButton = (Button) rootView.findViewById(R.id.btn_dream_search_quit);
		quitButton.setOnClickListener(createClickListener());
		searchEditText = (EditText) rootView.findViewById(R.id.editText_dream_search);
		searchEditText.setOnClickListener(createClickListener());
		searchEditText.addTextChangedListener(new SearchTextWatcher());
		categoryGrid = (GridView) rootView.findViewById(R.id.gv_main);
		categoryLayout = (LinearLayout) rootView.findViewById(R.id.ll_dream_fenlei);
		searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_dream_search);
		// Initial state: the category grid is shown, while the search results and the quit button
		// are hidden.
		categoryLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		quitButton.setVisibility(View.GONE);
		searchList = (ListView) rootView.findViewById(R.id.lv_dream_search_list);
		// 初始化列表
		searchList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard as soon as the user starts dragging the results list, so more
				// rows are uncovered.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager manager = (InputMethodManager) DreamSearchView.this.activity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}
			}
		});
		// Fills categories before the adapter is created, so the grid starts with the loaded list.
		loadCategories();

		categoryGrid.setOnItemClickListener(itemClickListener);
		categoryGrid.setAdapter(new DreamCategoryAdapter(activity, categories));
	}

	private View.OnClickListener createClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text first makes the watcher cancel any pending search message
				// before the layouts are reset here.
				if (v == quitButton) {
					searchEditText.setText("");
					categoryLayout.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.GONE);
					quitButton.setVisibility(View.GONE);
					InputMethodManager manager = (InputMethodManager) DreamSearchView.this.activity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				} else if (v == searchEditText) {
					quitButton.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	private void startSearch()

	{
		// The database query runs off the main thread, and runSearch reports back through handler
		// instead of touching views.
		new Thread(new Runnable() {

			@Override
			public void run() {
				runSearch();
			}
		}).start();
	}

	public View getView()

	{
		return rootView;
	}

	/**
	 * 点击返回键处理
	 * 
	 * @param keyCode
	 * @param event
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back press is acted on. With the quit button visible it
		// leaves search mode the way the quit button does; otherwise it closes the activity. Every
		// key returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (quitButton.getVisibility() == View.VISIBLE) {
				searchLayout.setVisibility(View.GONE);
				categoryLayout.setVisibility(View.VISIBLE);
				quitButton.setVisibility(View.GONE);
				searchEditText.setText("");
				InputMethodManager manager = (InputMethodManager) DreamSearchView.this.activity
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				return true;
			} else {
				activity.finish();
				return true;
			}

		}
		return true;
	}

	/**
	 * 加载分类数据
	 */
	public void loadCategories() {
		categoryIds.clear();
		categoryNames.clear();
		// Column 0 is read as the category id and column 2 as the name.
		Cursor cursor = AlmanacDatabase.getInstance(activity).queryStep1Dreams();

		// A null or empty cursor leaves both lists empty, so the grid shows nothing.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				categoryIds.add(cursor.getInt(0));
				categoryNames.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// Icons are chosen by position alone: rows 0 to 8 each get a fixed drawable, and any later
		// row reuses the life icon. For example, the eleventh name (i = 10) gets img_dream_life,
		// the same icon as i = 2.
		for (int i = 0; i < categoryNames.size(); i++) {
			if (i == 0) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_people, categoryNames.get(i)));
			} else if (i == 1) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_love, categoryNames.get(i)));
			} else if (i == 2) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_life, categoryNames.get(i)));
			} else if (i == 3) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_wuping, categoryNames.get(i)));
			} else if (i == 4) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_body, categoryNames.get(i)));
			} else if (i == 5) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_dongzhiwu, categoryNames.get(i)));
			} else if (i == 6) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_ghost, categoryNames.get(i)));
			} else if (i == 7) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_jianzhu, categoryNames.get(i)));
			} else if (i == 8) {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_ziran, categoryNames.get(i)));
			} else {
				categories.add(new NoticeCategoryBean(R.drawable.img_dream_life, categoryNames.get(i)));
			}
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(activity, DreamSecondTabActivity.class);
			// Passes the id and name from the same position in the parallel lists to
			// DreamSecondTabActivity.
			intent.putExtra("firstId", categoryIds.get(position));
			intent.putExtra("firstName", categoryNames.get(position));
			activity.startActivity(intent);
		}
	};

	class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Each non-empty edit cancels the queued message 1 and posts a new one 500 ms later,
			// so only a pause in typing starts a query. For example, three characters typed 100 ms
			// apart trigger one search, 500 ms after the third.
			if (s.toString().length() > 0) {
				handler.removeMessages(1);
				Message msg = new Message();
				msg.what = 1;
				// The live Editable is sent and only turned into a string when the message is
				// handled, so the query uses the text as it stands then.
				msg.obj = s;
				handler.sendMessageDelayed(msg, 500);
			} else {
				// Emptying the box drops any pending search, returns to the category grid and
				// forgets the last results.
				handler.removeMessages(1);
				searchLayout.setVisibility(View.GONE);
				categoryLayout.setVisibility(View.VISIBLE);
				searchResults.clear();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	}

	/**
	 * synchronized keeps two worker threads from querying at once; each one uses whatever keyword
	 * holds when it gets the lock.
	 */
	public synchronized void runSearch() {
		ArrayList<String> results = new ArrayList<String>();
		searching = true;
		// keyword already holds the %text% pattern set by message 1.
		Cursor dreamCursor = AlmanacDatabase.getInstance(activity).queryDreamsByName(keyword);
		if (dreamCursor != null && dreamCursor.moveToFirst()) {
			do {
				// Column 2 is the result text. Each literal backslash-n pair becomes a line break
				// followed by a star, so a stored "a\nb" displays as a, then ★b on the next line.
				results.add(dreamCursor.getString(2).replace("\\n", "\n★"));
			} while (dreamCursor.moveToNext());
		}
		if (dreamCursor != null) {
			dreamCursor.close();
		}
		searching = false;
		// Results go back as message 2, so views are only updated on the handler's thread.
		handler.sendMessage(handler.obtainMessage(2, results));
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * this view.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// While a search is still running, this request is not dropped; it is re-queued
				// every 300 ms until searching turns false.
				if (searching) {
					// the message being handled is still in use, so a copy is queued for the retry
					handler.sendMessageDelayed(Message.obtain(msg), 300);
				} else {
					// wildcard pattern for a LIKE query
					keyword = "%" + msg.obj.toString() + "%";
					startSearch();
				}

				break;
			case 2:
				searchResults = (ArrayList<String>) msg.obj;
				// An empty result restores the category grid instead of showing an empty list.
				if (searchResults.size() == 0) {
					searchLayout.setVisibility(View.GONE);
					categoryLayout.setVisibility(View.VISIBLE);
				} else {
					searchLayout.setVisibility(View.VISIBLE);
					categoryLayout.setVisibility(View.GONE);
					// A fresh adapter is set for each result list.
					SearchAdapter adapter = new SearchAdapter(activity, searchResults);
					searchList.setAdapter(adapter);
				}
			default:
				break;
			}
		}

	};
}
