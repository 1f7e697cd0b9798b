/*
 * Shows the list of ads for a chosen date and falls back to a default background image when there
 * are none. setDate or setData passes a date to loadAds, which reads the list from AdDatabase on
 * the supplied executor and posts the result back through handler. There refreshView swaps
 * adListBean, tells the listener about the first ad and the count, and binds the inner adapter.
 * Taps go through openAd, which records click stats and opens either an app URL or
 * WebViewActivity. onResume, countAdView and countFirstAdShow record view stats through one lazily
 * created PeacockManager that these methods share.
 */
package cn.ralvitor.ecalendar.myday;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdListBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.AdDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.tools.notice.MyListView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class MyDayAdView {
    private Activity activity;
    private View rootView;
    private AdListBean adListBean = null;
    private OnAdChangeListener listener;
    private AdListAdapter adapter;
    private AdDatabase adDataManager;
    private ExecutorService executor;
    private ETNetworkImageView bgImage;
    private MyListView listView;
    private boolean loading = false;
    /**
     * Updated only when scrolling comes to rest, and true when the zero-height header at position
     * 0 is the first visible row.
     */
    public boolean atTop = true;
    /**
     * Only setDate stores these; onResume reuses them when pendingReload is set.
     */
    private int year, month, day;
    private PeacockManager peacockManager;
    /**
     * When set, the next onResume reloads the stored date and clears the flag instead of counting
     * ad views.
     */
    private boolean pendingReload = false;
    public MyDayAdView(Activity activity, ExecutorService executor) {
        super();
        this.activity = activity;
        this.executor = executor;
        rootView = LayoutInflater.from(activity).inflate(R.layout.myday_ad_view, null);
        listView = (MyListView)rootView.findViewById(R.id.lv_ad_list);
        
        // The zero-height header takes list position 0, so every ad row sits one position lower
        // than its index in adListBean.adList.
        TextView tv = new TextView(activity);
        tv.setHeight(0);
        listView.addHeaderView(tv);
        
        bgImage = (ETNetworkImageView) rootView.findViewById(R.id.img_myday_bg);
        listView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
                switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    atTop = listView.getFirstVisiblePosition()==0;
                    break;
                
                default:
                    break;
                }
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
                
            }
        });
       
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtils.logInfo("点击了广告位item");
                // Position 0 is the invisible header and has no ad.
                if (position==0) {
                    return;
                }
                if (adListBean != null && adListBean.adList.size() > 0) {
                    // Ads with an empty clickUrl are ignored; tapping list position 2 opens
                    // adList.get(1).
                    if (!TextUtils.isEmpty(adListBean.adList.get(position-1).clickUrl)) {
                        AdBean ad = adListBean.adList.get(position-1);
                        MobclickAgent.onEvent(activity, "ad", "my_day");
                        openAd(ad,activity,peacockManager);
                    }
                }
            }
        });
        bgImage.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CommonUtils.log("点击了孔雀系统的默认图！！！");
                // Created on first use and kept in the field, so the other stat methods reuse it.
                if (peacockManager == null) {
                    peacockManager = PeacockManager.getInstance(activity,
                            AppConstants.exitPageDir);
                }
                DefaultBgManager.getInstance(activity).reportClick(peacockManager, 0);
            }
        });
        
    }
    /**
     * Ads with patid other than -1 first record code 1, plus code 2 only when a network is
     * connected, and send a stats_verify event; ads with patid -1 record nothing. In both cases an
     * app-prefixed URL that CommonUtils.handleAppUrl accepts ends the call, otherwise
     * WebViewActivity is opened. A PeacockManager fetched here for a null argument is not stored
     * in the caller's field.
     */
    public static void openAd(AdBean ad,Activity activity,PeacockManager peacockManager){
        Intent intent;
        if (ad.patid!=-1) {
            if (peacockManager == null) {
                peacockManager = PeacockManager.getInstance(activity,
                        AppConstants.exitPageDir);
            }    
            peacockManager.addAdUGCToDB(activity.getApplicationContext(), ad.patid, 1);
            if (HttpManager.isNetworkConnected(activity.getApplicationContext())) {
                peacockManager.addAdUGCToDB(activity.getApplicationContext(), ad.patid, 2);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("myday_click", String.valueOf(ad.patid));
            MobclickAgent.onEvent(activity.getApplicationContext(), "stats_verify", map);
            // handleAppUrl runs only when the prefix matches; if it returns false, the ad falls
            // back to the web view like any other URL.
            if (!(ad.clickUrl.startsWith(CommonUtils.appUrlPrefix)&&CommonUtils.handleAppUrl(activity, ad.clickUrl))) {
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("requireUserid", ad.requireUserid);
                intent.putExtra("webTitle",ad.title);
            }else{
                return;
            }
            
        }else{
            if (ad.clickUrl.startsWith(CommonUtils.appUrlPrefix)&&CommonUtils.handleAppUrl(activity, ad.clickUrl)) {
                    return;
            }
            intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("webTitle",ad.title);
            intent.putExtra("requireUserid", ad.requireUserid);
        }
        // Both branches reach here with a WebViewActivity intent, so the image, URL and task flag
        // are set once for either case.
        intent.putExtra("iconNetUrl", ad.imageUrl);
        intent.putExtra("webUrl", ad.clickUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Reads the ads on the executor thread and replaces adListBean on the handler's thread. If the
     * executor is already shut down, nothing loads and the view is not refreshed.
     */
    private void loadAds(final int year, final int month, final int day){
        // Fetched on first load and reused for later dates.
        if (adDataManager ==null) {
            adDataManager = AdDatabase.getInstance(activity);
        }
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            
            @Override
            public void run() {
                // If no database instance is available, the current list is kept, so the post
                // below just redraws the existing data.
                AdListBean loaded = adListBean;
                if (adDataManager!=null) {
                    loaded = adDataManager.getAdList(year, month, day);
                }
                final AdListBean result = loaded;
                // Posting back means adListBean is replaced and the views touched only on the
                // handler's thread, not on the executor thread.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        adListBean = result;
                        refreshView();
                    }
                });
            }
        });
    }
    /**
     * With a non-empty list, the listener gets the first ad's title, the count and the first ad,
     * and the background is hidden. With a null or empty list, it gets "", 0 and null, and the
     * default background is shown and loaded. The adapter is created and attached only on the
     * first non-empty load; later loads only notify it.
     */
    private void refreshView(){
        if (adListBean != null && adListBean.adList.size() > 0) {
            if (listener!=null) {
            	AdBean firstAd = adListBean.adList.get(0);
                listener.onAdChanged(firstAd.title, adListBean.adList.size(),firstAd);
            }
            bgImage.setVisibility(View.GONE);
            if (adapter==null) {
                adapter = new AdListAdapter(activity);
                listView.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
          
        } else {
            if (listener != null) {
                listener.onAdChanged("", 0,null);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            bgImage.setVisibility(View.VISIBLE);
            DefaultBgManager.getInstance(activity).loadBgInto(bgImage, 0);   
        }
    }
    /**
     * Reads adListBean from the outer view on every call, so after refreshView replaces the list,
     * notifyDataSetChanged is enough to show the new ads.
     */
    public class AdListAdapter extends BaseAdapter {
        private final int typeHeader = 0;
        private final int typeNormal = 1;
        private final int typeNoImage = 2;
        /**
         * Overwritten by each getView call, so it only holds the type of the row being bound.
         */
        private int viewType = 0;
        private LayoutInflater inflater;
        /**
         * Shared across rows; each getView call points it at the holder of the view it returns.
         */
        private AdViewHolder holder;
        
        public AdListAdapter(Activity act) {
            super();
            this.inflater = LayoutInflater.from(act);
        }

        @Override
        public int getCount() {
            if (adListBean != null) {
                return adListBean.adList.size();
            } else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            if (adListBean != null) {
                return adListBean.adList.get(position);
            } else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
		public int getViewTypeCount() {
			// Matches the three type constants; the list recycles views separately for each type.
			return 3;
		}
        @Override
		public int getItemViewType(int position) {
			// The first ad gets the large header layout only when its patid is not -1; any other
			// first ad uses the normal layout. Later ads with an empty imageUrl get typeNoImage,
			// which inflates the same layout as typeNormal but is recycled in its own pool.
			if (position==0) {
				if (adListBean!=null&&adListBean.adList.size()>0&&adListBean.adList.get(position).patid!=-1) {
					return typeHeader;
				}
				return typeNormal;
			}else if(adListBean!=null&&adListBean.adList.size()>0&&TextUtils.isEmpty(adListBean.adList.get(position).imageUrl)){
				return typeNoImage;
			}
			return typeNormal;
		}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewType = getItemViewType(position);
            if (convertView == null) {
            	if (viewType==typeHeader) {
                    convertView = inflater.inflate(R.layout.mydayad_headview, null);
                    int screenW = activity.getResources().getDisplayMetrics().widthPixels;
                    // The width is the screen width minus 16dp, and the height keeps a 16:9 ratio;
                    // with a 1080px screen and 48px for 16dp, that is 1032 by 1032*9/16 = 580
                    // after integer division.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenW - CommonUtils.dipToPx(activity, 16.0F), ((screenW - CommonUtils.dipToPx(activity, 16.0F)) * 9 / 16));
                    convertView.setLayoutParams(params);
				}else if(viewType==typeNormal||viewType==typeNoImage){
					convertView = inflater.inflate(R.layout.mydayad_nomalview, null);
				}
                
                
               
                holder = new AdViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.tv_title);
                holder.image = (ETNetworkImageView) convertView.findViewById(R.id.adview_index);
                convertView.setTag(holder);
            } else {
                holder = (AdViewHolder) convertView.getTag();
            }
            if (adListBean.adList != null && adListBean.adList.size() != 0) {
                // Visibility is set in both branches because a recycled view may arrive with its
                // image hidden from an earlier row.
                if (TextUtils.isEmpty(adListBean.adList.get(position).imageUrl)) {
                    holder.image.setVisibility(View.GONE);
                }else{
                    holder.image.setVisibility(View.VISIBLE);
                    if (viewType==typeHeader) {
                    	// Header images use myday_bg as their placeholder, while other rows pass
                    	// -1.
                    	holder.image.loadImage(adListBean.adList.get(position).imageUrl, R.drawable.myday_bg);
					}else{
						holder.image.loadImage(adListBean.adList.get(position).imageUrl, -1);
					}
                    
                }
                holder.title.setText(adListBean.adList.get(position).title);
            }
            return convertView;
        }

    }
    class AdViewHolder {
        ETNetworkImageView image;
        TextView title;
    }
    /**
     * Handles no message types and is only used for post; created without a Looper argument, it
     * runs posted work on the thread that built this object.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            default:
                break;
            }
            
            super.handleMessage(msg);
        };
    };
    
    public View getView(){
        return rootView;
    }
    /**
     * Unlike setDate, this does not store the date, so a reload from onResume uses whatever
     * setDate stored last.
     */
    public void setData(int year,int month, int day) {
        CommonUtils.log("我的一天Ad setData："+year  + "-" + month + "-" + day);
        loadAds(year, month, day);
    }
    /**
     * Only ads with patid other than -1 are counted, with code 0 and a stats_verify myday_view
     * event; where is used only in the log line.
     */
    public void countAdView(AdBean ad, String where) {
        if (peacockManager == null) {
            peacockManager = PeacockManager.getInstance(activity,
                    AppConstants.exitPageDir);
        }
        if (ad.patid != -1) {
            CommonUtils.log("计我的一天的广告展示次数-----"+ ad.patid + "--" + ad.title+"---where:"+where);
            peacockManager.addAdUGCToDB(activity.getApplicationContext(), ad.patid, 0);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("myday_view", String.valueOf(ad.patid));
            MobclickAgent.onEvent(activity.getApplicationContext(), "stats_verify", map);
        }
    }
    /**广告列表加载后的回调，传入第一条广告及广告总数
     */
    public static interface OnAdChangeListener{
        public void onAdChanged(String firstAdTitle,int allCount,AdBean firstAdBean);
    }
    public void setListener(OnAdChangeListener listener) {
        this.listener = listener;
    }
    /**
     * Without a pending reload, each ad with a patid other than -1 is counted once per resume; a
     * null or empty list reports a view of the default background instead.
     */
    public void onResume() {
        if (pendingReload) {
            pendingReload = false;
            loadAds(year,month,day);
        }else{
            if (adListBean!=null&&adListBean.adList.size() > 0) {
                for (AdBean bean : adListBean.adList) {
                    if (bean.patid!=-1) {
                        countAdView(bean,"");
                    }
                }
            }else{
                showDefaultBg();
            }
        }
        
    }
    public void setDate(int year, int month, int day) {
       this.year = year;
       this.month = month;
       this.day = day;
       loadAds(year, month, day);
    }
    /**
     * 计算，我的一天第一条广告的展示次数+1
     */
    public void countFirstAdShow() {
        // Counts only the first ad, with the same code 0 and myday_view event that countAdView
        // uses.
        if (adListBean!=null&&adListBean.adList.size() > 0) {
            AdBean firstAd = adListBean.adList.get(0);
            if (firstAd.patid != -1) {
                   CommonUtils.log("calMydayFirstAdShow--"+"统计我的一天的广告展示次数-----" + firstAd.patid + "--"
                           + firstAd.title);
                   if (peacockManager == null) {
                       peacockManager = PeacockManager.getInstance(activity,
                               AppConstants.exitPageDir);
                   }
                   peacockManager.addAdUGCToDB(
                           ApplicationManager.appContext, firstAd.patid, 0);
                   HashMap<String, String> map = new HashMap<String, String>();
                   map.put("myday_view", String.valueOf(firstAd.patid));
                   MobclickAgent.onEvent(activity.getApplicationContext(), "stats_verify", map);
               }
        }
     
    }
    /**
     * Reports a view of the default background at index 0, the same index bgImage reports for
     * clicks.
     */
    private void showDefaultBg(){
        if (peacockManager == null) {
            peacockManager = PeacockManager.getInstance(activity,
                    AppConstants.exitPageDir);
        }
        DefaultBgManager.getInstance(activity).reportShow(peacockManager, 0);
    }
}
