/*
 * Shows the post feed of one forum, taking forum_id and title from the launching intent and
 * replacing an empty title with a default. LifeFeedController supplies the list and content views.
 * The surrounding pull-to-refresh layout calls the controller's refresh, and pause and resume are
 * forwarded to it. When the feed reports an index change during a refresh, the header is
 * collapsed.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.weather.cool.R;

public class LifePostListActivity extends EFragmentActivity implements View.OnClickListener {

	private PullToRefreshRelativeLayout refreshLayout;

	private LifeFeedController feedController;
	private TextView titleText;
	private Button backButton;
	private int forumId;
	private String title;

	/**
	 * Builds the whole screen. It must run after forumId and title are
	 * read, because the controller and the title view use them.
	 */
	private void initViews() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		applyTheme(rootLayout);
		refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pullToRefreshRelativeLayout1);
		refreshLayout.setTextColorType(1);
		// The controller is created only once, and its list is handed to the refresh layout.
		if (feedController == null) {
			feedController = new LifeFeedController(this, null, indexChangeListener, forumId);
			refreshLayout.setListView(feedController.getListView());
		}

		((RelativeLayout) findViewById(R.id.layout_content)).addView(feedController.getRootView());

		refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.RefreshListener() {

			@Override
			public void onRefreshCancelled() {

			}

			@Override
			public void onRefresh() {
				feedController.refresh();
			}
		});
		titleText = (TextView) findViewById(R.id.textView1);
		titleText.setText(title);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
	}

	@Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
    }

    @Override
	public int getGestureScale() {
		return 5;
	}

	private LifeFragment.IndexChangeListener indexChangeListener = new LifeFragment.IndexChangeListener() {

		@Override
		public void onIndexChanged(int index) {
			// Switching the feed index during a pull refresh closes the header instead of leaving
			// it expanded.
			if (refreshLayout.isRefreshing()) {
				refreshLayout.collapseHeader();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			closeActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_post_list);
		// A missing forum_id becomes 0 and is passed to the controller as is; the title must be
		// read before initViews shows it.
		forumId = getIntent().getIntExtra("forum_id", 0);
		title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			title = "查看更多";
		}
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The controller exists once initViews has run in onCreate, so these checks only guard
		// calls made before that.
		if (feedController != null) {
			feedController.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (feedController != null) {
			feedController.onResume();
		}
	}

}
