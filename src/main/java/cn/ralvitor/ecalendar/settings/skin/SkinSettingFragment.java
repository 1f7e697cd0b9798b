/*
 * Lists widget skins offered by a remote service, lets the user download, update, apply and delete
 * them, and falls back to skins found on disk when the first page yields no online skins. Loading
 * runs on worker threads that post numbered messages to the main-thread handler. That handler is
 * the only place where the staged localSkins are appended to skinData.list and the adapter
 * refreshed. Downloads go through DownloadMarketService with the list position passed as extra
 * data, so progress and completion callbacks map back to a row by parsing that string. Applying a
 * skin exports images on a worker thread, and the active directory is stored in settings only
 * after export finishes, followed by a skin-change broadcast.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.WidgetTotalBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.settings.skin.SkinItem.SkinStatus;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.widget.render.WidgetLayout;
import cn.ralvitor.ecalendar.widget.render.WidgetRenderer;
import cn.weather.cool.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import jallalor.mobi.market.download.DownloadMarketService;
import jallalor.mobi.market.download.DownloadTask;

public class SkinSettingFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private LayoutInflater inflater;
    private Context appContext;
    /**
     * Holds the current page and total page count reported by the service, plus the rows the
     * adapter shows; adapter positions index directly into its list.
     */
    private WidgetTotalBean skinData = new WidgetTotalBean();
    private ListView skinListView;
    private SkinAdapter adapter;

    private LinearLayout loadingLayout;
    private Button localButton;

    private LinearLayout noDataLayout;
    private Button noDataButton;

    /**
     * Staging list filled by fetchSkinList on a worker thread and appended to skinData.list by
     * message 23 on the main thread; it is cleared at the start of each fetch.
     */
    private ArrayList<SkinItem> localSkins = new ArrayList<>();

    /**
     * Set once the first page returned no online skins and disk skins were used instead; it stops
     * pagination and makes deletion remove rows instead of resetting them to not downloaded.
     */
    private boolean isLocalMode = false;
    /**
     * Guards loadSkinsAsync against overlapping fetches; only messages 21 and 23 clear it.
     */
    private boolean isLoading;

    /**
     * Screen size normalised to portrait (width is the smaller side) and passed to every
     * WidgetSkinLoader.
     */
    private int screenWidth;
    private int screenHeight;

    private CalendarSettings settings;
    /**
     * True while applySkin's worker thread is exporting images; long-click deletion checks it and
     * shows a toast instead of deleting.
     */
    private boolean isApplyingSkin = false;

    /**
     * Progress bars whose Integer tag is the list position they currently show;
     * updateDownloadProgress finds the bar for a task by comparing that tag with the task's extra
     * data.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    DownloadMarketService.CompleteListener downloadListener = new DownloadMarketService.CompleteListener() {

        @Override
        public void onDownloadRemoved(String url, String extraData1, String extraData2) {

        }

        @Override
        public void onDownloadFinished(String url, String extraData1, String extraData2) {
            if(getActivity() == null)
                return;
            // extraData1 is the "" + position string given to enqueueZipTask, e.g. "3" selects
            // skinData.list index 3.
            final int index = Integer.parseInt(extraData1);
            SkinItem item = skinData.list.get(index);
            item.status = SkinItem.SkinStatus.DOWNLOADED;

            // Offers to apply the new skin only when it is not already the chosen one; message 8
            // refreshes the row either way, so the progress bar gives way to the use button.
            if(!settings.getChosenWidgetSkinDir().equals(item.path)) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setTitle(R.string.more_skin_18);
                dialog.setPositiveButton(R.string.more_skin_17, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.setWidgetSkinName(skinData.list.get(index).name);
                        settings.setChosenWidgetSkinDir(skinData.list.get(index).path);
                        applySkin(getActivity(), skinData.list.get(index).path, index);
                    }
                });
                dialog.setNegativeButton(R.string.btn_cancel, null);
                dialog.setMessage(R.string.use_widget_skin);
                dialog.show();
            }

            handler.sendEmptyMessage(8);
        }
    };

    /**
     * Created with the fragment on the main thread, so every view change requested by worker
     * threads goes through these message codes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 2 is sent by applySkin and 22 by loadSkinsAsync; both just show the loading
                // layout.
                case 2:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                case 22:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                // Sent when fetchSkinList throws: hides loading and redraws the existing rows
                // without changing them.
                case 21:
                    loadingLayout.setVisibility(View.GONE);
                    if (adapter == null) {
                        adapter = new SkinAdapter();
                        skinListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                    break;
                case 23:
                    // skinData's page was already set from the response, so a first-page result
                    // replaces the list while later pages append to it.
                    if (skinData.getPage() == 1) {
                        skinData.list.clear();
                    }
                    loadingLayout.setVisibility(View.GONE);

                    // arg1 is the requested page; on page 1 the built-in skin, with an empty path,
                    // is put in front of the fetched rows.
                    if(msg.arg1 == 1){
                        SkinItem builtinSkin = new SkinItem();
                        builtinSkin.name = ApplicationManager.appContext.getString(R.string.more_skin_0);
                        builtinSkin.path = "";
                        builtinSkin.isBuiltin = true;
                        builtinSkin.status = SkinStatus.DOWNLOADED;
                        localSkins.add(0, builtinSkin);
                    }

                    skinData.list.addAll(localSkins);
                    if(skinData.list.size() == 0){
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }

                    if (adapter == null) {
                        adapter = new SkinAdapter();
                        skinListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                    break;
                // Sent by applySkin after export; only now does the widget skin directory change,
                // so the in-use tag in getView, which compares against it, moves to arg2's row at
                // this point.
                case 4:
                    loadingLayout.setVisibility(View.GONE);
                    settings.setWidgetSkinDir(skinData.list.get(msg.arg2).path);
                    BroadcastUtils.sendBroadcastAction(getActivity(), "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE");
                    adapter.notifyDataSetChanged();
                    break;
                case 6:
                    Toast.makeText(appContext, ApplicationManager.appContext.getString(R.string.more_skin_11), Toast.LENGTH_SHORT).show();
                    break;
                // Shared refresh after a download finishes or a delete: toggles the empty-state
                // layout and redraws the list.
                case 8:
                    if(skinData.list.size() == 0){
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }

                    if(adapter == null) {
                        adapter = new SkinAdapter();
                        skinListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 9:
                    CommonUtils.showToast(appContext, R.string.delete_skin_later);
                    break;
            }
        }
    };

    /**
     * Forwards progress changes to the matching row's bar; the other callbacks have no work here.
     */
    private DownloadMarketService.TaskListener taskListener = new DownloadMarketService.TaskListener() {
        @Override
        public void onTaskChanged(final DownloadTask task) {
            updateDownloadProgress(task);
        }

        @Override
        public void onFinished(String localPath, String url) {
        }

        @Override
        public void onError(String url) {
        }

        @Override
        public void onCancelled(String url) {
        }
    };

    /**
     * Returns the installed app's versionCode, or 0 if the package lookup fails; fetchSkinList
     * sends it with each list request.
     */
    private int getAppVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs one fetch at a time: a call while isLoading is true is dropped, so a scroll-triggered
     * next page cannot run alongside a retry.
     */
    private final void loadSkinsAsync(final int page) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(22);
                fetchSkinList(page);
            }
        }).start();
    }

    /**
     * Builds a rounded two-colour background; style 0 uses one colour pair and any other value the
     * second, with the darker variant for pressed, focused or selected states.
     */
    private void applyButtonBackground(View v, final int style) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(style == 0 ? R.color.color_0fceac : R.color.color_2abddd));
        drawable.setCornerRadius(6);

        GradientDrawable drawablePressed = new GradientDrawable();
        drawablePressed.setColor(getResources().getColor(style == 0 ? R.color.color_0fceac_click : R.color.color_2abddd_click));
        drawablePressed.setCornerRadius(6);

        // A StateListDrawable uses the first state set that matches, so the plain drawable is
        // listed only for the case where none of focused, selected or pressed holds.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected,
                -android.R.attr.state_pressed }, drawable);
        selector.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_selected,
                -android.R.attr.state_pressed }, drawablePressed);
        selector.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, drawablePressed);
        selector.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
        v.setBackgroundDrawable(selector);
    }

    /**
     * Marks the row as downloading, makes sure a progress bar is registered for its position, then
     * enqueues the zip download with the position as extra data and reports the download.
     */
    private void startDownload(SkinItem skin, int position, View v) {
        skin.status = SkinStatus.DOWNLOADING;
        adapter.notifyDataSetChanged();

        boolean found = false;
        for (ProgressBar bar : progressBars){
            // The download button's tag is its row's progress bar (set in getView); that bar is
            // added only when no registered bar already carries this position.
            if(bar.getTag() != null && ((Integer)bar.getTag()).intValue() == position) {
                found = true;
                break;
            }
        }

        if(!found){
            ProgressBar progressBar = (ProgressBar)v.getTag();
            progressBar.setTag(Integer.valueOf(position));
            progressBars.add(progressBar);
        }

        DownloadMarketService.setTaskListener(this.taskListener);

        String name = skinData.list.get(position).name;
        String taskId = skinData.list.get(position).url;

        DownloadMarketService.setCompleteListener(this.downloadListener);

        // The position string "" + position comes back as extraData1 on completion and as
        // task.extraData in progress updates.
        DownloadMarketService.enqueueZipTask(this.appContext, name, true,
                skinData.list.get(position).path, taskId, "" + position);
        reportDownload(skin.reId);
    }

    /**
     * Posts a download record for the skin's re_id with the sync user id on a separate thread; the
     * response is not read.
     */
    private void reportDownload(final String reId) {
        new Thread() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                params.put("kind", "2");
                params.put("re_id", reId);
                params.put("uid", SyncSettings.getInstance(getActivity()).getSyncId());

                HttpManager.addCommonParams(ApplicationManager.appContext, params);
                HttpManager.getInstance().postParams("http://pc.service.example/peacock/api/v2/download_record?", params);
            }
        }.start();
    }

    /**
     * Deletes a skin directory on a worker thread, then asks the handler for a refresh; when
     * isUpdate is true the deletion toast (message 6) is skipped because a fresh download follows.
     */
    private void deleteSkin(final String path, final boolean isUpdate) {
        new Thread(){
            @Override
            public void run() {
                handler.sendEmptyMessage(5);
                File file = new File(path);
                if(file.exists())
                    deleteRecursive(file);

                if(!isUpdate) {
                    handler.sendEmptyMessage(6);
                }
                handler.sendEmptyMessage(8);
            }

            // Removes children before their directory, since File.delete only removes empty
            // directories; it returns the result of the final delete on the given entry, or false
            // when that entry does not exist.
            public boolean deleteRecursive(File fileOrDirectory) {
                if (fileOrDirectory.exists()) {
                    if(fileOrDirectory.isFile()) {
                        fileOrDirectory.delete();
                    } else if(fileOrDirectory.isDirectory()) {
                        for (File child: fileOrDirectory.listFiles()) {
                            deleteRecursive(child);
                        }
                    }
                    return fileOrDirectory.delete();
                }
                return false;
            }
        }.start();
    }

    /**
     * Converts the task's byte counts to a percentage with integer division, e.g. 512 of 2048
     * bytes gives 512 * 100 / 2048 = 25, and sets it on the first bar tagged with the task's
     * position.
     */
    private void updateDownloadProgress(DownloadTask task) {
        for (ProgressBar bar : progressBars){
            if(bar.getTag() != null && ((Integer)bar.getTag()).intValue() == Integer.parseInt(task.extraData)) {
                bar.setProgress(task.downloadedBytes * 100 / task.totalBytes);
                break;
            }
        }
    }

    /**
     * Accepts a theme id only if skin_<id> resolves, after canonicalisation, to a path inside the
     * widget skin directory.
     */
    private boolean isWithinSkinDir(String themeId) {
        try {
            String base = new File(AppConstants.widgetSkinDir).getCanonicalPath();
            String target = new File(AppConstants.widgetSkinDir + "skin_" + themeId).getCanonicalPath();
            // A separator is appended to the base so a sibling such as /x/skins_other is not
            // treated as inside /x/skins; e.g. id "12" gives /x/skins/skin_12, which starts with
            // /x/skins/ and passes.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Treats the pixelRatio read from the skin's widgetSettings.xml as its installed version; -1
     * means the file is absent or the layout failed to load.
     */
    private int getLocalSkinVersion(String themeId) {
        String skinSettingsPath = AppConstants.widgetSkinDir + "skin_" + themeId + "/widgetSettings.xml";
        if(new File(skinSettingsPath).exists()) {
            WidgetSkinLoader loader = new WidgetSkinLoader(appContext, AppConstants.widgetSkinDir + "skin_" + themeId + "/", screenWidth, screenHeight);
            WidgetLayout layout = loader.load();
            return layout != null ? layout.pixelRatio : -1;
        }
        return -1;
    }

    /**
     * Reads the screen size and resets the stored skin to the built-in one when its name is empty
     * or its directory is gone. It also wires up the list's buttons, the paging scroll listener
     * and long-click deletion.
     */
    private void initViews() {
        DisplayMetrics dm = ApplicationManager.appContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Swapping makes width the shorter side, e.g. 1920x1080 in landscape becomes width 1080
        // and height 1920.
        if (screenWidth > screenHeight) {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }

        settings = CalendarSettings.getInstance(appContext);

        String skinName = settings.getWidgetSkinName();
        String skinDir = settings.getWidgetSkinDir();
        if(TextUtils.isEmpty(skinName) || !new File(skinDir).exists()) {
            settings.setWidgetSkinName(ApplicationManager.appContext.getString(R.string.more_skin_0));
            settings.setWidgetSkinDir("");
        }

        skinListView = (ListView) rootView.findViewById(R.id.lv_widget_skin);
        localButton = (Button) rootView.findViewById(R.id.btn_local);
        localButton.setOnClickListener(this);

        noDataLayout = (LinearLayout) rootView.findViewById(R.id.layout_nodata);
        noDataButton = (Button)rootView.findViewById(R.id.btn_nodata);
        noDataButton.setOnClickListener(this);

        skinListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pagination fires only when scrolling stops with the last row visible and the
                // server reported more pages.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
                        if (skinData.getPage() < skinData.getTotal()) {
                            // Rechecks local mode and the page count after 500 ms, since a fetch
                            // may have finished or switched to disk skins in the meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isLocalMode && skinData.getPage() < skinData.getTotal()) {
                                        loadSkinsAsync(skinData.getPage() + 1);
                                    }
                                }
                            }, 500);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        skinListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows that are not downloaded, and the built-in skin, are not deletable;
                // returning false leaves the long press unconsumed.
                if(skinData.list.get(position).status == SkinItem.SkinStatus.NOT_DOWNLOAD) {
                    return false;
                } else {
                    if(skinData.list.get(position).isBuiltin)
                            return false;
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.setTitle(ApplicationManager.appContext.getString(R.string.notice));
                    dialog.setMessage(ApplicationManager.appContext.getString(R.string.more_skin_4) + skinData.list.get(position).name + " \uff1f");
                    dialog.setPositiveButton(ApplicationManager.appContext.getString(R.string.btn_ok), new View.OnClickListener() { @Override
                        public void onClick(View view) {
                            // Deletion waits while applySkin is exporting from a skin directory;
                            // message 9 shows a try-later toast instead.
                            if(isApplyingSkin){
                                handler.sendEmptyMessage(9);
                            } else {
                                deleteSkin(skinData.list.get(position).path, false);

                                // Deleting the active skin clears all three stored skin settings
                                // and broadcasts the change, so the widget stops using the removed
                                // directory.
                                if(skinData.list.get(position).path.equals(settings.getWidgetSkinDir())) {
                                    settings.setWidgetSkinName("");
                                    settings.setChosenWidgetSkinDir("");
                                    settings.setWidgetSkinDir("");
                                    BroadcastUtils.sendBroadcastAction(getActivity(), "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_ECALENDAR_WIDGET_SKIN_CHANGE");
                                }

                                // On-disk rows exist only as files, so they are removed; online
                                // rows stay listed and can be downloaded again.
                                if(isLocalMode) {
                                    skinData.list.remove(position);
                                } else {
                                    skinData.list.get(position).status = SkinItem.SkinStatus.NOT_DOWNLOAD;
                                }

                                handler.sendEmptyMessage(8);
                            }
                        }
                    });
                    dialog.setNegativeButton(ApplicationManager.appContext.getString(R.string.btn_cancel), null);
                    dialog.show();
                    return true;
                }
            }
        });
    }

    /**
     * Runs on a worker thread: posts the page request and builds a SkinItem for each entry whose
     * theme id stays inside the skin directory, deriving its status from the locally installed
     * version. The result goes to the handler as message 23 with the page in arg1; any exception,
     * including a malformed response, sends 21 instead.
     */
    private void fetchSkinList(int page) {
        localSkins.clear();
        Message msg = Message.obtain();
        msg.arg1 = page;
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("kind", "2");
            params.put("os_type", "1");
            params.put("versioncode", "" + getAppVersionCode(getActivity()));
            params.put("page", "" + page);
            HttpManager.addCommonParams(ApplicationManager.appContext, params);
            String result = HttpManager.getInstance().postParams("http://pc.service.example/peacock/api/v2/skinlist?", params);
            JSONObject obj = new JSONObject(result);
            if (obj != null) {
                // A missing page or total defaults to 1, which also ends pagination.
                skinData.setPage(obj.has("page") ? obj.getInt("page") : 1);
                skinData.setTotal(obj.has("total") ? obj.getInt("total") : 1);
            }
            if (obj != null && obj.has("data")) {
                JSONArray array = obj.getJSONArray("data");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject skinJson = array.getJSONObject(i);
                    SkinItem item = new SkinItem();
                    item.themeId = skinJson.has("theme_id")? skinJson.getString("theme_id") : "";
                    if (!isWithinSkinDir(item.themeId)) {
                        continue;
                    }
                    item.reId = skinJson.has("re_id") ? skinJson.getString("re_id") : "";
                    item.name = skinJson.has("name") ? skinJson.getString("name") : "";
                    item.versionName = skinJson.has("vercode_name") ? skinJson.getString("vercode_name") : "1.0";
                    item.versionCode = skinJson.has("vercode") ? skinJson.getInt("vercode") : 0;
                    item.url = skinJson.has("url") ? skinJson.getString("url") : "";
                    item.downloadNum = skinJson.has("downloadnum") ? skinJson.getLong("downloadnum") : 0L;
                    if (skinJson.has("icon")) {
                        JSONArray icons = skinJson.getJSONArray("icon");
                        if (icons.length() > 0) {
                            item.iconUrl = icons.getString(0);
                        }
                    }
                    int localVer = getLocalSkinVersion(item.themeId);
                    // -1 gives NOT_DOWNLOAD; a local version below the remote vercode gives UPDATE
                    // (e.g. local 3, remote 5); anything else gives DOWNLOADED.
                    item.status = (localVer == -1 ? SkinStatus.NOT_DOWNLOAD : (localVer < item.versionCode ? SkinStatus.UPDATE : SkinStatus.DOWNLOADED));
                    item.path = AppConstants.widgetSkinDir + "skin_" + item.themeId + "/";
                    localSkins.add(item);
                }
            }

            // No online skins on the first page: fall back to skins already on the device
            if(page == 1 && localSkins.size() == 0) {
                isLocalMode = true;
                // Only directories named skin_ that contain both logo.png and widgetSettings.xml
                // and whose layout loads are listed. The theme id is the directory name without
                // the skin_ prefix, and the icon is the local logo file.
                File dir = new File(AppConstants.widgetSkinDir);
                if(dir.exists()) {
                    for (File child : dir.listFiles()) {
                        if(child.isDirectory() && child.getName().startsWith("skin_")) {
                            if(new File(child.getAbsolutePath() + "/logo.png").exists() &&
                                    new File(child.getAbsolutePath() + "/widgetSettings.xml").exists()) {
                                WidgetSkinLoader loader = new WidgetSkinLoader(appContext, child.getAbsolutePath() + "/", screenWidth, screenHeight);
                                WidgetLayout layout = loader.load();
                                if(layout != null) {
                                    SkinItem skin = new SkinItem();
                                    skin.themeId = child.getName().replace("skin_", "");
                                    skin.name = layout.backgroundFile;
                                    skin.versionName = layout.fontFile;
                                    skin.versionCode = layout.pixelRatio;
                                    skin.path = child.getAbsolutePath() + "/";
                                    skin.iconUrl = child.getAbsolutePath() + "/logo.png";
                                    skin.status = SkinStatus.DOWNLOADED;
                                    localSkins.add(skin);
                                }
                            }
                        }
                    }
                }
            }
            msg.what = 23;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(21);
        }
    }

    /**
     * Public entry that reloads from the first page through the same isLoading guard.
     */
    public void loadFirstPage() {
        loadSkinsAsync(1);
    }

    /**
     * Marks a skin busy and exports its time images into skinPath + ".temp/", a .temp folder
     * inside the skin directory when the path ends with a slash. It then posts message 4 so the
     * main thread records the skin as the active widget skin and broadcasts the change.
     */
    public void applySkin(final Context context, final String skinPath, final int position) {
        new Thread(){
            @Override
            public void run() {
                isApplyingSkin = true;
                handler.sendEmptyMessage(2);
                WidgetSkinLoader loader = new WidgetSkinLoader(context, skinPath, screenWidth, screenHeight);
                WidgetLayout layout = loader.load();

                WidgetRenderer renderer = new WidgetRenderer();
                renderer.exportTimeImages(
                        context,
                        skinPath,
                        layout,
                        skinPath + ".temp/");

                Message msg = new Message();
                msg.what = 4;
                msg.arg2 = position;
                handler.sendMessage(msg);

                isApplyingSkin = false;
            }
        }.start();
    }

    /**
     * The local button opens SDCardSkinActivity with request code 3; the empty-state button
     * retries the first page.
     */
    @Override
    public void onClick(View v) {
        if(v == localButton){
            startActivityForResult(new Intent(getActivity(), SDCardSkinActivity.class), 3);
        } else if(v == noDataButton){
            loadSkinsAsync(1);
        }
    }

    /**
     * The root view is built and the first load started here rather than in onCreateView, so both
     * happen once per fragment instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = getActivity().getLayoutInflater();
        appContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.view_skinsetting, null);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_loading);

        initViews();
        loadSkinsAsync(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same rootView is returned each time the view is recreated; detaching it from a
        // previous parent first avoids the exception Android throws when adding a view that
        // already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Binds skinData.list rows; each row shows exactly one of download button, progress bar, use
     * button or in-use tag, chosen by the item's status and the active skin directory.
     */
    private class SkinAdapter extends BaseAdapter {

        /**
         * Shared across getView calls and reassigned on each one; the click listeners capture item
         * and position rather than reading the holder later.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return skinData.list.size();
        }

        @Override
        public Object getItem(int position) {
            return skinData.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            RelativeLayout iconArea;
            ETNetworkImageView iconView;
            TextView titleView;
            TextView userCountView;
            TextView useView;
            TextView downloadView;
            ProgressBar progressView;
            LinearLayout usingTagLayout;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.widget_select_item, null);
                holder.iconArea = (RelativeLayout) view.findViewById(R.id.rl_icon_area);
                holder.iconView = (ETNetworkImageView) view.findViewById(R.id.imageView1);
                holder.titleView = (TextView) view.findViewById(R.id.textView_title);
                holder.userCountView = (TextView) view.findViewById(R.id.tv_how_many_user);
                holder.useView = (TextView) view.findViewById(R.id.tv_to_use);
                holder.downloadView = (TextView) view.findViewById(R.id.tv_to_download);
                holder.progressView = (ProgressBar) view.findViewById(R.id.pb_downloading);
                holder.usingTagLayout = (LinearLayout) view.findViewById(R.id.ll_now_use);

                // The download button carries its row's progress bar so startDownload can register
                // it from the clicked view.
                holder.downloadView.setTag(holder.progressView);
                applyButtonBackground(holder.useView, 0);
                applyButtonBackground(holder.downloadView, 1);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SkinItem item = skinData.list.get(position);
            holder.titleView.setText(item.name);
            // A recycled row's bar is retagged with the position it now shows, so progress updates
            // follow the visible row; each distinct bar is added to progressBars once.
            holder.progressView.setTag(Integer.valueOf(position));
            if (!progressBars.contains(holder.progressView)) {
                progressBars.add(holder.progressView);
            }

            // Rows with zero downloads hide the count; otherwise the shown number is downloadNum *
            // 2, e.g. 40 downloads displays 80.
            if (item.downloadNum == 0L) {
                holder.userCountView.setVisibility(View.GONE);
            } else {
                holder.userCountView.setVisibility(View.VISIBLE);
                holder.userCountView.setText(String.format(getResources().getString(R.string.how_many_user),
                        Long.valueOf(item.downloadNum * 2L)));
            }

            if(item.isBuiltin) {
                holder.iconArea.setBackgroundColor(getResources().getColor(R.color.color_007e8c));
                holder.iconView.setImageResource(R.drawable.widget_4_2);
            } else {
                holder.iconArea.setBackgroundColor(getResources().getColor(R.color.trans));
                holder.iconView.loadImage(item.iconUrl, R.drawable.blank);
            }

            // The label is reset on every bind because a recycled row may still show the update
            // text.
            holder.downloadView.setText(R.string.more_skin_2);
            if (item.status == SkinStatus.NOT_DOWNLOAD) {
                holder.useView.setVisibility(View.GONE);
                holder.downloadView.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
                holder.usingTagLayout.setVisibility(View.GONE);
            } else if (item.status == SkinStatus.DOWNLOADING) {
                holder.useView.setVisibility(View.GONE);
                holder.downloadView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.usingTagLayout.setVisibility(View.GONE);
            } else {
                // The in-use tag compares with the applied skin directory, not the chosen one, so
                // it moves only after applySkin's message 4.
                if(item.path.equals(settings.getWidgetSkinDir())){
                    holder.useView.setVisibility(View.GONE);
                    holder.downloadView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.usingTagLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.useView.setVisibility(View.VISIBLE);
                    holder.downloadView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.usingTagLayout.setVisibility(View.GONE);
                }

                // An update row shows only the download button, relabelled, overriding the in-use
                // or use state chosen above.
                if(item.status == SkinStatus.UPDATE) {
                    holder.useView.setVisibility(View.GONE);
                    holder.downloadView.setVisibility(View.VISIBLE);
                    holder.downloadView.setText(R.string.update_widget_skin);
                    holder.progressView.setVisibility(View.GONE);
                    holder.usingTagLayout.setVisibility(View.GONE);
                }
            }

            holder.useView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Tapping use does nothing when this skin is already the chosen one; otherwise
                    // confirming stores the name and chosen directory before the export starts.
                    if(!settings.getChosenWidgetSkinDir().equals(item.path)) {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.setTitle(R.string.more_skin_18);
                        dialog.setPositiveButton(R.string.more_skin_17, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                settings.setWidgetSkinName(skinData.list.get(position).name);
                                settings.setChosenWidgetSkinDir(skinData.list.get(position).path);
                                applySkin(getActivity(), skinData.list.get(position).path, position);
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, null);
                        dialog.setMessage(R.string.use_widget_skin);
                        dialog.show();
                    }
                }
            });

            holder.downloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Updates skip confirmation: the old files are deleted on a worker thread and
                    // the new download is enqueued straight away.
                    if (item.status == SkinStatus.UPDATE) {
                        deleteSkin(item.path, true);
                        startDownload(item, position, v);
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.setTitle(R.string.more_skin_2);
                        dialog.setMessage(R.string.more_skin_3);
                        dialog.setPositiveButton(R.string.more_skin_7, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startDownload(item, position, v);
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, null);
                        dialog.show();
                    }
                }
            });

            return view;
        }
    }
}
