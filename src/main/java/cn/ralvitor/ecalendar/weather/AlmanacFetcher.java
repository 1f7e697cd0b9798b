/*
 * Builds an AlmanacBean for one date by posting the caller's params to a URL made from baseUrl and
 * the date. It then copies the reply's "data" fields and its "yi" and "ji" lists into the bean.
 * With no network connection, no request is made and an empty bean is returned. A reply whose
 * status is not 1000, or any JSON error, yields null.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.bean.AlmanacYiJiBean;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlmanacFetcher
{
	private Context context;
	/**
	 * Prefix for every request; getAlmanac appends the selectDate string and ".json" to it.
	 */
	public final String baseUrl = "http://api.almanac.example/Ecalender/huangli/";

	public AlmanacFetcher(Context context)
	{
		this.context = context;
	}

	/**
	 * 获取老黄历对象
	 */
	public AlmanacBean getAlmanac(String selectDate, Hashtable<String, String> params)
	{
		AlmanacBean almanac = new AlmanacBean();
		if (HttpManager.isNetworkConnected(context))
		{
			HttpManager manager = HttpManager.getInstance();
			String urlString = baseUrl + selectDate + ".json";
			try
			{
				String jsonString = manager.postParams(urlString, params);
				JSONObject object = new JSONObject(jsonString);
				// A missing status key and any code other than 1000 both take the else branch and
				// return null.
				if(object.has("status") && object.getInt("status") == 1000)
				{	
					almanac.status = object.getInt("status");
					JSONObject json = object.getJSONObject("data");
					// Scalar fields are optional: an absent key leaves an empty string, and
					// several server keys differ from the bean field names they fill.
					almanac.date = json.has("date") ? json.getString("date") : "";
					almanac.pengzubaiji = json.has("pengzu") ? json.getString("pengzu") : "";
					almanac.wuxing = json.has("wuxing") ? json.getString("wuxing") : "";
					almanac.xingxiu = json.has("xingxiu") ? json.getString("xingxiu") : "";
					almanac.meiritaisheng = json.has("taishen") ? json.getString("taishen") : "";
					almanac.chong = json.has("cong") ? json.getString("cong") : "";
					almanac.zhushenfangwei = json.has("fanwei") ? json.getString("fanwei") : "";
					// Unlike the scalar fields, "yi" and "ji" are required. If either is absent,
					// getJSONArray throws and the catch returns null, discarding everything
					// already filled.
					JSONArray array = json.getJSONArray("yi");
					int yiCount = array.length();
					for (int i = 0; i < yiCount; i++)
					{
						JSONObject yiJson = array.getJSONObject(i);
						AlmanacYiJiBean yiBean = new AlmanacYiJiBean();
						yiBean.yj_new = yiJson.has("new") ? yiJson.getString("new") : "";
						yiBean.yj_old = yiJson.has("old") ? yiJson.getString("old") : "";
						almanac.YiList.add(yiBean);
					}

					array = json.getJSONArray("ji");
					int jiCount = array.length();
					for (int i = 0; i < jiCount; i++)
					{
						JSONObject jiJson = array.getJSONObject(i);
						AlmanacYiJiBean jiBean = new AlmanacYiJiBean();
						jiBean.yj_new = jiJson.has("new") ? jiJson.getString("new") : "";
						jiBean.yj_old = jiJson.has("old") ? jiJson.getString("old") : "";
						almanac.JiList.add(jiBean);
					}
				}
				else
				{
					return null;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return almanac;
	}
}
