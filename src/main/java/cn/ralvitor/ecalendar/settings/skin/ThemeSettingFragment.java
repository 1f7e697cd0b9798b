/*
 * Shows a grid of wallpaper themes (built-in, installed and server-listed), lets the user pick,
 * download or delete one, and switch the weather background on or off. Work that touches disk or
 * network runs on a single-thread executor, while a Handler applies the results to the views.
 * themeTotal.list backs the grid. Background tasks fill the staging list themeList, and message 52
 * or 102 appends it to themeTotal.list on the handler thread. At startup the order is fixed:
 * built-in entries first, then a scan of installed themes into themeMap, then server pages, which
 * are matched against themeMap by bgid.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.bean.BgDetailBean;
import cn.ralvitor.ecalendar.bean.BgTotalBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.ralvitor.ecalendar.model.Kind;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.weather.BgThemeFetcher;
import cn.weather.cool.R;
import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class ThemeSettingFragment extends BaseFragment implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    private LayoutInflater inflater;
    private RelativeLayout settingLayout;
    private CalendarSettings settings;
    private GridView themeGrid;
    private ThemeAdapter adapter;
    /**
     * Single-thread executor, so queued tasks run one at a time in submission order; the local
     * scan therefore always finishes before the first page fetch starts.
     */
    private ExecutorService executor;
    /**
     * Scratch bean reused by the local scan; each installed theme gets a new instance before it is
     * stored in themeMap.
     */
    private BgDetailBean localTheme;
    private Uri tempFengUri;
    private final String themeDir = AppConstants.backgroundDir;
    private final String tempFengPath = AppConstants.tempDir + "tempFeng.jpg";
    private BgTotalBean themeTotal = new BgTotalBean();
    /**
     * Installed themes keyed by bgid, filled by the local scan and used by fetchThemes to prefer
     * local entries over server ones.
     */
    public HashMap<String, BgDetailBean> themeMap = new HashMap<>();
    /**
     * Staging list written on the executor thread and copied into themeTotal.list on the handler
     * thread; it is cleared at the start of each scan or fetch.
     */
    public ArrayList<BgDetailBean> themeList = new ArrayList<>();
    private float screenWidth;
    private float screenHeight;
    /**
     * Mirrors the use-weather-background preference; the check image is redrawn from it through
     * message checkImageMessage.
     */
    private boolean isChecked;
    private ImageView checkImage;
    private final int checkImageMessage = 19;
    private ProgressDialog progressDialog;
    private LinearLayout loadingLayout;
    private boolean isDefaultTheme = false;
    /**
     * Guards paging so scrolling cannot queue a second page fetch; loadPage sets it, and messages
     * 52 and 100 clear it.
     */
    private boolean isLoading = false;
    /**
     * Optional callback told when the wallpaper or the weather-background switch changes; it may
     * be null.
     */
    private ThemeChangeListener listener;

    /**
     * Queues a fetch of one server page; does nothing while a fetch is pending or after onDestroy
     * has shut the executor down.
     */
    private final void loadPage(final int page) {
        if (isLoading || executor.isShutdown()) {
            return;
        }
        isLoading = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Message 51 shows the loading layout before the network call starts.
                handler.sendEmptyMessage(51);
                fetchThemes(page);
            }
        });
    }

    /**
     * Deletes an installed theme directory on the executor. It reports progress through messages
     * 15 (dialog), 16 or 17 (success or failure toast) and 18 (grid refresh).
     */
    private void removeTheme(final File dir) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(15);
                // A false result means the top-level directory is still there or never existed, so
                // the failure toast is shown and no grid refresh is sent.
                if (!deleteRecursively(dir)) {
                    handler.sendEmptyMessage(17);
                } else {
                    if (settings == null) {
                        settings = CalendarSettings.getInstance(activity);
                    }
                    if (dir.equals(settings.getWallpaperKey())) {
                        settings.setWidgetSkinName("");
                        settings.setChosenWidgetSkinDir("");
                    }
                    // Message 16 closes the dialog and shows success, then 18 redraws the grid,
                    // which no longer holds the removed row.
                    handler.sendEmptyMessage(16);
                    handler.sendEmptyMessage(18);
                }
            }

            // Depth-first delete: children go first because File.delete only removes a directory
            // once it is empty. The result is that of deleting the given file itself, and a
            // missing path returns false.
            public boolean deleteRecursively(File file) {
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            deleteRecursively(files[i]);
                        }
                    }
                    // Runs for files too; for a file it has just been deleted, so this second call
                    // returns false.
                    return file.delete();
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * Downloads a theme image into dir on the executor, then writes its themeSetting.txt so the
     * local scan will list it later. index is the grid position of the bean at the time of the
     * click.
     */
    private void downloadTheme(final String url, final String dir, final int index) {
        // Null or empty URLs are ignored, with no state change and no feedback.
        if (url == null || (url != null && url.equals(""))) {
            return;
        }
        File directory = new File(dir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        final File themeFile = new File(dir + "theme.jpg");
        // The bean is captured now. Each callback below looks up its current index with indexOf,
        // so a row removed while the download runs does not shift the update onto another bean.
        final BgDetailBean bean = themeTotal.list.get(index);
        // After onDestroy no work is queued; a race with shutdown is covered by the
        // RejectedExecutionException catch.
        if (executor.isShutdown())
            return;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Marks the bean as downloading, so item clicks on it are ignored until one of
                    // the reset callbacks runs.
                    showDownloading(url, themeTotal.list.indexOf(bean));
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        URLConnection conn = new URL(url).openConnection();
                        conn.connect();
                        is = conn.getInputStream();
                        // The whole image is decoded into memory before the storage check, so an
                        // unmounted card is only noticed after the network read.
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        // Without mounted external storage nothing is written, and the row returns
                        // to its download state.
                        if (!isSdCardMounted()) {
                            showApplyButton(url, themeTotal.list.indexOf(bean));
                            return;
                        }
                        fos = new FileOutputStream(themeFile);
                        // The file is always named theme.jpg, but its encoding follows the URL: a
                        // URL ending in .png (any case) is saved as PNG, anything else as JPEG,
                        // both at quality 100.
                        CompressFormat format = CompressFormat.JPEG;
                        if (url.toLowerCase().endsWith(".png")) {
                            format = CompressFormat.PNG;
                        }
                        if (bm.compress(format, 100, fos)) {
                            fos.flush();
                        }
                        // Written after the image because the local scan lists a directory only
                        // when both theme.jpg and themeSetting.txt exist.
                        writeThemeSetting(dir + "themeSetting.txt", themeTotal.list.indexOf(bean));
                        // Clears isFromNet, so the row now renders and clicks as an installed
                        // theme.
                        hideDownloadButton(url, themeTotal.list.indexOf(bean));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, such as a network error or a null bitmap from decodeStream,
                        // re-enables the download button so the user can retry.
                        showApplyButtonOnFailure(url, themeTotal.list.indexOf(bean));
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Runs on the executor. It queries one page of server themes with device details, records the
     * paging counters and stages the entries in themeList, then sends message 52 to show them.
     */
    private void fetchThemes(int page) {
        // Results from earlier pages were already appended by message 52, so the staging list only
        // holds this page.
        themeList.clear();
        try {
            SyncSettings syncSettings = SyncSettings.getInstance(ThemeSettingFragment.this.activity);
            CalendarSettings settings = CalendarSettings.getInstance(ThemeSettingFragment.this.activity);
            JSONObject versionInfo = null;
            String versionJson = settings.getVersionInfo();
            if (!versionJson.equals("")) {
                versionInfo = new JSONObject(versionJson);
            }
            Hashtable<String, String> kv = new Hashtable<>();
            // An empty sync id is sent as "-1".
            kv.put("uid", syncSettings.getSyncId().equals("") ? "-1" : syncSettings.getSyncId());
            kv.put("rtp", "QueryThemes");
            kv.put("dev", "android_phone");
            // Each device field prefers the value cached in the version info JSON and falls
            // back to local values only when that JSON is empty or lacks the key.
            kv.put("devid", (versionInfo != null && versionInfo.has("devid")) ? versionInfo.getString("devid") : settings.getImei());
            kv.put("pkg", (versionInfo != null && versionInfo.has("pkg")) ? versionInfo.getString("pkg") : activity.getPackageName());
            kv.put("track", (versionInfo != null && versionInfo.has("track")) ? versionInfo.getString("track") :
                    buildDeviceInfo());
            kv.put("vercode", (versionInfo != null && versionInfo.has("vercode")) ? versionInfo.getString("vercode") :
                    getVersionName(activity));
            kv.put("resolution", (versionInfo != null && versionInfo.has("resolution")) ?
                    versionInfo.getString("resolution") : "480*800");
            // The page number goes as a decimal string, e.g. page 3 becomes "3".
            kv.put("page", page + "");
            kv.put("epid", "YOUR_EPID_HERE");
            kv.put("didtp", "imei");

            // status, current and total are copied into themeTotal; the scroll listener compares
            // current with total to decide whether another page exists.
            BgTotalBean bg = new BgThemeFetcher().fetchBgThemes(activity, kv);
            themeTotal.status = bg.status;
            themeTotal.current = bg.current;
            themeTotal.total = bg.total;

            ArrayList<BgDetailBean> listFromNet = bg.list;
            BgDetailBean detailBean = null;
            for (int i = 0; i < listFromNet.size(); i++) {
                detailBean = listFromNet.get(i);
                // A theme already installed locally is shown with its local bean, keeping its
                // paths and stored state, rather than the server copy.
                if (themeMap.containsKey(detailBean.bgid)) {
                    detailBean = themeMap.get(detailBean.bgid);
                    themeList.add(detailBean);
                } else {
                    // Skips any entry whose bgid would resolve outside themeDir, e.g. one
                    // containing "../", so no paths are derived from it.
                    if (!isInsideThemeDir(themeDir + detailBean.bgid)) {
                        continue;
                    }
                    // New server themes get the local paths they will use once downloaded, and are
                    // flagged isFromNet so clicks offer a download.
                    detailBean.bgDir = themeDir + detailBean.bgid + "/";
                    detailBean.localLogoPath = themeDir + detailBean.bgid + "/themeicon.jpg";
                    detailBean.localBackgroundPath = themeDir + detailBean.bgid + "/theme.jpg";
                    detailBean.isFromNet = true;
                    themeList.add(detailBean);
                }
            }
            handler.sendEmptyMessage(52);
        } catch (Exception e) {
            // If the first page fails, the grid is rebuilt on the handler thread from the three
            // built-in entries plus every theme in themeMap. A failure on a later page leaves the
            // list as it is.
            if (page == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        themeTotal.list.clear();
                        addSystemThemes();
                    }
                });
                for (Map.Entry<String, BgDetailBean> entry : themeMap.entrySet()) {
                    themeList.add(entry.getValue());
                }
                handler.sendEmptyMessage(52);
            }
            // Sent on every failure: hides the loading layout and clears isLoading so paging can
            // be retried.
            handler.sendEmptyMessage(100);
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths so that "." and ".." segments and symbolic links are resolved
     * first. The base gets a trailing separator, so with base /a/bg a target /a/bg2/x is rejected
     * while /a/bg/2 is accepted; an I/O error counts as outside.
     */
    private boolean isInsideThemeDir(String path) {
        try {
            String base = new File(themeDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the fragment's view tree once, wires the grid listeners and starts loading: built-in
     * entries are added at once, and the local scan is queued next.
     */
    private void initView() {
        rootView = inflater.inflate(R.layout.view_themesetting_new, null);

        settingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
        settingLayout.setOnClickListener(this);
        checkImage = (ImageView) rootView.findViewById(R.id.iv_check);
        CalendarPreferences pref = CalendarPreferences.getInstance(activity);
        isChecked = pref.isUseWeatherBg();
        // The check image is set through the handler (default branch), the same path onClick uses
        // after a toggle.
        handler.sendEmptyMessage(checkImageMessage);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_loading);

        themeGrid = (GridView) rootView.findViewById(R.id.gridView);

        // Infinite paging: when scrolling stops with the last row visible and more pages exist,
        // the next page is requested. For example, current 2 and total 5 loads page 3; current 5
        // and total 5 loads nothing.
        themeGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (themeTotal.current < themeTotal.total) {
                        loadPage(themeTotal.current + 1);
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // A tap does one of three things by entry type: built-in entries store their sys_name as
        // the wallpaper key, installed entries store their image path, and server entries ask
        // whether to download.
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, final int position, long id) {
                if (themeTotal.list.get(position).isDownloading)//点击正在下载的项不进行响应
                {
                    return;
                }
                // The key is stored first, then the grid is redrawn so getView moves the tick to
                // this row.
                if (themeTotal.list.get(position).isSystem) {
                    String key = themeTotal.list.get(position).sys_name;
                    settings.setWallpaperKey(key);

                    MainActivity.themeChanged = true;
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDisabled();
                    }
                } else if (!themeTotal.list.get(position).isFromNet) {
                    // For an installed theme the wallpaper key is its full image path, which
                    // getView compares with localBackgroundPath to draw the tick.
                    final String localPath = themeTotal.list.get(position).localBackgroundPath;
                    settings.setWallpaperKey(localPath);
                    // Images on external storage are also scaled to the screen size into
                    // AppConstants.fengImageBackup; messages 30 and 31 show and hide the loading
                    // layout around that work, and 32 refreshes the grid and notifies the
                    // listener.
                    if (localPath.contains(Environment.getExternalStorageDirectory().getPath())) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(30);
                                BitmapLoader loader = new BitmapLoader();
                                loader.saveScaledBitmap(AppConstants.fengImageBackup, localPath, screenWidth, screenHeight);
                                handler.sendEmptyMessage(32);
                                handler.sendEmptyMessage(31);
                            }
                        });
                    }
                } else {
                    // Server entries are not applied on tap; confirming the dialog starts
                    // downloadTheme for this position.
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(getResources().getString(R.string.newtheme_0));
                    dialog.setMessage(getResources().getString(R.string.newtheme_1));
                    dialog.setPositiveButton(getString(R.string.more_skin_7), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // bgDir comes from fetchThemes and always ends with "/", so
                            // downloadTheme can append file names to it directly.
                            File dir = new File(themeTotal.list.get(position).bgDir);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            downloadTheme(themeTotal.list.get(position).backgroundUrl, themeTotal.list.get(position)
                                    .bgDir, position);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.btn_cancel), null);
                    dialog.show();
                }
            }
        });

        // Long press deletes only installed, downloaded themes. For built-in and server entries it
        // returns false, leaving the long press unconsumed.
        themeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, final int position, long id) {
                if (themeTotal.list.get(position).isSystem || themeTotal.list.get(position).isFromNet) {
                    return false;
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(getResources().getString(R.string.notice));
                    dialog.setMessage(getResources().getString(R.string.newtheme_5) + themeTotal.list.get(position).title + " ？");
                    dialog.setPositiveButton(getString(R.string.btn_ok), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The bean is looked up again at confirm time by position, so the
                            // dialog acts on whichever entry sits at that position when confirmed.
                            File file = new File(themeTotal.list.get(position).bgDir);
                            String wallpaperKey = settings.getWallpaperKey();
                            String pngThemeKey = themeTotal.list.get(position).bgDir + "theme.png";
                            String jpgThemeKey = themeTotal.list.get(position).bgDir + "theme.jpg";
                            // The wallpaper key may point at either image name, so both are
                            // checked.
                            // Deleting the active theme resets the key to empty, which selects the
                            // first built-in entry.
                            if (jpgThemeKey.equals(wallpaperKey) || pngThemeKey.equals(wallpaperKey)) {
                                settings.setWallpaperKey("");
                                isDefaultTheme = true;
                                if (listener != null) {
                                    listener.onDisabled();
                                }
                            } else {
                                isDefaultTheme = false;
                            }
                            if (!"".equals(themeTotal.list.get(position).bgDir)) {
                                removeTheme(file);
                            }
                            // The row leaves the adapter data at once; message 18 from removeTheme
                            // redraws the grid after the files are gone.
                            themeTotal.list.remove(position);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.btn_cancel), null);
                    dialog.show();
                    return true;
                }
            }
        });
        // The list starts empty, so the three built-in entries always occupy positions 0 to 2.
        themeTotal.list.clear();
        addSystemThemes();
        try {
            // Only queues the scan on the executor; scan failures inside the task do not reach
            // this catch.
            loadLocalThemes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the settings file only when absent, so an existing file is never overwritten. The
     * file holds the bean's serialized form, trimmed and encoded as UTF-8.
     */
    private void writeThemeSetting(String localPath, int position) throws IOException {
        File themeSetting = new File(localPath);
        // The file is new at this point, so opening it in append mode writes from its start.
        if (!themeSetting.exists()) {
            themeSetting.createNewFile();
            FileOutputStream fos = new FileOutputStream(themeSetting, true);
            BgDetailBean bean = themeTotal.list.get(position);
            fos.write(bean.beanToString().trim().getBytes("utf-8"));
            fos.close();
        }
    }

    /**
     * Queues a scan of themeDir on the executor. It fills themeMap with one bean per installed
     * theme, then sends message 102, which shows the results and schedules the first server page.
     */
    private void loadLocalThemes() throws Exception {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the staging list so message 102 does not append stale entries a second
                // time.
                if (themeList.size() > 0) {
                    themeList.clear();
                }
                // Message 51 shows the loading layout during the scan.
                handler.sendEmptyMessage(51);
                File fileDir = new File(themeDir);
                if (!fileDir.exists()) {
                    fileDir.mkdir();
                } else {
                    File dirs[] = fileDir.listFiles();
                    if (dirs != null) {
                        File settingFile = null;
                        for (File dir : dirs) {
                            // A subdirectory counts as an installed theme only if it has theme.jpg
                            // and themeSetting.txt; directories with only one of them are skipped.
                            if (dir.isDirectory() && new File(dir.getAbsolutePath() + "/theme.jpg").exists()) {
                                settingFile = new File(dir.getAbsolutePath() + "/themeSetting.txt");
                                if (settingFile.exists()) {
                                    localTheme = new BgDetailBean();
                                    FileInputStream fis;
                                    try {
                                        fis = new FileInputStream(settingFile);
                                        localTheme.stringToBean(readStream(fis));
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // Paths are rebuilt from the directory actually found,
                                    // replacing whatever paths the settings text contained.
                                    localTheme.bgDir = dir.getAbsolutePath() + "/";
                                    localTheme.localLogoPath = dir.getAbsolutePath() + "/themeicon.jpg";
                                    localTheme.localBackgroundPath = dir.getAbsolutePath() + "/theme.jpg";
                                    // Keyed by bgid from the settings text; two directories with
                                    // the same bgid leave only the one scanned last.
                                    themeMap.put(localTheme.bgid, localTheme);
                                }
                            }
                        }
                    }
                }
                // Message 102 appends themeList to the grid and requests page 1 a second later.
                handler.sendEmptyMessage(102);
            }
        });

    }

    /**
     * Returns the server-provided default background only when its file exists and the stored
     * server default setting is non-empty; otherwise null.
     */
    private Bitmap decodeCustomBitmap() {
        File file = new File(AppConstants.defaultBgPath);
        if (file.exists() && !(TextUtils.isEmpty(CalendarPreferences.getInstance(activity).getServerDefaultBg()))) {
            return BitmapFactory.decodeFile(AppConstants.defaultBgPath);
        } else {
            return null;
        }
    }

    /**
     * Returns the app's versionName, or an empty string when it is null, empty or the lookup
     * throws.
     */
    public String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Reads the stream line by line into one string and closes the stream afterwards, even after a
     * read error.
     */
    public String readStream(InputStream inStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // A newline follows every line, the last one too, so the two lines "a" and "b"
                // give "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Redraws the grid if the adapter exists; before the first adapter is created it does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies background results to the views. It runs on the looper of the thread that built the
     * fragment, which the view calls here require to be the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows a fetched page: appends the staged entries, creates the adapter on first
                // use, and clears isLoading so the next page may be requested.
                case 52:
                    loadingLayout.setVisibility(View.GONE);
                    themeTotal.list.addAll(themeList);
                    if (adapter == null) {
                        adapter = new ThemeAdapter();
                        themeGrid.setAdapter(adapter);
                        isLoading = false;
                    } else {
                        adapter.notifyDataSetChanged();
                        isLoading = false;
                    }
                    break;
                case 13:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                case 14:
                    loadingLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                // Modal progress dialog shown while a theme is being deleted; case 16 or 17 closes
                // it.
                case 15:
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getString(R.string.more_skin_10));
                    progressDialog.show();
                    break;
                // Delete succeeded: closes the dialog and shows a short toast.
                case 16:
                    progressDialog.cancel();
                    Toast toast = Toast.makeText(activity, getString(R.string.more_skin_11),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // Delete failed: closes the dialog and shows a longer toast.
                case 17:
                    progressDialog.cancel();
                    toast = Toast.makeText(activity, getResources().getString(R.string.newtheme_4),
                            Toast.LENGTH_LONG);
                    toast.show();
                    break;
                // Refreshes the grid, creating the adapter if none exists; used after adding
                // built-in entries and after a delete.
                case 18:
                    if (adapter == null) {
                        adapter = new ThemeAdapter();
                        themeGrid.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Cases 30 to 32 frame the background scaling of an installed theme image started
                // from an item click.
                case 30:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                case 31:
                    loadingLayout.setVisibility(View.GONE);
                    break;
                case 32:
                    MainActivity.themeChanged = true;
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDisabled();
                    }
                    break;
                // Fetch failed: hides the loading layout and clears isLoading, creating the
                // adapter if needed so the grid still shows.
                case 100:
                    loadingLayout.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        isLoading = false;
                    } else {
                        adapter = new ThemeAdapter();
                        themeGrid.setAdapter(adapter);
                        isLoading = false;
                    }
                    break;
                case 51:
                    loadingLayout.setVisibility(View.VISIBLE);
                    break;
                // Local scan finished: shows staged entries and, one second later, requests the
                // first server page through loadPage, which sets isLoading.
                case 102:
                    themeTotal.list.addAll(themeList);
                    if (adapter == null) {
                        adapter = new ThemeAdapter();
                        themeGrid.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadPage(1);
                        }
                    }, 1000);
                    break;
                default:
                    // checkImageMessage (19) is handled here; other codes fall through with no
                    // effect.
                    if (msg.what == checkImageMessage) {
                        checkImage.setImageResource(isChecked ? R.drawable.check_true : R.drawable.check_false);
                        return;
                    }
                    break;

            }
        }
    };

    //下载状态点击更多，更新状态
    public void showDownloading(final String url, final int index) {
        // All four row-state helpers post to the handler because they are called from the executor
        // and change views and beans read by the adapter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                themeTotal.list.get(index).isDownloading = true;
                // The state view is found by the tag getView set, the position followed by the
                // background URL, e.g. position 4 and "x.jpg" give "4x.jpg". If that row is off
                // screen no view matches and only the bean flag changes.
                TextView stateTextView = (TextView) themeGrid.findViewWithTag(index + url);
                if (stateTextView != null) {
                    // Transparent background and white text show the downloading label in place of
                    // the download icon.
                    stateTextView.setBackgroundColor(0x00ffffff);
                    stateTextView.setTextColor(0xffffffff);
                    stateTextView.setText(getString(R.string.downloading));
                }
            }
        });

    }

    /**
     * This adds three fixed entries, so R.array.theme_sys needs at least three names. The first
     * one's sys_name is empty, so it shows as checked whenever the wallpaper key is empty.
     */
    public void addSystemThemes() {
        // R.array.theme_sys supplies the titles in order, one for each of the three entries below.
        String sysThemesName[] = activity.getResources().getStringArray(R.array.theme_sys);
        BitmapFactory.Options sysOptions = new BitmapFactory.Options();
        sysOptions.inSampleSize = 4;
        Bitmap defaultBitmap = decodeCustomBitmap();

        BgDetailBean bean = new BgDetailBean();
        bean.title = sysThemesName[0];
        bean.sys_iconId = R.drawable.bg;
        bean.sys_name = "";
        bean.isSystem = true;
        bean.isFromNet = false;
        themeTotal.list.add(bean);

        bean = new BgDetailBean();
        bean.title = sysThemesName[1];
        bean.sys_iconId = R.drawable.bg_1;
        bean.sys_name = "bg_1";
        bean.isSystem = true;
        bean.isFromNet = false;
        themeTotal.list.add(bean);

        bean = new BgDetailBean();
        bean.title = sysThemesName[2];
        bean.sys_iconId = R.drawable.bg_2;
        bean.sys_name = "bg_2";
        bean.isSystem = true;
        bean.isFromNet = false;
        themeTotal.list.add(bean);

        handler.sendEmptyMessage(18);
    }

    //下载完成点击更多，隐藏点击更多
    public void hideDownloadButton(final String url, final int index) {
        // Runs after a successful download: the row becomes an installed theme, and its download
        // state view is hidden if it is on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView stateTextView = (TextView) themeGrid.findViewWithTag(index + url);
                themeTotal.list.get(index).isDownloading = false;
                // With isFromNet false, later taps apply this theme instead of offering a
                // download, and getView draws it as installed.
                themeTotal.list.get(index).isFromNet = false;
                if (stateTextView != null) {
                    stateTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    //防止下载失败状态，可再点击
    public void showApplyButtonOnFailure(final String url, final int index) {
        // Resets a failed download so the row can be tapped again; the label returns to the
        // download text.
        handler.post(new Runnable() {
            @Override
            public void run() {
                themeTotal.list.get(index).isDownloading = false;
                TextView stateTextView = (TextView) themeGrid.findViewWithTag(index + url);
                if (stateTextView != null) {
                    stateTextView.setBackgroundResource(R.drawable.selector_btn_2);
                    stateTextView.setTextColor(0xffffffff);
                    stateTextView.setText(getString(R.string.more_skin_7));
                }
            }
        });
    }

    /**
     * Builds the device description sent as "track" when no cached value exists: OS release, model
     * and the publication channel as one JSON object.
     */
    public String buildDeviceInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("os", "android " + Build.VERSION.RELEASE);
            obj.put("device", Build.MODEL);
            obj.put("pub_channel", AppInfo.getChannel(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Concatenation gives the JSON text. If a put throws, the fields added before it are still
        // returned.
        return obj + "";
    }

    //防止下载失败状态，可再点击
    public void showApplyButton(final String url, final int index) {
        // Same reset as showApplyButtonOnFailure, used when storage is not mounted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                themeTotal.list.get(index).isDownloading = false;
                TextView stateTextView = (TextView) themeGrid.findViewWithTag(index + url);
                if (stateTextView != null) {
                    stateTextView.setBackgroundResource(R.drawable.selector_btn_2);
                    stateTextView.setTextColor(0xffffffff);
                    stateTextView.setText(getString(R.string.more_skin_7));
                }
            }
        });
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only card or a missing card returns false.
     */
    public boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The setting row toggles the weather background: it saves the preference, redraws the check
     * image, posts an EventBus event and tells the listener whether the feature is now on.
     */
    @Override
    public void onClick(View v) {
        if (v == settingLayout) {
            CalendarPreferences pref = CalendarPreferences.getInstance(activity);
            // The in-memory flag is flipped first and then saved, so the preference always matches
            // what the check image shows.
            isChecked = !isChecked;
            pref.setUseWeatherBg(isChecked);
            handler.sendEmptyMessage(checkImageMessage);
            EventBus.getDefault().post(new Kind(Kind.Values.THIRD));
            if (listener != null) {
                if (!isChecked) {
                    listener.onDisabled();
                } else {
                    listener.onEnabled();
                }
            }
        }
    }

    /**
     * The view is built here rather than in onCreateView, so data loading starts once per fragment
     * instance and the same rootView is reused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        inflater = activity.getLayoutInflater();
        tempFengUri = Uri.parse("file://" + tempFengPath);
        // Created before initView because initView queues the local scan on it.
        executor = Executors.newSingleThreadExecutor();
        settings = CalendarSettings.getInstance(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        initView();
    }

    /**
     * Returns the view built in onCreate. It is first removed from any previous parent, since a
     * View with a parent cannot be added to another container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Shutting the executor lets queued tasks finish but makes loadPage and downloadTheme stop
     * queuing new work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Adapter over themeTotal.list. Each row's thumbnail, download state and tick depend on the
     * entry's type and on the current wallpaper key.
     */
    private class ThemeAdapter extends BaseAdapter {
        
        private ImageLoader imageLoader = new ImageLoader();
        /**
         * Holder of the row being bound; getView overwrites it on each call.
         */
        private ViewHolder holder;

        public ThemeAdapter() {
        }

        class ViewHolder {
            public ETNetworkImageView thumbnail;
            public TextView titleView;
            public TextView installedView;
            public ImageView checkMark;
        }

        @Override
        public int getCount() {
            return themeTotal.list.size();
        }

        @Override
        public Object getItem(int position) {
            return themeTotal.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through their ViewHolder tag and rebinds every field, since a
         * recycled row may have shown another kind of entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.theme_select_item, null);
                holder.thumbnail = (ETNetworkImageView) v.findViewById(R.id.imageView1);
                holder.titleView = (TextView) v.findViewById(R.id.textView_title);
                holder.installedView = (TextView) v.findViewById(R.id.textView_isInstall);
                holder.checkMark = (ImageView) v.findViewById(R.id.iv_usedMark);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Positions index themeTotal.list directly, so this list must not change between a
            // notifyDataSetChanged and the redraw it triggers.
            BgDetailBean bean = themeTotal.list.get(position);
            boolean isFromNet = bean.isFromNet;
            holder.titleView.setText(bean.title);
            holder.thumbnail.setTag(position);
            // This tag lets the download helpers find the row's state view later by position and
            // URL.
            holder.installedView.setTag(position + bean.backgroundUrl);
            // Three cases: built-in (drawable icon, tick when the key equals sys_name), installed
            // (remote icon, tick when the key equals the local image path), and server-only
            // (download icon, never ticked).
            if (!isFromNet) {
                if (bean.isSystem) {
                    holder.thumbnail.setImageResource(bean.sys_iconId);
                    holder.installedView.setVisibility(View.GONE);
                    //checkUsed : judge the key of bean is used or not .
                    if (settings.getWallpaperKey().equals(bean.sys_name)) {
                        holder.checkMark.setBackgroundResource(R.drawable.tick_on);
                    } else {
                        holder.checkMark.setBackgroundResource(R.drawable.blank);
                    }
                } else {
                    // Installed themes still load their icon from iconUrl, not from localLogoPath.
                    holder.thumbnail.loadImage(bean.iconUrl,-1);
                    holder.installedView.setVisibility(View.GONE);
                    if (settings.getWallpaperKey().equals(bean.localBackgroundPath)) {
                        holder.checkMark.setBackgroundResource(R.drawable.tick_on);
                    } else {
                        holder.checkMark.setBackgroundResource(R.drawable.blank);
                    }
                }
            } else {
                // Server-only themes show the download icon with no text; showDownloading later
                // replaces it with the downloading label.
                holder.installedView.setVisibility(View.VISIBLE);
                holder.installedView.setBackgroundResource(R.drawable.ic_small_download);
                holder.installedView.setText("");
                holder.thumbnail.loadImage(bean.iconUrl,-1);
                holder.checkMark.setBackgroundResource(R.drawable.blank);
            }
            return v;
        }
    }

    /**
     * Callback for wallpaper changes: onDisabled follows a wallpaper choice, deletion of the
     * active theme or turning the weather background off, and onEnabled follows turning it on.
     */
    public interface ThemeChangeListener {
        public void onDisabled();

        public void onEnabled();
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setThemeChangeListener(ThemeChangeListener l) {
        listener = l;
    }

}
