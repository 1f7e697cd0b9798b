/*
 * Shows the record list that a RecordManager builds inside a pull-to-refresh layout, with a top
 * bar that names the current group and a search bar, and can cover that content with a notebook
 * password lock or a gesture lock. onCreate inflates the layout once and calls initViews.
 * onCreateView hands back that same root view and decides which lock to show. Title changes from
 * RecordManager pass through one shared TitleUpdater posted 300 ms later, so a burst of them
 * applies only the last. Lock state lives in passwordLockShowing, lockShowing and
 * appManager.firstRun, which onCreateView, onResume and onActivityResult all read and change.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.PasswordLockView;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.LoginGuide;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.model.Holder;
import cn.ralvitor.ecalendar.model.ItemData;
import de.greenrobot.event.EventBus;
import cn.ralvitor.ecalendar.search.SearchBarView;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.locked.GesturePasswordView;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeViewFragment;
import cn.weather.cool.R;

public class RecordFragment extends BaseFragment implements View.OnClickListener{

	private PasswordLockView passwordLockView = null;
	private PullToRefreshRelativeLayout refreshLayout;
	private RecordManager recordManager = null;
	private LinearLayout topBar, passwordContainer;
	private TextView titleView;
	private View rootView;
	private ImageView arrowView;
	/**
	 * Category id used for the note or task title and sort; -2 is the default and the value a
	 * level-2 RecordTag resets it to.
	 */
	private int catId = -2;
	/**
	 * True while a PasswordLockView sits in passwordContainer; it keeps onCreateView from adding a
	 * second one.
	 */
	private boolean passwordLockShowing = false;
	/**
	 * True while the gesture lockView is meant to cover the content; onResume uses it to decide
	 * whether to remove or re-add that view.
	 */
	private boolean lockShowing = false;
	private SearchBarView searchBar;
	protected ApplicationManager appManager = null;
	/**
	 * Loaded lazily from the festival_type array; its indexes match the popup positions and
	 * selectedIndex.
	 */
	private String[] groupNames;
	/**
	 * Index into groupNames of the notice group on show; positions 0 to 4 map to category ids -2,
	 * -4, -5, -6 and -7.
	 */
	private int selectedIndex = 0;
	private MenuPopup popup;
	private LoginGuide loginGuide;
	private CalendarSettings settings;
	private MainActivity.MainPageListener mainPageListener;
	private GesturePasswordView lockView;
	private StateListener stateListener;
	/**
	 * Tab shown first. It defaults to 3 and onCreate replaces it from the arguments.
	 */
	private int firstShowPos = 3;
	/**
	 * -1 means no tab is waiting; any other value is selected once in onResume and then reset to
	 * -1.
	 */
	private int pendingCatId = -1;
	/**
	 * Set by showGroupPage and cleared only once the notice fragment exists, so onResume retries
	 * the group page until it can be applied.
	 */
	private boolean pendingShow = false;

	/**
	 * Told false when a lock view covers the records and true when one is removed.
	 */
	public interface StateListener {
		public void onRecordChanged(boolean pass);
	}

	/**
	 * On pull with no sync id, the header is collapsed and a LoginGuide is shown, created only
	 * once. With a sync id, mainPageListener starts the sync; without a listener the header is
	 * collapsed so it doesn't stay open.
	 */
	private PullToRefreshRelativeLayout.RefreshListener refreshListener = new PullToRefreshRelativeLayout.RefreshListener() {
		@Override
		public void onRefresh() {
			if (mainPageListener != null) {
				mainPageListener.notifyStateChanged();
			}
			if (TextUtils.isEmpty(SyncSettings.getInstance(getActivity().getApplicationContext()).getSyncId())) {
				refreshLayout.collapseHeader();
				if (loginGuide == null) {
					loginGuide = new LoginGuide(getActivity());
				}
				loginGuide.show();
			} else {
				if (mainPageListener != null) {
					mainPageListener.startSync();
				} else {
					refreshLayout.collapseHeader();
				}
			}
		}

		@Override
		public void onRefreshCancelled() {
			if (mainPageListener != null) {
				mainPageListener.notifyStateChanged();
			}
		}
	};

	/**
	 * Removing pending callbacks before posting again means only the last title within 300 ms is
	 * applied; two calls 100 ms apart show only the second title.
	 */
	private RecordManager.DataLoadListener recordCallback = new RecordManager.DataLoadListener() {
		@Override
		public void loadData(String title, boolean enabled, boolean useDefaultTitle) {
			ApplicationManager.mainHandler.removeCallbacks(titleUpdater);
			titleUpdater.setTitle(title, enabled, useDefaultTitle);
			ApplicationManager.mainHandler.postDelayed(titleUpdater, 300);
		}
	};

	/**
	 * One shared instance, so removeCallbacks(titleUpdater) cancels any queued title;
	 * showGroupPage relies on this to stop a late title from replacing the group name.
	 */
	TitleUpdater titleUpdater = new TitleUpdater();


	/**
	 * Opening search hides the top bar and turns off pull-to-refresh so a drag in the results
	 * can't start a sync. Clearing search restores both and notifies the main page 300 ms later.
	 */
	private SearchBarView.SearchBarCallback searchBarCallback = new SearchBarView.SearchBarCallback() {
		@Override
		public void onSearchOpened() {
			searchBar.setMainPageListener(mainPageListener);
			topBar.setVisibility(View.INVISIBLE);
			refreshLayout.setIsCanPullToRefresh(false);
			EventLogger.logEvent(ApplicationManager.appContext, "t2_click_search");
		}
		@Override
		public void onSearchClear() {
			topBar.setVisibility(View.VISIBLE);
			refreshLayout.setIsCanPullToRefresh(true);
			ApplicationManager.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mainPageListener != null) {
						mainPageListener.notifyStateChanged();
					}
				}
			}, 300);
		}

		@Override
		public void onAddClicked() {
			if (mainPageListener!= null) {
				mainPageListener.onAddClicked();
			}
			EventLogger.logEvent(ApplicationManager.appContext, "t2_click_add");
		}
	};

	/**
	 * Holds the last requested title until run. With useDefaultTitle it shows
	 * groupNames[selectedIndex] instead of title. The arrow and a clickable top bar appear only
	 * when the default title is used or enabled is true.
	 */
	private class TitleUpdater implements Runnable {
		private String title;
		private boolean enabled;
		private boolean useDefaultTitle;

		public void setTitle(String title, boolean enabled, boolean useDefaultTitle) {
			this.title = title;
			this.enabled = enabled;
			this.useDefaultTitle = useDefaultTitle;
		}

		@Override
		public void run() {
			if (useDefaultTitle) {
				if (groupNames == null) {
					groupNames = getResources().getStringArray(R.array.festival_type);
				}
				titleView.setText(groupNames[selectedIndex]);
			} else {
				titleView.setText(title);
			}
			arrowView.setVisibility(useDefaultTitle || enabled ? View.VISIBLE : View.GONE);
			topBar.setEnabled(useDefaultTitle || enabled);
		}
	}

	/**
	 * A negative pos is stored as 3, so newInstance(false, -1) opens on tab 3.
	 */
	public static RecordFragment newInstance(boolean select, int pos) {
		RecordFragment fragment = new RecordFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putBoolean("isSelect", select);
		if (pos < 0) {
			pos = 3;
		}
		args.putInt("firstShowPos", pos);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Needs rootView already inflated. The top bar starts disabled until TitleUpdater enables it.
	 * The first title is queued through recordCallback like any later title, and finally the first
	 * tab's data is made sure to load.
	 */
	private void initViews() {
		settings = CalendarSettings.getInstance(getActivity().getApplicationContext());
		arrowView = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
		arrowView.setVisibility(View.GONE);
		refreshLayout = (PullToRefreshRelativeLayout) rootView.findViewById(R.id.ll_listArea);
		refreshLayout.setLabels(getResources().getString(R.string.refresh_release_syn), getResources().getString(R.string.refresh_pull_syn), getResources().getString(R.string.refresh_syning));
		refreshLayout.setTextColorType(1);
		refreshLayout.setOnRefreshListener(refreshListener);
		passwordContainer = (LinearLayout) rootView.findViewById(R.id.ll_record_password);
		topBar = (LinearLayout) rootView.findViewById(R.id.ll_record_topbar);
		topBar.setEnabled(false);
		searchBar = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
		searchBar.init(getActivity(), true);
		searchBar.setSearchBarCallBack(searchBarCallback);
		titleView = (TextView) rootView.findViewById(R.id.tv_group_name);
		topBar.setOnClickListener(this);
		recordManager = new RecordManager(getActivity(), true, firstShowPos, getChildFragmentManager());
		recordManager.setDataListener(recordCallback);
		recordManager.setPullLayout(refreshLayout);
		recordManager.setMainCallback(mainPageListener);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(recordManager.getRootView(), params);
		if (groupNames == null) {
			groupNames = getResources().getStringArray(R.array.festival_type);
		}
		// Read only for positions 0 and 4, which show a fixed title with no arrow; positions 1 to
		// 3 get the all-group prefix and an active arrow, and other positions queue no title.
		String titles[] = getActivity().getResources().getStringArray(R.array.record_manager_titles);
		switch (firstShowPos) {
		case 0:
		case 4:
			recordCallback.loadData(titles[firstShowPos], false, false);
			break;
		case 1:
			recordCallback.loadData(getActivity().getString(R.string.allgroup) + getActivity().getString(R.string.fes_str), true, false);
			break;
		case 2:
			recordCallback.loadData(getActivity().getString(R.string.allgroup) + getActivity().getString(R.string.note_str), true, false);
			break;
		case 3:
			recordCallback.loadData(getActivity().getString(R.string.allgroup) + getActivity().getString(R.string.task_str), true, false);
			break;
		default:
			break;
		}
		recordManager.ensureTabLoaded(firstShowPos);
	}
	
	public void refresh() {
		if(recordManager != null) {
			recordManager.refresh();
		}
	}

	/**
	 * Pull-to-refresh is allowed only when the content is visible, so content hidden under a lock
	 * can't start a sync.
	 */
	public void setContentVisibility(int visibility) {
		refreshLayout.setVisibility(visibility);
		topBar.setVisibility(visibility);
		searchBar.setVisibility(visibility);
		refreshLayout.setIsCanPullToRefresh(visibility == View.VISIBLE);
	}

	public void setMainPageListener(MainActivity.MainPageListener mainPageListener) {
		this.mainPageListener = mainPageListener;
	}

	/**
	 * Collapses the header only if a refresh is running.
	 */
	public void finishRefresh(boolean showSync) {
		if (refreshLayout.isRefreshing()) {
			refreshLayout.collapseHeader();
		}
	}

	/**
	 * Returns true when the back press was used to leave search, false when the caller should
	 * handle it.
	 */
	public boolean handleBackPressed() {
		if (searchBar != null && searchBar.getIsNeedQuitSearch()) {
			searchBar.exitSearch();
			return true;
		}
		return false;
	}

	/**
	 * pendingShow is set first so that, if recordManager or its notice fragment isn't ready,
	 * onResume calls this again. Queued titles are dropped so they can't overwrite groupNames[1].
	 * Index 1 refreshes category -4, the same mapping the popup uses.
	 */
	public void showGroupPage() {
		pendingShow = true;
		if (recordManager != null) {
			recordManager.selectTab(1);
			recordManager.ensureTabLoaded(1);
			titleView.setText(groupNames[1]);
			arrowView.setVisibility(View.VISIBLE);
			topBar.setEnabled(true);
			ApplicationManager.mainHandler.removeCallbacks(titleUpdater);
			selectedIndex = 1;
			NoticeViewFragment fragment = recordManager.getNoticeFragment();
			if (fragment != null) {
				fragment.refreshByCatId(-4);
				pendingShow = false;
			}
		}
	}

	public int getCurrentCatId() {
		return recordManager.getCurrentSelection();
	}

	public int getCurrentStatus() {
		return recordManager.getCurrentTab();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CommonUtils.log("记录--- onActivityCreated");
	}

	/**
	 * Only RESULT_OK results are handled. Code 105 comes from NoteBookGroupActivity: the chosen
	 * catid (default -2) is compared with the current selection, and the title and sort change
	 * only when it differs. Code 10000 clears the lock password only when the returned uid matches
	 * the stored sync id. Code 10010 starts gesture password creation under code 10020.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 105) {
				if (data != null) {
					int chosenCatId = data.getIntExtra("catid", -2);
					catId = getCurrentCatId();
					if (chosenCatId != catId) {
						catId = chosenCatId;
						if (recordManager != null) {
							titleView.setText(recordManager.getCurrentTitle(catId));
							recordManager.applyCurrentSort(catId);
						}
					}
				}
			} else if (10000 == requestCode) {
				String syncId = data.getStringExtra("uid");
				String userId = SyncSettings.getInstance(ApplicationManager.appContext).getSyncId();
				if (!TextUtils.isEmpty(syncId) && syncId.equals(userId)) {
					ApplicationManager.getInstance().getLockScreenManager().clearPassword();
					if (stateListener != null)
						stateListener.onRecordChanged(true);
					EventBus.getDefault().post(new ItemData(2));
				}
			} else if (10010 == requestCode) {
				Intent intent = new Intent(getActivity(), CreateGesturePasswordActivity.class);
				getActivity().startActivityForResult(intent, 10020);
			} else if (10020 == requestCode) {
				// After this the notebook password is empty, so onCreateView no longer shows a
				// PasswordLockView and onResume removes one already shown.
				settings.setNotebookPassword("");
				appManager.firstRun = false;
				if (stateListener != null)
					stateListener.onRecordChanged(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On the notice tab the top bar opens a popup of group names, placed at half the screen width
	 * and 70 dp down. On other tabs it opens NoteBookGroupActivity typed NOTE or TASK, whose
	 * result comes back as code 105.
	 */
	@Override
	public void onClick(View v) {
		if (v == topBar) {
			if (recordManager.isNoticeTabSelected()) {
				if (groupNames == null) {
					groupNames = getResources().getStringArray(R.array.festival_type);
				}
				if (popup == null)
					popup = new MenuPopup(getActivity(), groupNames, itemClickListener);

				int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				popup.showAt(titleView, 0, width / 2, CommonUtils.dipToPx(getActivity(), 70.0F));
			} else {
				Intent intent = new Intent(getActivity(), NoteBookGroupActivity.class);
				intent.putExtra("type", recordManager.isNoteTabSelected() ? "NOTE" : "TASK");
				startActivityForResult(intent, 105);
			}
			EventLogger.logEvent(ApplicationManager.appContext, "t2_switch_category");
		}
	}

	/**
	 * Positions past groupNames and a reselection of the current group are ignored. Otherwise the
	 * title and selectedIndex change even when the notice fragment is null; e.g. position 3 shows
	 * groupNames[3] and refreshes category -6.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= groupNames.length) {
				return;
			}

			if (selectedIndex == position) {
				return;
			}

			titleView.setText(groupNames[position]);
			selectedIndex = position;

			NoticeViewFragment fragment = recordManager.getNoticeFragment();
			switch (position) {
			case 0:
				if (fragment != null) {
					fragment.refreshByCatId(-2);
				}
				break;
			case 1:
				if (fragment != null) {
					fragment.refreshByCatId(-4);
				}
				break;
			case 2:
				if (fragment != null) {
					fragment.refreshByCatId(-5);
				}
				break;
			case 3:
				if (fragment != null) {
					fragment.refreshByCatId(-6);
				}
				break;
			case 4:
				if (fragment != null) {
					fragment.refreshByCatId(-7);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The view and RecordManager are built here, not in onCreateView, so they exist once per
	 * fragment and outlive view recreation. With no arguments firstShowPos keeps its default of 3.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			firstShowPos = args.getInt("firstShowPos");
		}
		appManager = ApplicationManager.getInstance();
		CommonUtils.log("记录--- onCreate");
		rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_recent, null);
		initViews();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An Android view can have only one parent, so the reused root is detached from its old
		// container before it is returned again.
		if (rootView != null && rootView.getParent() != null) {
			ViewGroup group = (ViewGroup) rootView.getParent();
			group.removeView(rootView);
		}

		// Three cases in priority order. A non-empty notebook password shows a PasswordLockView.
		// Otherwise, on first run with the gesture lock enabled, a GesturePasswordView is shown.
		// Otherwise a lock view that is still showing after the lock was turned off is removed.
		// The showing flags stop a repeated onCreateView from adding a second lock over the same
		// content.
		if (!TextUtils.isEmpty(settings.getNotebookPassword()) && !passwordLockShowing) {
			passwordLockView = new PasswordLockView(getActivity(), null);
			// Runs when the password is cleared from the lock view. It shows the content, drops
			// the view and resets passwordLockShowing, so a later onCreateView can lock again if a
			// password is set.
			passwordLockView.setPwdRightCallBack(new PasswordLockView.ClearCallback() {
				@Override
				public void onCleared() {
					if (passwordLockView != null) {
						appManager.firstRun = false;
						ViewGroup group = (ViewGroup) passwordLockView.getParent();
						setContentVisibility(View.VISIBLE);
						group.removeView(passwordLockView);
						passwordLockView = null;
						passwordLockShowing = false;
						if (stateListener != null)
							stateListener.onRecordChanged(true);
						EventBus.getDefault().post(new ItemData(2));
					}
				}
			});
			passwordLockShowing = true;
			setContentVisibility(View.INVISIBLE);
			passwordContainer.addView(passwordLockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if (stateListener != null)
				stateListener.onRecordChanged(false);
		} else if (appManager.firstRun && ApplicationManager.getInstance().getLockScreenManager().isLockEnabled() && !lockShowing) {
			lockShowing = true;
			lockView = new GesturePasswordView(getActivity(), null);
			lockView.hintText.setText(R.string.gesture_password_lock_tips);
			// Clearing firstRun stops onResume from putting the lock back. lockShowing is reset
			// even when the view had no parent.
			lockView.setPwdRightCallBack(new GesturePasswordView.PasswordVerifiedListener() {

				@Override
				public void onPasswordVerified() {
					appManager.firstRun = false;
					if (lockView != null) {
						ViewGroup group = (ViewGroup) lockView.getParent();
						if (group != null) {
							setContentVisibility(View.VISIBLE);
							group.removeView(lockView);
							if(stateListener != null){
								stateListener.onRecordChanged(true);
							}
							EventBus.getDefault().post(new ItemData(2));
						}
					}
					lockShowing = false;
				}
			});
			setContentVisibility(View.INVISIBLE);
			passwordContainer.addView(lockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if(stateListener != null){
				stateListener.onRecordChanged(false);
			}
		} else if (lockView != null && lockShowing && !ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()) {
			// Gesture lock was turned off while the lock view was shown
			appManager.firstRun = false;
			ViewGroup group = (ViewGroup) lockView.getParent();
			setContentVisibility(View.VISIBLE);
			group.removeView(lockView);
			lockShowing = false;
			if(stateListener != null){
				stateListener.onRecordChanged(true);
			}
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		if (searchBar != null) {
			searchBar.unregister();
		}
		super.onDestroy();
	}

	/**
	 * Jumps the notice filter to group 4, category -7, as popup position 4 does; nothing happens
	 * when that group is already selected.
	 */
	public void onEvent(Holder h) {
		if (selectedIndex != 4) {
			titleView.setText(groupNames[4]);
			selectedIndex = 4;
			NoticeViewFragment fragment = recordManager.getNoticeFragment();
			if (fragment != null) {
				fragment.refreshByCatId(-7);
			}
		}
	}

	/**
	 * Ignored unless tag.kind equals the current selection. Level 2 resets to category -2 and
	 * reapplies the sort; the title is refreshed in either case.
	 */
	public void onEvent(RecordTag tag) {
		if (tag == null || tag.kind != getCurrentCatId())
			return;
		if (tag.level == 2) {
			catId = -2;
			if (recordManager != null)
				recordManager.applyCurrentSort(catId);
		}
		if (recordManager != null)
			titleView.setText(recordManager.getCurrentTitle(catId));
	}

	/**
	 * Lets RecordManager record its visible state before the fragment pauses.
	 */
	@Override
	public void onPause() {
		if (recordManager != null)
			recordManager.updateCurrentVisible();
		super.onPause();
	}

	/**
	 * Steps run in order: reload data, remove a password lock whose password is now empty, remove
	 * or re-add the gesture lock, then apply a pending tab and a pending group page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (recordManager != null)
			recordManager.refresh();
		// When the notebook password has been cleared while a PasswordLockView is showing, the view is
		// removed on resume.
		if (TextUtils.isEmpty(settings.getNotebookPassword()) && passwordLockView != null && passwordLockShowing) {
			appManager.firstRun = false;
			ViewGroup group = (ViewGroup) passwordLockView.getParent();
			setContentVisibility(View.VISIBLE);
			group.removeView(passwordLockView);
			passwordLockView = null;
			passwordLockShowing = false;
			if(stateListener != null){
				stateListener.onRecordChanged(true);
			}
		}
		
		boolean locked = ApplicationManager.getInstance().getLockScreenManager().isLockEnabled();
		// The condition reduces to lock disabled or firstRun cleared; e.g. the lock is enabled but
		// already verified, so firstRun is false and the view comes off.
		if (lockShowing && (!locked || locked && !appManager.firstRun)) {
			if (lockView != null) {
				ViewGroup group = (ViewGroup) lockView.getParent();
				if (group != null) {
					setContentVisibility(View.VISIBLE);
					group.removeView(lockView);
					if(stateListener != null){
						stateListener.onRecordChanged(true);
					}
				}
			}
			lockShowing = false;
		}
		
		// Re-adds the lockView made earlier in onCreateView, with its hint hidden; until one
		// exists, nothing is added here.
		if (locked && !lockShowing && appManager.firstRun && lockView != null) {
			lockShowing = true;
			lockView.hintText.setVisibility(View.INVISIBLE);
			passwordContainer.addView(lockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			setContentVisibility(View.INVISIBLE);
		}
		if (pendingCatId != -1) {
			recordManager.selectTab(pendingCatId);
			pendingCatId = -1;
		}
		if (pendingShow) {
			showGroupPage();
		}
		AdEventTracker.reportEvent("page_view", -301L, 3);
	}
	
	

}
