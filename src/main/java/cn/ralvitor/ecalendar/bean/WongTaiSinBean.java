/*
 * Holds one fortune-slip record as public strings and formats its xiongji text for vertical
 * display.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class WongTaiSinBean {

    public String beijing;

    public String title;

    public String qianNum;

    public String qianci;

    public String xiongji;

    public String[] others = new String[10];

    /**
     * Null or empty xiongji yields the fixed text "黄大仙". Otherwise split("") breaks the text into
     * single characters, each goes on its own line, and "签" closes the result; for example "上上"
     * becomes "上\n上\n签".
     */
    public String getXiongji() {
        if (!TextUtils.isEmpty(xiongji)) {
            StringBuilder sb = new StringBuilder();
            String[] split = xiongji.split("");
            for (String str :
                    split) {
                if (!TextUtils.isEmpty(str)) {
                    sb.append(str).append("\n");
                }
            }
            sb.append("签");
            CommonUtils.log("WongTaiSinBean", "getXiongji: " + sb.toString());
            return sb.toString();
        } else {
            return "黄大仙";
        }
    }
}
