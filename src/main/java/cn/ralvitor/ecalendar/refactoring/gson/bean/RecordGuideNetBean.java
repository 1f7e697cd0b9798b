/*
 * Holds a guide payload parsed from JSON and maps template type names to a pair of numeric codes.
 * convert2DataBean fills guideDataBean through DateUtils.fromJson, using a TypeToken for the inner
 * DataBean. The nested classes describe the layout the parser fills: a top title, an empty bottom,
 * and picture content with a list of preload entries. confirmLineTypeAndSubcatid is static and
 * does not use the parsed data.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import cn.ralvitor.ecalendar.common.DateUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class RecordGuideNetBean extends NetBaseBean{

    public DataBean guideDataBean;

    private static final String TODO = "TODO";
    private static final String BIRTH = "BIRTH";
    private static final String ANNI = "ANNI";
    private static final String ALARM = "ALARM";
    private static final String COUNTDOWN = "COUNTDOWN";
    private static final String REC = "REC";

    /** 返回 {lineType, subCatId} */
    public static int[] confirmLineTypeAndSubcatid(String templetType) {
        // An unknown type falls through to {8, 0}. equals is called on the constant, so a null
        // type is allowed and gives the same result. REC keeps lineType 8 and only sets the sub
        // id, giving {8, 8001}, while BIRTH gives {2, 1003}.
        int lineType = 8;
        int subCatId = 0;
        if (TODO.equals(templetType)) {
            lineType = 4;
            subCatId = 4001;
        } else if (BIRTH.equals(templetType)) {
            subCatId = 1003;
            lineType = 2;
        } else if (ANNI.equals(templetType)) {
            subCatId = 1004;
            lineType = 2;
        } else if (COUNTDOWN.equals(templetType)) {
            subCatId = 1005;
            lineType = 2;
        } else if (ALARM.equals(templetType)) {
            lineType = 5;
            subCatId = 5001;
        } else if (REC.equals(templetType)) {
            subCatId = 8001;
        }
        return new int[]{lineType, subCatId};
    }

    @Override
    public void convert2DataBean(String json) {
        // Each call replaces guideDataBean; what it holds after bad input depends on
        // DateUtils.fromJson.
        guideDataBean = DateUtils.fromJson(json, new TypeToken<DataBean>() {
        }.getType());
    }

    public class DataBean {
        public String layout = "";
        public Top top = new Top();
        public Bottom bottom = new Bottom();
        public PicContent pic_content = new PicContent();

    }

    public class Top{
        public String title = "";
    }

    public class Bottom{
    }

    public class PicContent{
        public String title = "";
        public String sub_title = "";
        public int item_id = 0;
        public String pic_url = "";
        public String target = "";
        public String desc = "";
        public String type = "";
        /**
         * Preload entries start as an empty list. Each of their fields is a string, the times and
         * advance included.
         */
        public ArrayList<PreloadData> preload_data = new ArrayList<>();
    }

    public class PreloadData{
        public String content = "";
        public String title = "";
        public String end_time = "";
        public String cycle_week = "";
        public String start_time = "";
        public String cycle_type = "";
        public String place = "";
        public String pic_url = "";
        public String is_normal = "";
        public String advance = "";
        public String button_title = "";
    }

    /**
     * String constants that name the guide data types.
     */
    public static class GuideDataType{
        public static final String TYPE_QUES = "QUESTION";
        public static final String TYPE_IMPORT = "IMPORT_BATCH";
        public static final String TYPE_CHOICE = "CHOICE";
    }

}
