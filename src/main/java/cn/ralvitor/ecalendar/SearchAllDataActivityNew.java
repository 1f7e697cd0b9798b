/*
 * Hosts a full-screen search bar as the activity's whole content, with a search-history panel that
 * the bar shows and hides. onCreate builds the bar first, then creates and shows the history view;
 * the bar's visibility listener and the history callbacks both reach back into these two shared
 * fields. Picking a history entry writes it into the bar's text field. Clearing the search closes
 * the activity, and onBeforeFinish hides the history panel and the soft keyboard first.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.SearchHistoryView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.search.SearchBarView;

public class SearchAllDataActivityNew extends EFragmentActivity implements View.OnClickListener {
    private SearchBarView searchBar;
    /**
     * Holds this activity and is passed as the Context when the bar and the history view are
     * built.
     */
    private Activity activity;
    private SearchHistoryView historyView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        showSearchBar();
        historyView = new SearchHistoryView(activity, new DataLoaderCallback());
        historyView.show();
    }

    /**
     * Clearing the search field closes the whole screen; open and add events need no action here.
     */
    private SearchBarView.SearchBarCallback searchBarCallback = new SearchBarView.SearchBarCallback() {
        @Override
        public void onSearchOpened() {}
        @Override
        public void onSearchClear() {
            closeActivity();
        }

        @Override
        public void onAddClicked() {

        }
    };

    /**
     * The first call builds the bar, wires its callbacks and installs it as the window content;
     * later calls only make it visible again. Either way the soft keyboard is raised on the bar's
     * text field.
     */
    private void showSearchBar() {
        if (searchBar == null) {
            searchBar = new SearchBarView(activity);
            searchBar.init(this,false);
            searchBar.setSearchBarCallBack(searchBarCallback);
            searchBar.setHistoryView(new SearchBarView.OnHistoryVisibilityListener() {

                @Override
                public void onHistoryVisible(boolean isShow) {
                    CommonUtils.log("e","SearchAllDataActivityNew","isShow->"+isShow);
                    if (isShow) {
                        historyView.show();
                    } else {
                        historyView.hide();
                    }
                }
            });
            applyTheme(searchBar);
            // MATCH_PARENT in both directions makes the bar fill the window, so this screen has no
            // layout of its own.
            setContentView(searchBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            searchBar.setVisibility(View.VISIBLE);
        }
        CommonUtils.showSoftInput(searchBar.searchEditText);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // searchBar is set in onCreate through showSearchBar, so it is non-null here.
        searchBar.unregister();
        super.onDestroy();
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    @Override
    protected void onBeforeFinish() {
        CommonUtils.log("e","SearchAllDataActivityNew","--prepareDestroy--");
        historyView.hide();
        // hide input
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is asked to hide only when the input method is active, using the text
        // field's window token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchBar.searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onBeforeFinish();
    }

    class DataLoaderCallback implements SearchHistoryView.OnHistoryListener {
        @Override
        public void onItemSelected(String text) {
            searchBar.searchEditText.setText(text);
            // Puts the caret after the inserted text, for example at index 7 for "meeting".
            searchBar.searchEditText.setSelection(text.length());
        }

        @Override
        public void onClearClicked() {
            // The emptiness check is posted to the text field's UI queue so it runs after the
            // clear has been applied; the history panel comes back only when the field is then
            // empty.
            searchBar.searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(searchBar.searchEditText.getText().toString())) {
                        historyView.show();
                    }
                }
            });
        }
    }
}
