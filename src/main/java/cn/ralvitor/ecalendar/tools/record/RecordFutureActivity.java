/*
 * Shows the record list of one category in its own screen. onCreate reads the category id from the
 * intent, looks up its name for the title, builds a RecordListController for that id and then
 * registers on the EventBus. Tapping the title opens a group picker, and its result switches the
 * category; other result codes clear lock passwords and report to refreshListener. Item events
 * from the bus reload the list at once while resumed, or set pendingRefresh for onResume to act
 * on. RecordTag events rename the title or reset the category.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.weather.cool.R;

public class RecordFutureActivity extends EFragmentActivity implements View.OnClickListener {
	private RecordListController listController = null;
	private LinearLayout listArea = null;
	private RelativeLayout rootLayout;
	/**
	 * -2 is the default when the intent or picker result carries no "catid", and the value a
	 * level-2 RecordTag for the current category falls back to.
	 */
	private int catId = -2;
	private String labelName = "";
	private TextView titleView;
	private Button backButton;
	private MainActivity.MainPageListener categoryInfo;
	protected ApplicationManager applicationManager = null;
	private CalendarSettings settingsManager;
	/**
	 * Set by events that arrive while paused; consumed by the next onResume or by an event handled
	 * while resumed.
	 */
	private boolean pendingRefresh = false;
	/**
	 * True between onResume and onPause; it decides whether an event reloads now or is deferred.
	 */
	private boolean resumed = false;
	private RefreshListener refreshListener;
	public interface RefreshListener {
		public void onResult(boolean refresh);
	}

	private void initViews() {
		settingsManager = CalendarSettings.getInstance(getApplicationContext());
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(labelName);
		titleView.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.button1);
		backButton.setOnClickListener(this);
		// The controller's view is added to fill listArea; it starts on the category read in
		// onCreate.
		listController = new RecordListController(this, true, catId);
		listController.setMainPageListener(categoryInfo);
		listArea = (LinearLayout) findViewById(R.id.ll_listArea);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listArea.addView(listController.getView(), params);
		applyTheme(rootLayout);
	}

	/**
	 * Decides whether a type-0 item event calls for a reload: lineType 3, or lineType 5 unless
	 * size is 5001, or size 8001 with any lineType. Example: lineType 5 with size 5001 gives
	 * false, and lineType 4 with size 8001 gives true.
	 */
	public boolean isRefreshEvent(ItemData info) {
		return ((info.lineType == 3) || (info.lineType == 5 && info.size != 5001) || (info.size == 8001));
	}

	public void handleBusEvent(ItemData info) {
		// Types 1, 3, 7, 8, 9 and 10 always reload. Type 0 reloads only when the same test as
		// isRefreshEvent passes, and other types do nothing.
		switch (info.type) {
		case 1:
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
			listController.reloadData("");
			break;
		case 0:
			if ((info.lineType == 3) || (info.lineType == 5 && info.size != 5001) || (info.size == 8001)) {
				listController.reloadData("");
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtils.log("requestCode:" + requestCode + "----resultCode:" + resultCode);

		if (Activity.RESULT_OK == resultCode) {
			// 105 is the code used when the title opens NoteBookGroupActivity; its result carries
			// the new category id and name.
			if (requestCode == 105) {
				if (data != null) {
					catId = data.getIntExtra("catid", -2);
					CommonUtils.log("catid:" + catId);
					labelName = data.getStringExtra("labelName");
					titleView.setText(labelName);
					if (listController != null) {
						listController.setCategoryId(catId);
					}
				}
			} else if (10000 == requestCode) {
				String uid = data.getStringExtra("uid");
				String curUid = SyncSettings.getInstance(ApplicationManager.appContext).getSyncId();
				// The returned uid must be non-empty and equal to the current sync id before the
				// lock password is cleared.
				if (!TextUtils.isEmpty(uid) && uid.equals(curUid)) {
					ApplicationManager.getInstance().getLockScreenManager().clearPassword();
					if (refreshListener != null) {
						refreshListener.onResult(true);
					}
				}
			} else if (10010 == requestCode) {
				// A successful 10010 result opens gesture password creation, and that result comes
				// back as 10020.
				startActivityForResult(new Intent(this, CreateGesturePasswordActivity.class), 10020);
			} else if (10020 == requestCode) {
				settingsManager.setNotebookPassword("");
				applicationManager.firstRun = false;
				if (refreshListener != null) {
					refreshListener.onResult(true);
				}
			}
		}
		// super runs for every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			finish();
		} else if (view == titleView) {
			Intent intent = new Intent(RecordFutureActivity.this, NoteBookGroupActivity.class);
			intent.putExtra("type", "TASK");
			startActivityForResult(intent, 105);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that later code, such as the 10020 branch, can use it.
		applicationManager = ApplicationManager.getInstance();
		catId = getIntent().getIntExtra("catid", -2);
		// The name is looked up before the layout exists; initViews then puts it in titleView.
		labelName = CategoryNames.getCategoryName(ApplicationManager.appContext, catId, false);
		setContentView(R.layout.activty_future_record);
		initViews();
		// Runs last, after listController and titleView exist, since the onEvent handlers use both.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		if (listController != null) {
			listController.onDestroy();
		}
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	public void onEvent(ItemData info) {
		CommonUtils.log(getClass().getName() + "---onEvent--接受消息:" + info.type);
		String className = getClass().getName();
		// Events whose text is this class's name clear any pending reload without reloading, even
		// one set by an earlier event.
		if(info.text.equals(className)) {
			pendingRefresh = false; //自己的通知
			return;
		}
		// A type-0 event marks a reload only when isRefreshEvent passes, and any other type marks
		// one. The OR keeps an earlier flag: a type-1 event received while paused, followed by a
		// non-matching type-0 event, still leaves a reload pending.
		pendingRefresh |= info.type == 0 ? isRefreshEvent(info) : true;
		// handleBusEvent judges by this event alone, so a type-2 event sets the flag but causes no
		// reload, and the flag is cleared either way.
		if(resumed && pendingRefresh) {
			handleBusEvent(info);
			pendingRefresh = false;
		}
	}

	/**
	 * Acts only on tags whose kind equals the current category. Level 2 sends the list back to -2,
	 * and in every case the title is looked up again.
	 */
	public void onEvent(RecordTag tag) {
		if (tag != null&&tag.kind==catId){
			if(tag.level==2){
				catId=-2;
				if(listController!=null){
					listController.setCategoryId(catId);
				}
			}
			labelName = CategoryNames.getCategoryName(this, catId, false);
			titleView.setText(labelName);
		}
	}

	@Override
	public void onPause() {
		// Cleared before the controller pauses, so events from here on are deferred.
		resumed = false;
		if(listController!=null){
			listController.onPause();
		}
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if(listController != null ){
			listController.onResume();
		}
		// Deferred events cause a single reload, made after the controller has resumed.
		if(pendingRefresh) {
			pendingRefresh = false;
			listController.reloadData("");
		}
	}

}
