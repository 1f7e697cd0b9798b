/*
 * Shows up to eight life-index cards from a WeathersBean's zhishuList, each with an icon, a
 * shortened name and a value. setData stores the bean, and refreshItems binds the list to the
 * fixed card slots found in initViews and hides the rest. Tapping a card looks up its entry by the
 * index saved in its view holder. It then opens the entry's link in WebViewActivity, or shows the
 * shared WeatherIndexDialog when there is no link. The constructor inflates the layout before
 * initViews, which needs it.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.logger.Logger;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.bean.ZhishuBean;
import cn.ralvitor.ecalendar.common.helper.glide.GlideLoader;
import cn.ralvitor.ecalendar.common.helper.glide.ImageLoader;
import cn.weather.cool.R;

public class WeatherZhishuView implements View.OnClickListener {
    private Context context;
    /**
     * Created once in initViews and reused for every tap on a card without a link.
     */
    private WeatherIndexDialog dialog;
    /**
     * Fixed slots for the card layouts; list entries beyond this length are never shown.
     */
    private View[] items = new View[8];
    private View mView;
    private WeathersBean weathers;

    /**
     * Cached in each card's tag so the child lookups run once per card; index ties the card back
     * to its list position for onClick.
     */
    private class ZhishuViewHolder {
        int index;
        ImageView iv_logo;
        TextView tv_content;
        TextView tv_title;
    }

    public WeatherZhishuView(Context context) {
        this.context = context;
        this.mView = LayoutInflater.from(this.context).inflate(R.layout.view_weather_zhishu_new, null);
        initViews();
    }

    /**
     * Picks the fallback drawable by testing the name against prefixes and substrings in order,
     * and the first match wins. Names that match no rule get zs_ic_unknow, as several listed rules
     * also return. The name must not be null.
     */
    private int getIconRes(String zhishuName) {
        if (zhishuName.startsWith("感冒")) {
            return R.drawable.zs_ic_ganmao;
        }
        if (zhishuName.startsWith("紫外线")) {
            return R.drawable.zs_ic_ziwaixian;
        }
        if (zhishuName.startsWith("穿衣")) {
            return R.drawable.zs_ic_chuanyi;
        }
        if (zhishuName.startsWith("舒适")) {
            return R.drawable.zs_ic_shushi;
        }
        if (zhishuName.startsWith("洗车")) {
            return R.drawable.zs_ic_xiche;
        }
        if (zhishuName.startsWith("旅游")) {
            return R.drawable.zs_ic_lvyou;
        }
        if (zhishuName.startsWith("运动")) {
            return R.drawable.zs_ic_yundong;
        }
        if (zhishuName.startsWith("晨练")) {
            return R.drawable.zs_ic_chenlian;
        }
        if (zhishuName.startsWith("购物")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.startsWith("逛街")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.startsWith("晾晒")) {
            return R.drawable.zs_ic_liangshai;
        }
        if (zhishuName.startsWith("雨伞")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.contains("伞")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.startsWith("约会")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.contains("空气污染")) {
            return R.drawable.zs_ic_unknow;
        }
        if (zhishuName.contains("钓鱼")) {
            return R.drawable.zs_ic_diaoyu;
        }
        if (zhishuName.contains("化妆")) {
            return R.drawable.zs_ic_huazhuang;
        }
        return R.drawable.zs_ic_unknow;
    }

    private void initViews() {
        this.items[0] = this.mView.findViewById(R.id.layout_item0);
        this.items[1] = this.mView.findViewById(R.id.layout_item1);
        this.items[2] = this.mView.findViewById(R.id.layout_item2);
        this.items[3] = this.mView.findViewById(R.id.layout_item3);
        this.items[4] = this.mView.findViewById(R.id.layout_item4);
        this.items[5] = this.mView.findViewById(R.id.layout_item5);
        this.items[6] = this.mView.findViewById(R.id.layout_item6);
        this.items[7] = this.mView.findViewById(R.id.layout_item7);
        this.dialog = new WeatherIndexDialog(this.context);
    }

    private void refreshItems() {
        int i;
        // With no bean or an empty list, the whole panel is hidden.
        if (this.mView == null || this.weathers == null || this.weathers.zhishuList == null || this.weathers.zhishuList.isEmpty()) {
            if (this.mView != null) {
                this.mView.setVisibility(View.GONE);
            }
            return;
        }
        this.mView.setVisibility(View.VISIBLE);
        int zhishuCount = this.weathers.zhishuList.size();
        ZhishuViewHolder holder = null;
        // Walks all eight slots: for a list of five, cards 0 to 4 are filled and shown and cards 5
        // to 7 are hidden; for a list of ten, only the first eight appear.
        for (i = 0; i < this.items.length; i++) {
            View item = this.items[i];
            ZhishuBean zhishuBean;
            if (i < zhishuCount) {
                zhishuBean = this.weathers.zhishuList.get(i);
                holder = (ZhishuViewHolder) item.getTag();
                if (holder == null) {
                    holder = new ZhishuViewHolder();
                    holder.iv_logo = (ImageView) item.findViewById(R.id.iv_logo);
                    holder.tv_title = (TextView) item.findViewById(R.id.tv_title);
                    holder.tv_content = (TextView) item.findViewById(R.id.tv_content);
                    item.setTag(holder);
                }
                holder.index = i;
                int iconRes = getIconRes(zhishuBean.name);
                // The chosen drawable serves as both the placeholder and the error image while the
                // entry's icon URL loads.
                GlideLoader.getInstance().displayImage(this.context, holder.iv_logo, zhishuBean.icon, new ImageLoader.Options(iconRes, iconRes));
                // The title drops every occurrence of "指数" from the name.
                holder.tv_title.setText(zhishuBean.name.replace("指数", ""));
                holder.tv_content.setText(zhishuBean.value);
                item.setOnClickListener(this);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }
    }

    public View getView() {
        return this.mView;
    }

    /**
     * Rebinds all cards from data on each call.
     */
    public void setData(WeathersBean data, AdDex24Bean adBean) {
        this.weathers = data;
        refreshItems();
    }

    @Override
    public void onClick(View v) {
        try {
            ZhishuViewHolder holder = (ZhishuViewHolder) v.getTag();
            // The index is checked against the current list, which may have shrunk since the card
            // was bound. An entry with an empty link shows the dialog instead of a page.
            if (holder != null && holder.index < this.weathers.zhishuList.size()) {
                ZhishuBean bean = this.weathers.zhishuList.get(holder.index);
                if (TextUtils.isEmpty(bean.link)) {
                    this.dialog.setData(bean);
                    this.dialog.show();
                    return;
                }
                Intent intent = new Intent(this.context, WebViewActivity.class);
                intent.putExtra("webTitle", bean.name);
                intent.putExtra("webUrl", bean.link);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
