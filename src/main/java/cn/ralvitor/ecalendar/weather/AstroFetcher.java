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

	public AstroBean getAstro(Context mContext, String dse,
			String type, String timeType, boolean isSystemAstro) throws Exception {
		AstroBean mAstroBean=new AstroBean(isSystemAstro);
		Hashtable<String, String> params=new Hashtable<String, String>();
		params.put("day", dse);
		params.put("type", type);
		params.put("timetype", timeType);
		params.put("app_key", "YOUR_APP_KEY");
		HttpManager.addCommonParams(ApplicationManager.appContext,params);
		HttpManager httpManager=HttpManager.getInstance();
		String response=httpManager.postParams("http://api.almanac.example/Ecalender/Horoscope",params);
		if(!TextUtils.isEmpty(response)){
			mAstroBean.statue=1;
			JSONObject object=new JSONObject(response);
			mAstroBean.date=object.optString("day");
			mAstroBean.type=object.optString("type");
			
			String value=object.optString("综合运势").trim();
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					mAstroBean.zonghe=Integer.valueOf(value);
				}
			}
			value=object.optString("爱情运势");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					mAstroBean.aiqing=Integer.valueOf(value);
				}
			}
			value=object.optString("工作状况");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					mAstroBean.gongzuo=Integer.valueOf(value);
				}
			}
			value=object.optString("理财投资");
			if(!TextUtils.isEmpty(value)){
				if(value.matches("[0-9]*")){
					mAstroBean.licai=Integer.valueOf(value);
				}
			}
			
			mAstroBean.jiangkang=object.optString("健康指数");
			mAstroBean.xinyunyanse=object.optString("幸运颜色");
			mAstroBean.xingyunshuzi=object.optString("幸运数字");
			mAstroBean.supei=object.optString("速配星座");
			mAstroBean.yunshi=object.optString("星运解读");
			mAstroBean.aiqingyun=object.optString("爱情运");
			mAstroBean.shiyeyun=object.optString("事业运");
			mAstroBean.caiyun=object.optString("财运");
			mAstroBean.kaiyunfangwei=object.optString("开运方位");
			mAstroBean.benyueyoushi=object.optString("本月优势");
			mAstroBean.benyuelieshi=object.optString("本月劣势");
			mAstroBean.xingyunyuefen=object.optString("幸运月份");
			
			JSONObject sourceObj=object.optJSONObject("source");
			if(sourceObj!=null){
				mAstroBean.websiteTitle=sourceObj.optString("title");
				mAstroBean.websiteUrl=sourceObj.optString("link");
			}
		}
		
		return mAstroBean;
	}
}
