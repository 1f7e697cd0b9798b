/*
 * Lets the user pick a city from a hot-city grid, a text search or the located position, and
 * finishes with RESULT_OK and the extras "cityname" and "citykey". Typing reschedules a search 800
 * ms after the last change. The query runs on a thread pool through CityLocator, and both search
 * and location callbacks post to the handler, which alone updates cityList and the result views.
 * Location is requested at creation if permission is held, otherwise after a grant. cityKeys comes
 * from the intent or WeatherCityManager and makes the activity reject a city already listed.
 * onCreate must set settingsManager before initViews, which reads it.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.WeatherCityManager;
import cn.weather.cool.R;

import java.util.ArrayList;

public class ChooseCityActivity extends EFragmentActivity implements View.OnClickListener {

    private LinearLayout layoutHotCity,layoutSearch,layoutGps;
    private ListView listSearch;

    private HotCityView hotCityView;

    // 要显示的数据
    private ArrayList<CityBean> cityList = new ArrayList<CityBean>();
    private CityAdapter cityAdapter;
    private ProgressBar progressSearch;
    private ImageView ivSearch;
    private EditText editInput;
    private CheckBox checkAutoLocation;
    private TextView textGpsCity;
    private Button btnBack;
    private CalendarSettings settingsManager;
    /**
     * Keys of cities the user already has; filled in onCreate from the "cityKeyList" extra or,
     * when that extra is absent, from WeatherCityManager.
     */
    private ArrayList<String> cityKeys = null;
    private CityBean gpsCity = null;// gps定位的数据

    /**
     * Values for Message.what, dispatched in the handler's switch; searchCallback, locateCallback
     * and sendSearchMessage produce them.
     */
    private final int MSG_SHOW_GPS_CITY = 0;
    private final int MSG_LOCATE_FAILED = 1;
    private final int MSG_SEARCH_RESULT = 2;
    private final int MSG_SEARCH_EMPTY = 3;

    private long timestamp = 0;
    /**
     * False after onCreate finds location permission missing; onResume then starts location once
     * the permission check passes, and a grant in the request callback sets it back to true.
     */
    private boolean hasPermission = true;


    /**
     * 地址列表中已经有了，就不再添加
     */
    private boolean isCityAdded(String cityKey){
        // A null cityKeys accepts every city. Matching uses List.contains, so keys are compared
        // with equals, and this check runs before each of the three ways a city can be returned.
        boolean added = false;
        if(cityKeys != null){
            if(cityKeys.contains(cityKey)){
                added = true;
            }
        }
        return added;
    }

    /**
     * Turns a failure into a handler message: "search" becomes MSG_SEARCH_EMPTY, which clears the
     * results and shows a toast, and "gps" becomes MSG_LOCATE_FAILED, which shows the failure text
     * in the GPS row.
     */
    private void sendSearchMessage(String type) {
        Message msg = handler.obtainMessage();
        if (type.equals("search")) {
            msg.what = MSG_SEARCH_EMPTY;
        } else if (type.equals("gps")) {
            msg.what = MSG_LOCATE_FAILED;
        }
        handler.sendMessage(msg);
    }

    /**
     * 搜索结果
     */
    private CityLocator.CityCallback searchCallback = new CityLocator.CityCallback() {
        @Override
        public void onSuccess(ArrayList<CityBean> items) {
            // This may run off the main thread. The list is passed in the message, and only the
            // handler reads it, clearing it after copying.
            Message msg = handler.obtainMessage();
            msg.what = MSG_SEARCH_RESULT;
            msg.obj = items;
            handler.sendMessage(msg);
        }

        @Override
        public void onFailure() {
            sendSearchMessage(CityLocator.TYPE_SEARCH);
        }
    };

    /**
     * 搜索任务
     */
    private Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            CommonUtils.log("search-----------------------------------");
            searchCity(false);
        }
    };

    /**
     * 搜索
     *
     * @param hideInput 是否隐藏输入法
     */
    private void searchCity(boolean hideInput) {
        // The text is read when the search runs, not when it was scheduled, so a delayed search
        // uses whatever the field holds by then; blank or space-only text hides the results and
        // spinner without querying.
        final String searchText = editInput.getText().toString().trim();
        if (TextUtils.isEmpty(searchText)) {
            layoutSearch.setVisibility(View.GONE);
            progressSearch.setVisibility(View.GONE);
        } else {
            progressSearch.setVisibility(View.VISIBLE);
            ThreadPools.init();
            ThreadPools.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread; the result comes back through searchCallback, which
                    // posts it to the handler instead of touching views here.
                    CityLocator.getInstance(ChooseCityActivity.this).
                            queryCity(CityLocator.TYPE_SEARCH, searchText, "", "", searchCallback);
                }
            });
        }
        if(hideInput) {
            CommonUtils.hideSoftInput(editInput);
        }
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
        // Hides the keyboard from the search field before the activity finishes, but only when the
        // input method reports itself active.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(editInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public int getGestureScale() {
        return 5;
    }

    /**
     * True only when both fine and coarse location are granted. Any exception from the check
     * counts as granted, so onCreate then requests location at once.
     */
    public boolean hasLocationPermission() {
        try {
            int finePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarsePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (finePermission == PermissionChecker.PERMISSION_GRANTED && coarsePermission == PermissionChecker.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void initViews() {
        applyTheme((LinearLayout)findViewById(R.id.linearLayout1));
        progressSearch = (ProgressBar) findViewById(R.id.pb_searching);
        ivSearch = (ImageView) findViewById(R.id.iv_sb_search);

        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        layoutHotCity = (LinearLayout) findViewById(R.id.ll_hotCity);
        layoutGps = (LinearLayout) findViewById(R.id.ll_gps);
        layoutGps.setOnClickListener(this);
        layoutSearch = (LinearLayout) findViewById(R.id.ll_search);
        layoutSearch.setVisibility(View.GONE);
        listSearch = (ListView) findViewById(R.id.lv_search);
        checkAutoLocation = (CheckBox) findViewById(R.id.checkBox_settings_autoLocation);
        checkAutoLocation.setChecked(settingsManager.isLocationOn());
        checkAutoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored setting and then reads it back, so the box shows what was
                // stored rather than its own toggled state. The notice dialog appears only when
                // the setting turns on, while the broadcast is sent on both turns.
                settingsManager.setLocationOn(!settingsManager.isLocationOn());
                checkAutoLocation.setChecked(settingsManager.isLocationOn());
                if(checkAutoLocation.isChecked()){
                    ConfirmDialog dialog = new ConfirmDialog(ChooseCityActivity.this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage(getResources().getString(
                            R.string.settings_widgetIsUseAutoLocation_notice));
                    dialog.setPositiveButton(R.string.btn_ok, null);
                    dialog.show();
                }
                BroadcastUtils.sendBroadcastAction(ChooseCityActivity.this,
                        "cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION");
            }
        });

        textGpsCity = (TextView) findViewById(R.id.textView_gpsCity);

        editInput = (EditText) findViewById(R.id.edt_selectCity_input);
        // Each change cancels the pending searchTask and posts it again, so only a pause of 800 ms
        // starts a query: typing three letters 300 ms apart runs one search, 800 ms after the
        // third.
        editInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入为空
                if ("".equals(s.toString().trim())) {
                    // An emptied field hides the results at once; a search still pending from
                    // earlier typing finds the field blank when it runs and only hides them again.
                    layoutSearch.setVisibility(View.GONE);
                } else {
                    //移除搜索任务
                    handler.removeCallbacks(searchTask);
                    //800毫秒后显示搜索结果
                    handler.postDelayed(searchTask, 800);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        editInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action and, below, an Enter key release both search at once and hide
                // the keyboard instead of waiting for the delay; returning true consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchCity(true);
                    return true;
                }
                return false;
            }
        });
        editInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((i == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    searchCity(true);
                    return true;
                }
                return false;
            }
        });

        listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cityList directly because the adapter's rows were built from it
                // in the same order. A city already listed shows a toast and leaves the activity
                // open.
                if(isCityAdded(cityList.get(position).cityKey)){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.oneCityCantBeAddTwice),Toast.LENGTH_SHORT).show();
                    return;
                }

                // The caller receives the chosen city as the "cityname" and "citykey" extras with
                // RESULT_OK; the hot-city and GPS paths return the same pair.
                Intent intent = new Intent();
                intent.putExtra("cityname", cityList.get(position).city);
                intent.putExtra("citykey", cityList.get(position).cityKey);
                setResult(RESULT_OK, intent);
                closeActivity();
            }
        });

        ivSearch.setOnClickListener(this);

        hotCityView = new HotCityView(this);

        // The hot-city view is added under layoutHotCity; its selections go through the same
        // duplicate check and result as search rows.
        layoutHotCity.addView(hotCityView.getView());
        hotCityView.setOnCitySelectListener(new HotCityView.OnCitySelectListener() {
            @Override
            public void onCitySelect(String name, String key) {
                CommonUtils.log(name + ":" + key);
                if(isCityAdded(key)){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.oneCityCantBeAddTwice), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("cityname", name);
                intent.putExtra("citykey", key);
                setResult(RESULT_OK, intent);
                closeActivity();
            }
        });
    }

    /**
     * 处理handler
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 定位搜索结果
                case MSG_SHOW_GPS_CITY:
                    if (textGpsCity != null) {
                        // gpsCity is assigned in onCityResolved before the message is sent, so it
                        // is set here; the row reads as city, province and country joined by dots.
                        textGpsCity.setText(gpsCity.city+"."+gpsCity.prov+"."+gpsCity.country);
                    }
                    break;
                // 定位失败
                case MSG_LOCATE_FAILED:
                    if (textGpsCity != null) {
                        textGpsCity.setText(ApplicationManager.appContext.getString(R.string.weather_locfindFailed));
                    }
                    break;
                // 搜索结果
                case MSG_SEARCH_RESULT:
                    progressSearch.setVisibility(View.GONE);
                    layoutSearch.setVisibility(View.VISIBLE);
                    // Results are copied into cityList before the message's list is cleared.
                    // Clearing empties the list the callback supplied, so the adapter must hold
                    // the copy, not that list.
                    @SuppressWarnings("unchecked")
                    ArrayList<CityBean> results = (ArrayList<CityBean>) msg.obj;
                    cityList.clear();
                    cityList.addAll(results);
                    results.clear();
                    // The adapter is created on the first result or empty message and reused
                    // afterwards; setCities rebuilds its row texts from cityList before the list
                    // view is told to refresh.
                    if (cityAdapter == null) {
                        cityAdapter = new CityAdapter(cityList);
                        listSearch.setAdapter(cityAdapter);
                    } else {
                        cityAdapter.setCities(cityList);
                        cityAdapter.notifyDataSetChanged();
                    }
                    break;
                // 搜索无结果
                case MSG_SEARCH_EMPTY:
                    progressSearch.setVisibility(View.GONE);
                    // Clearing the list and the adapter removes rows from an earlier search, so
                    // none of them reappear when the panel is shown again; a toast reports that
                    // nothing matched.
                    cityList.clear();
                    if (cityAdapter == null) {
                        cityAdapter = new CityAdapter(cityList);
                        listSearch.setAdapter(cityAdapter);
                    } else {
                        cityAdapter.setCities(cityList);
                        cityAdapter.notifyDataSetChanged();
                    }
                    layoutSearch.setVisibility(View.GONE);
                    CommonUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.cant_find_search_ctiy));
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v == ivSearch){
            searchCity(true);
        } else if(v == layoutGps){
            // The GPS row does nothing until a location has resolved into gpsCity; after that it
            // returns that city like any other choice, subject to the duplicate check.
            if(gpsCity == null){
                return;
            }
            if(isCityAdded(gpsCity.cityKey)){
                Toast.makeText(getApplicationContext(),getString(R.string.oneCityCantBeAddTwice),Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("cityname", gpsCity.city);
            intent.putExtra("citykey", gpsCity.cityKey);
            setResult(RESULT_OK, intent);
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city_activity);
        settingsManager = CalendarSettings.getInstance(this);
        initViews();
        SystemUtils.hideKeyboardForView(this, editInput);
        // Without location permission, location is requested only from the grant callback or from
        // onResume once the permission check succeeds; a refusal starts no location request.
        if (!hasLocationPermission()) {
            hasPermission = false;
            PermissionHelper.requestPermissions(this, new PermissionListener() {
                @Override
                public void onResult(boolean hasPermission) {
                    if (hasPermission) {
                        ChooseCityActivity.this.hasPermission = true;
                        CityLocator.getInstance(ChooseCityActivity.this).requestLocation(getClass().getName(), locateCallback);
                    }
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            hasPermission = true;
            CityLocator.getInstance(this).requestLocation(getClass().getName(), locateCallback);
        }
        // A caller may pass its own key list; otherwise the stored city ids are loaded so the
        // duplicate check still has data.
        cityKeys = getIntent().getStringArrayListExtra("cityKeyList");
        if (cityKeys == null) {
            cityKeys = loadCityKeys();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open results panel, clearing the field, and consumes the key.
        // Otherwise, when neither a first city key nor a city name is stored, it sets
        // RESULT_CANCELED and closes before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(layoutSearch.getVisibility() == View.VISIBLE){
                editInput.setText("");
                layoutSearch.setVisibility(View.GONE);
                return true;
            }
            if(settingsManager.getCityKey1().equals("") && settingsManager.getCityName().equals("")){
                setResult(RESULT_CANCELED);
                closeActivity();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从设置页返回后若已获得定位权限，则开始定位
        if (!hasPermission && hasLocationPermission()) {
            CityLocator.getInstance(this).requestLocation(getClass().getName(), locateCallback);
        }
    }

    private ArrayList<String> loadCityKeys() {
        WeatherCityManager cityManager = WeatherCityManager.getInstance(getApplicationContext());
        cityManager.loadCityIds();
        return cityManager.getCityIds();
    }

    private CityLocator.LocationCallback locateCallback = new CityLocator.LocationCallback() {

        // Only the resolved city is used; the coordinates and address passed to onLocated are
        // ignored.
        @Override
        public void onLocated(String type, String lon, String lat, String infos, String addr,
                              String city, String cityKey) {
        }

        @Override
        public void onCityResolved(CityBean city) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SHOW_GPS_CITY;
            gpsCity = city;
            handler.sendMessage(msg);
        }

        @Override
        public void onFailure() {
            handler.sendEmptyMessage(MSG_LOCATE_FAILED);
        }
    };

    /**
     * 城市列表的adapter
     */
    class CityAdapter extends BaseAdapter {
        /**
         * Holds one display string per city in input order rather than the CityBean objects, so
         * clearing the caller's list afterwards leaves the rows intact.
         */
        private ArrayList<String> displayItems = new ArrayList<String>();

        public CityAdapter(ArrayList<CityBean> cities) {
            setCities(cities);
        }

        StringBuilder textBuilder = new StringBuilder();

        public void setCities(ArrayList<CityBean> cities) {
            // Clearing first makes setCities a full replacement, not an append.
            displayItems.clear();

            // Parts are joined by dots with empty parts skipped: city "Hangzhou", province
            // "Zhejiang" and an empty country give "Hangzhou.Zhejiang", while an empty city gives
            // ".Zhejiang". The shared builder is reset after each city.
            for (CityBean city : cities) {
                if (!TextUtils.isEmpty(city.city)) {
                    textBuilder.append(city.city);
                }
                if (!TextUtils.isEmpty(city.prov)) {
                    textBuilder.append("."+city.prov);
                }
                if (!TextUtils.isEmpty(city.country)) {
                    textBuilder.append("."+city.country);
                }

                displayItems.add(textBuilder.toString());

                textBuilder.setLength(0);
            }
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not a city; click handling reads cityList by position
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates the item layout and stores its ViewHolder as the tag; a recycled
            // row reuses the stored holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.select_city_activity_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(displayItems.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
        }
    }
}
