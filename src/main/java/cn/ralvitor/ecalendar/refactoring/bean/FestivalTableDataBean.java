/*
 * Wraps a festival row and keeps its parsed JSON in one of two beans: a birthday bean when
 * sub_catid is 1003 and a general festival bean otherwise. convert2DataBean and getFestivalDataStr
 * both use that same test, so sub_catid has to be set before parsing and stay unchanged until
 * serializing. Otherwise the data is written to one field and read from the other. getAstroName
 * and getFestivalText build display strings from syear, smonth, sdate and isNormal, and cache them
 * in astroText and festivalText.
 */
package cn.ralvitor.ecalendar.refactoring.bean;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestivalBean;
import cn.weather.cool.R;

import com.google.gson.reflect.TypeToken;

public class FestivalTableDataBean extends EcalendarTableDataBean{
    public DataFestivalBean festivalBean;
    public DataFestival4BirBean birthdayBean;
    public String astroText = "";       //星座文字
    public String festivalText = "";    //节日文字


    public String getFestivalDataStr() {
        // 1003 is the birthday subcategory. Each branch lazily creates its own bean, so the bean
        // for the other branch stays untouched, possibly null.
        if (sub_catid == 1003) {//生日
            if (birthdayBean == null) {
                birthdayBean = new DataFestival4BirBean();
            }
            return birthdayBean.getDataStr();
        } else {
            if (festivalBean == null) {
                festivalBean = new DataFestivalBean();
            }
            return festivalBean.getDataStr();
        }
    }

    /**
     * 获取星座名字，syear为0时返回空字符串
     * @param context
     * @return 星座名字
     */
    public String getAstroName(Context context) {
        // The resource array is loaded even when syear is 0 and the result is then discarded.
        String[] strs = context.getResources().getStringArray(R.array.astro_name);
        // A zero year is treated as unknown. With syear 0 the method returns "" and also clears
        // any earlier astroText.
        astroText = syear != 0 ? CommonUtils.getAstroName(strs, syear, smonth, sdate, isNormal) : "";
        return astroText;
    }
    /**
     * 获取节日文字，syear为0时返回空字符串
     * @param context
     * @return 节日文字
     */
    public String getFestivalText(Context context) {
        // As with the sign, syear 0 gives "" and overwrites festivalText.
        festivalText = syear != 0 ? CommonUtils.getYearText(syear, smonth, sdate, isNormal) : "";
        return festivalText;
    }

    @Override
    public void convert2DataBean(String data) {
        // If parsing throws, the assignment never happens, so the field keeps its previous value,
        // possibly null. getFestivalDataStr still copes because it creates a bean on demand.
        try {
            if (sub_catid == 1003) {//生日
                birthdayBean = DateUtils.fromJson(data, new TypeToken<DataFestival4BirBean>() {
                }.getType());
                // A null parse result is swapped for an empty bean, so after a call that does not
                // throw, the selected field is non-null.
                if (birthdayBean == null) {
                    birthdayBean = new DataFestival4BirBean();
                }
            } else {
                festivalBean = DateUtils.fromJson(data, new TypeToken<DataFestivalBean>() {
                }.getType());
                if (festivalBean == null) {
                    festivalBean = new DataFestivalBean();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
