/*
 * Fetches a page of points of interest with a POST and turns the JSON "poi" array into a
 * MapPoiListBean. Each point's coordinates are converted through CommonUtils.convertCoordinate.
 * parsePoiList is public, so a response obtained elsewhere can be parsed without a request.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;
import android.os.Handler;

import cn.ralvitor.ecalendar.bean.MapPoiBean;
import cn.ralvitor.ecalendar.bean.MapPoiListBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPoiFetcher extends BaseFetcher
{

	Context context;

	public MapPoiFetcher(Context context)
	{
		super(context);
		this.context = context;
	}

	public MapPoiListBean fetchPoiList(Handler handler, String url, Hashtable<String, String> params) throws Exception
	{
		HttpManager manager = HttpManager.getInstance();
		String response = manager.postParams(url, params);
		return parsePoiList(response);
	}

	public MapPoiListBean parsePoiList(String response)
	{
		MapPoiListBean result = new MapPoiListBean();
		try
		{
			// A malformed body or a missing required key is rethrown as an unchecked
			// RuntimeException, so callers of parsePoiList need no checked handler.
			JSONObject object = new JSONObject(response);
			JSONArray poiArray = object.getJSONArray("poi");
			if (poiArray == null)
			{
				return result;
			}

			int length = poiArray.length();
			// a full page of 20 results means more may follow
			if (length >= 20)
			{
				result.isHaveNextPage = true;
			} else
				result.isHaveNextPage = false;

			for (int i = 0; i < length; i++)
			{
				MapPoiBean bean = new MapPoiBean();
				JSONObject obj = (JSONObject)poiArray.get(i);
				bean.PoiName = obj.getString("name");
				bean.poiAddress = obj.getString("address");
				// x is read as latitude and y as longitude. A non-numeric string throws
				// NumberFormatException, which the JSONException catch does not handle.
				double lat = Double.valueOf(obj.getString("x"));
				double lon = Double.valueOf(obj.getString("y"));
				double latlon[] = CommonUtils.convertCoordinate(lat, lon, 20.0);

				// convertCoordinate's result holds latitude at index 0 and longitude at index 1.
				bean.lat = latlon[0];
				bean.lon = latlon[1];
				CommonUtils.log(bean.toString());
				result.list.add(bean);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return result;
	}
}
