/*
 * Wraps a RecordListView in a lazily loaded fragment. loadData builds the view and applies the
 * stored tab index and callback to it, lazyLoad then fills it, and onCreateView hands back the
 * same root view each time. filterEvent and processEvent use one shared test to decide which
 * ItemData events cause a reload. The lifecycle callbacks pass pause, resume and cancel on to the
 * view.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CategoryNames;
import cn.ralvitor.ecalendar.common.LazyLoadFragment;
import cn.ralvitor.ecalendar.model.ItemData;

public class RecordListFragment extends LazyLoadFragment {
    private RecordListView recordListView = null;
    private View rootView;
    /**
     * Kept here so a value set before loadData still reaches the view, because loadData applies it
     * when it builds the view; -2 is also the value RecordManager falls back to when the title
     * lookup comes back empty.
     */
    private int tabIndex = -2;

    /**
     * The isSelect flag goes in the argument bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static RecordListFragment newInstance(boolean isSelect) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null until loadData has built the view; RecordManager.ensureTabLoaded relies on this
     * to decide whether to retry.
     */
    public ListView getListView() {
        if (recordListView != null) {
            return recordListView.getListView();
        }else{
            return null;
        }
    }

    public void setTabIndex(int index) {
        tabIndex = index;
        if (recordListView != null) {
            recordListView.setSelectedCat(index);
        }
    }

    /**
     * If the view is not built yet, only the inherited field is set, and loadData passes it on
     * later.
     */
    @Override
    public void setCallback(MainActivity.MainPageListener callback) {
        super.setCallback(callback);
        if (recordListView != null) {
            recordListView.setMainCallback(callback);
        }
    }

    /**
     * For type 0 the event passes only for lineType 3, lineType 5 with any size except 5001, or
     * size 8001. For example, type 0 with lineType 5 and size 5001 gives false. Types 1, 2, 3, 7,
     * 8, 9 and 10 always pass, and every other type is rejected. Keep this test the same as the
     * one in processEvent.
     */
    @Override
    public boolean filterEvent(ItemData data) {
        if (data.type == 0) {
            return data.lineType == 3 ||
                    (data.lineType == 5 && data.size != 5001) ||
                    data.size == 8001;
        }
        return data.type == 1 || data.type == 3 || data.type == 7 || data.type == 8
                || data.type == 9 || data.type == 2 || data.type == 10;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Calls recordListView directly, so loadData must have run first.
     */
    @Override
    public void processEvent(ItemData data) {
        switch (data.type) {
            case 0: {
                if (data.lineType == 3 || (data.lineType == 5 && data.size != 5001)
                        || data.size == 8001) {
                    recordListView.reloadData("");
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10: {
                recordListView.reloadData("");
                break;
            }


        }
    }

    @Override
    public void loadData() {
        // The view must exist before the tab index, the callback and the root view are read from
        // it, so these steps follow its construction.
        recordListView = new RecordListView(getActivity(), true, true);
        recordListView.setSelectedCat(tabIndex);
        recordListView.setMainCallback(callback);
        recordListView.setListener(new RecordListView.Listener() {

        });

        rootView = recordListView.getRootView();
    }

    @Override
    public void lazyLoad() {
        recordListView.reloadData("");
    }

    /**
     * Any exception from the lookup becomes "". RecordManager reads an empty title as a cue to
     * reset the index to -2.
     */
    public String getCurrentTabTitle() {
        try {
            return CategoryNames.getCategoryName(ApplicationManager.appContext, tabIndex, false);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When the lock screen is enabled, loading waits until app.firstRun is false; when it is
     * disabled, the result is always true, because !isLocked is then true.
     */
    @Override
    public boolean isReadyToLoad() {
        final ApplicationManager app = (ApplicationManager) ApplicationManager.appContext
                .getApplicationContext();
        boolean isLocked = ApplicationManager.getInstance().getLockScreenManager().isLockEnabled();
        return isLocked ? !app.firstRun : !isLocked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so the cached root is detached from its old container
        // before it is returned for reuse. If loadData has not run, null is returned.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (recordListView != null) {
            // Pending loads are cancelled before the fragment's own teardown runs.
            recordListView.cancelLoad();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (recordListView != null) {
            recordListView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view resumes only after the fragment's own resume has completed.
        if (recordListView != null) {
            recordListView.resume();
        }
    }
}
