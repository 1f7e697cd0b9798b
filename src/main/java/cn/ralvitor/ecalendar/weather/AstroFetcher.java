/*
 * Posts a horoscope request for one day, type and time type, then fills an AstroBean from the flat
 * JSON reply. Four ratings are stored as integers, and the other text fields and the source title
 * and link are copied as strings. A malformed reply throws from the JSONObject constructor.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AstroBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 获取星座数据
 *
 */
public class AstroFetcher {

	public AstroBean getAstro(Context context, String day,
			String type, String timeType, boolean isSystemAstro) throws Exception {
		AstroBean astroBean=new AstroBean(isSystemAstro);
		Hashtable<String, String> params=new Hashtable<String, String>();
		params.put("day", day);
		params.put("type", type);
		params.put("timetype", timeType);
		params.put("app_key", "YOUR_APP_KEY");
		HttpManager.addCommonParams(ApplicationManager.appContext,params);
		HttpManager httpManager=HttpManager.getInstance();
		String response=httpManager.postParams("http://api.almanac.example/Ecalender/Horoscope",params);
		if(!TextUtils.isEmpty(response)){
			// statue becomes 1 only when the response is non-empty; otherwise the bean is returned
			// with its constructed value.
			astroBean.statue=1;
			JSONObject object=new JSONObject(response);
			astroBean.date=object.optString("day");
			astroBean.type=object.optString("type");
			
			String value=object.optString("综合运势").trim();
			if(!TextUtils.isEmpty(value)){
				// The pattern requires every character to be a digit. For example, "85" gives 85,
				// while "85%" leaves zonghe unset. A digit string too long for int makes
				// Integer.valueOf throw out of the method.
				if(value.matches("[0-9]*")){
					astroBean.zonghe=Integer.valueOf(value);
				}
			}
			// Only the first rating is trimmed, so here a value with surrounding spaces fails the
			// digit test and leaves aiqing unset.
			value=object.optString("爱情运势");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					astroBean.aiqing=Integer.valueOf(value);
				}
			}
			value=object.optString("工作状况");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					astroBean.gongzuo=Integer.valueOf(value);
				}
			}
			value=object.optString("理财投资");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					astroBean.licai=Integer.valueOf(value);
				}
			}
			
			// optString gives an empty string for an absent key, so these fields are set even when
			// the reply lacks them.
			astroBean.jiangkang=object.optString("健康指数");
			astroBean.xinyunyanse=object.optString("幸运颜色");
			astroBean.xingyunshuzi=object.optString("幸运数字");
			astroBean.supei=object.optString("速配星座");
			astroBean.yunshi=object.optString("星运解读");
			astroBean.aiqingyun=object.optString("爱情运");
			astroBean.shiyeyun=object.optString("事业运");
			astroBean.caiyun=object.optString("财运");
			astroBean.kaiyunfangwei=object.optString("开运方位");
			astroBean.benyueyoushi=object.optString("本月优势");
			astroBean.benyuelieshi=object.optString("本月劣势");
			astroBean.xingyunyuefen=object.optString("幸运月份");
			
			// source is optional; without it the website title and link keep their defaults.
			JSONObject sourceObj=object.optJSONObject("source");
			if(sourceObj!=null){
				astroBean.websiteTitle=sourceObj.optString("title");
				astroBean.websiteUrl=sourceObj.optString("link");
			}
		}
		
		return astroBean;
	}
}
