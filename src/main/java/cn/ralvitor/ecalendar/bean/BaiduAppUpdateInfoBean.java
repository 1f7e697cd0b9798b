/*
 * Parses an update-information JSON response into public fields. The class only reads JSON and has
 * no method that writes it.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取百度手机助手应用更新信息返回数据
 */
public class BaiduAppUpdateInfoBean {
    public int statuscode;//状态码
    public String statusmessage;//状态信息
    public String sname;//名称
    public String versionname;//版本名
    public int versioncode;//版本号
    public String package_name;//包名
    public String download_url;//下载地址
    public String patch;//差量包下载地址
    public long patch_size;//差量包大小
    public String size;
    public String updateledate;
    public String iconurl;
    public String tj;
    public String signmd5;

    public void stringToBean(String str) {
        if (TextUtils.isEmpty(str))
            return;
        try {
            JSONObject object = new JSONObject(str);
            // The JSON keys "package" and "url" fill package_name and download_url. Missing keys
            // become 0 or empty strings. size, updateledate, iconurl, tj and signmd5 are not set
            // here and stay null.
            statuscode = object.optInt("statuscode");
            statusmessage = object.optString("statusmessage");
            sname = object.optString("sname");
            versionname = object.optString("versionname");
            package_name = object.optString("package");
            versioncode = object.optInt("versioncode");
            download_url = object.optString("url");
            patch = object.optString("patch");
            patch_size = object.optLong("patch_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
