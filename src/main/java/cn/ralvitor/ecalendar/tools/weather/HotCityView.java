/*
 * Builds a four-column grid of hot-city names and reports the tapped city's name and key to an
 * OnCitySelectListener. On construction it first fills the list from the JSON string cached in
 * settings. Then, if more than 300000 ms (five minutes) have passed since the last successful
 * request time kept in preferences, it requests a new list on a background thread. Both paths
 * parse with the same status-1000 check and post to the handler, which replaces the list and
 * rebinds the adapter on the handler's thread. The adapter holds its own copy of the names, so the
 * grid changes only after refreshAdapter runs.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotCityView {
    private Context context;
    private CalendarPreferences prefs;// 偏好设置
    private CalendarSettings settings;// 配置
    private ArrayList<CityBean> cities = new ArrayList<>();// 城市信息
    private OnCitySelectListener citySelectListener;// 选择城市监听
    private View view;// 视图
    private SizedGridView gridView;// 热门城市

    /**
     * Message codes: localMsg means cities was already filled in place, and serverMsg carries a
     * new list in msg.obj.
     */
    private final int localMsg = 0;
    private final int serverMsg = 1;
    private HotCityAdapter adapter;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs this object.
     * The worker thread's result is therefore applied there and not on the worker.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case localMsg:// 本地获取
                    refreshAdapter();
                    CommonUtils.log("hotcity from local done");
                    break;
                case serverMsg:// 服务器获取
                    // The worker builds its own list, and the field is swapped for it here rather
                    // than filled in place, so the click handler and adapter only ever see a
                    // complete list.
                    cities = (ArrayList<CityBean>) msg.obj;
                    refreshAdapter();
                    CommonUtils.log("hotcity from server done");
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * initGrid runs before loadCities so gridView exists when the refresh messages are handled.
     */
    public HotCityView(Context context) {
        this.context = context;
        settings = CalendarSettings.getInstance(context);
        prefs = CalendarPreferences.getInstance(context);
        initGrid();
        loadCities();
    }

    /**
     * 解析城市
     */
    private boolean parseCities(String result, ArrayList<CityBean> list) {
        // The target list is cleared before anything else, so a failed status check still empties
        // it. An input without "status" reads as 0 through optInt and returns false. Once the
        // status is 1000 the method returns true even if the data array fails partway; the list
        // then keeps the beans added before the failure. Example: status 1000 with a data array of
        // two objects yields two beans.
        list.clear();
        JSONObject response;
        try {
            response = new JSONObject(result);
            //返回失败
            if (response.optInt("status") != 1000) {
                CommonUtils.log("server down");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // optString gives an empty string when "data" is absent, which JSONArray rejects. That
            // lands in the catch below with an empty list, yet still returns true.
            String data = response.optString("data");
            JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject cityJson = jsonArray.getJSONObject(i);
                CityBean bean = new CityBean();
                bean.newJson2Bean(cityJson);
                list.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 初始化热门城市
     */
    private void initGrid() {
        gridView = new SizedGridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setNumColumns(4);
        gridView.setCacheColorHint(0);
        gridView.setSelector(R.drawable.selector_list_bg);
        //城市被选择时，回调城市名称和唯一标示
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes cities directly. This works because the adapter's name list is
                // copied from the same cities list in the same order.
                if (citySelectListener != null) {
                    citySelectListener.onCitySelect(cities.get(position).city, cities.get(position).cityKey);
                }
            }

        });
        // A size change of the grid rebinds the adapter, which also creates it if no data message
        // has arrived yet.
        gridView.setSizeListener(new SizedGridView.OnSizeChangedListener() {
            @Override
            public void onGridSizeChanged(int w, int h, int oldw, int oldh) {
                refreshAdapter();
            }
        });
        view = gridView;
    }

    /**
     * 加载热门城市
     */
    private void loadCities() {
        // The cached list is shown first, so something appears before any network reply.
        loadLocalCities();
        fetchServerCities();
    }

    /**
     * 加载本地
     */
    private void loadLocalCities() {
        // null means nothing has been cached yet. No localMsg is sent then, and the grid stays
        // unbound until the server reply or a size change.
        String listStr = settings.getHotCityJson();
        if (listStr != null) {
            parseCities(listStr, cities);
            handler.sendEmptyMessage(localMsg);
        }
    }

    /**
     * 从服务器获取
     */
    private void fetchServerCities() {
        // The request time is only written after a successful parse, so a failed or rejected
        // request is tried again on the next construction.
        if (System.currentTimeMillis() - prefs.getHotcityRequestTime() > 300000L) {
            CommonUtils.log("立刻请求");
            // 开启线程请求热门城市
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpManager httpManager = HttpManager.getInstance();
                    Hashtable<String, String> params = new Hashtable<>();
                    params.put("type", "hot");
                    params.put("keyword", "");
                    params.put("lat", "");
                    params.put("lon", "");
                    HttpManager.addCommonParams(ApplicationManager.appContext, params);
                    String result = httpManager.postParams("http://weather-api.example/api/city", params);
                    // Only replies with status 1000 are cached. The raw string is kept so
                    // loadLocalCities can parse it again. The new list replaces cities on the
                    // main thread.
                    ArrayList<CityBean> list = new ArrayList<>();
                    // A rejected reply leaves the cache, the request time and the shown list
                    // untouched.
                    if (parseCities(result, list)) {
                        settings.setHotCityJson(result);
                        prefs.setHotcityRequestTime(System.currentTimeMillis());
                        handler.obtainMessage(serverMsg, list).sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * 更新城市数据
     */
    private void refreshAdapter() {
        // The first call attaches a new adapter; later calls copy names from whatever list cities
        // holds now.
        if (adapter == null) {
            adapter = new HotCityAdapter(cities);
            gridView.setAdapter(adapter);
        } else {
            adapter.setCities(cities);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only the city names. getItem and getItemId both return the position, and clicks are
     * resolved against the outer cities list.
     */
    class HotCityAdapter extends BaseAdapter {
        private ArrayList<String> cities = new ArrayList<>();
        private ViewHolder holder;
        public HotCityAdapter(ArrayList<CityBean> cityList) {
            setCities(cityList);
        }
        /**
         * Clears, then copies, so a shorter new list leaves no stale names behind.
         */
        public void setCities(ArrayList<CityBean> cityList) {
            cities.clear();
            for (int i = 0; i < cityList.size(); i++) {
                cities.add(cityList.get(i).city);
            }
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item views are inflated once and reused. The holder tag avoids a findViewById call
            // on every bind.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.select_city_activity_hotitem, null);
                //ViewHolder减少findViewById调用
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
                //将ViewHolder存储在View中
                convertView.setTag(holder);
            } else {
                //将ViewHolder取出
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(cities.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
        }
    }

    public interface OnCitySelectListener {
        void onCitySelect(String cityName, String key);
    }

    public View getView() {
        return view;
    }

    public void setOnCitySelectListener(OnCitySelectListener listener) {
        this.citySelectListener = listener;
    }
}
