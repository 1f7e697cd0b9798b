/*
 * Holds one event read from a JSON object. Missing keys become "" for strings and 0 for numbers,
 * so no field is ever left null by this constructor.
 */
package cn.ralvitor.ecalendar.tools.life;

import org.json.JSONObject;

public class LifeEvent {
	public LifeEvent(JSONObject jsonObject) {
		this.uuid = jsonObject.optString("uuid", "");
		this.title = jsonObject.optString("title", "");
		this.startTime = jsonObject.optLong("startTime", 0);
		this.endTime = jsonObject.optLong("endTime", 0);
		// The JSON key is "addr" while the field is address; every other field uses a key matching
		// its name.
		this.address = jsonObject.optString("addr", "");
		this.advance = jsonObject.optInt("advance", 0);
		this.cycle = jsonObject.optInt("cycle", 0);
		this.cycleWeek = jsonObject.optInt("cycleWeek", 0);
		this.url = jsonObject.optString("url", "");
	}

	public String uuid;
	public String title;
	public long startTime;
	public long endTime;
	public String address;
	public int advance;
	public int cycle;
	public int cycleWeek;
	public String url;
}
