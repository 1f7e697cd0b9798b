/*
 * Holds one recommended app's title, icon URL, download URL and channel, and converts them to and
 * from a four-key JSON object. ChannelListBean stores each one as the string made by beanToString.
 */
package cn.ralvitor.ecalendar.bean;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【天气】推荐应用列表的bean
 */
public class ChannelBean extends BaseBean {

	private String title;
	private String icon_url;
	private String download_url;
	private String channel;

	public ChannelBean() {
	}

	public ChannelBean(String title, String icon_url, String download_url,
                       String channel) {
		this.title = title;
		this.icon_url = icon_url;
		this.download_url = download_url;
		this.channel = channel;
	}

	public String beanToString() {
		// Android's JSONObject.put drops a key when the value is null. A bean from the no-argument
		// constructor therefore serializes as {}, and stringToBean cannot read it back.
		JSONObject object = new JSONObject();
		try {
			object.put("title", title);
			object.put("icon_url", icon_url);
			object.put("download_url", download_url);
			object.put("channel", channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public String getChannel() {
		return channel;
	}

	public String getDownload_url() {
		return download_url;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public String getTitle() {
		return title;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void stringToBean(String beanStr) {
		if (beanStr == null) {
			return;
		}
		if (beanStr.equals("")) {
			return;
		}
		try {
			JSONObject object = new JSONObject(beanStr);
			// All four keys are required. A missing key throws, and the fields not yet assigned
			// keep their old values.
			this.title = object.getString("title");
			this.icon_url = object.getString("icon_url");
			this.download_url = object.getString("download_url");
			this.channel = object.getString("channel");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
