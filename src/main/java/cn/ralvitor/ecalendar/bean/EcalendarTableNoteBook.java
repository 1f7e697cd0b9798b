/*
 * Holds a notebook entry's weather, media and to-do data, and converts it to and from JSON text in
 * two separate formats. beanToJsonString and jsonStringToBean carry weather plus one flat media
 * array. getNoteBookInfoString and setNoteBookInfoToBean carry the start date, time, catId and
 * weather. Reading the media array sorts each item into one of four lists by its type and action,
 * and writing merges those lists back into one array. getTitle and getContent trim text into the
 * inherited title and note fields, and getNewTitle builds a display title from them or from the
 * media counts.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.weather.cool.R;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableNoteBook extends EcalendarTableDataBean {

	public String city = "";
	public String weather = "";
	public String temph = "";
	public String templ = "";
	public String image = "";
	public String category_name = "";
	public String timeString = "";
	public String dateString = "";
	public boolean isVisibleBig = true;
	public boolean isCheck = false;
	/**
	 * Starts as null, unlike the other lists; jsonStringToBean creates it on demand and
	 * getNewTitle counts null as zero.
	 */
	public ArrayList<NoteBookMediaBean> picList = null;
	/**
	 * The delete lists take media items whose action is "D"; they are written into the same medias
	 * array as the kept items, told apart only by their action field.
	 */
	public ArrayList<NoteBookMediaBean> deletePicList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookMediaBean> voiceList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookMediaBean> deleteVoiceList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookTodoBean> todolist = new ArrayList<NoteBookTodoBean>();

	/**
	 * Uses the same lineType and sub_catid pair as the boolean constructor given false.
	 */
	public EcalendarTableNoteBook() {
		lineType = 8;
		sub_catid = 8002;
	}

	public EcalendarTableNoteBook(boolean isSuperViser) {
		// True switches to lineType 1 and sub_catid 0; false keeps the no-argument defaults.
		if (isSuperViser) {
			lineType = 1;
			sub_catid = 0;
		} else {
			lineType = 8;
			sub_catid = 8002;
		}
	}

	/**
	 * Writes the four media lists into one medias array, in the order picList, deletePicList,
	 * voiceList, deleteVoiceList. Each item keeps its type and action so jsonStringToBean can sort
	 * it back. A null list is skipped, and a JSONException stops filling but still returns
	 * whatever was put so far.
	 */
	public String beanToJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("city", city);
			json.put("weather", weather);
			json.put("temph", temph);
			json.put("templ", templ);
			JSONObject media = null;
			JSONArray jsonArray = new JSONArray();
			if (picList != null) {
				for (NoteBookMediaBean item : picList) {
					media = new JSONObject();
					media.put("path", item.path);
					media.put("name", item.name);
					media.put("size", item.size);
					media.put("media_id", item.mideaId);
					media.put("type", item.type);
					media.put("action", item.action);
					jsonArray.put(media);
				}
			}
			if (deletePicList != null) {
				for (NoteBookMediaBean item : deletePicList) {
					media = new JSONObject();
					media.put("path", item.path);
					media.put("name", item.name);
					media.put("size", item.size);
					media.put("media_id", item.mideaId);
					media.put("type", item.type);
					media.put("action", item.action);
					jsonArray.put(media);
				}
			}
			if (voiceList != null) {
				for (NoteBookMediaBean item : voiceList) {
					media = new JSONObject();
					media.put("path", item.path);
					media.put("name", item.name);
					media.put("size", item.size);
					media.put("media_id", item.mideaId);
					media.put("type", item.type);
					media.put("action", item.action);
					jsonArray.put(media);
				}
			}
			if (deleteVoiceList != null) {
				for (NoteBookMediaBean item : deleteVoiceList) {
					media = new JSONObject();
					media.put("path", item.path);
					media.put("name", item.name);
					media.put("size", item.size);
					media.put("media_id", item.mideaId);
					media.put("type", item.type);
					media.put("action", item.action);
					jsonArray.put(media);
				}
			}
			json.put("medias", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Reads what getNoteBookInfoString writes, and every key is required. getInt and getString
	 * throw on a missing key, and the catch then leaves that field and all later ones unchanged,
	 * while fields read earlier keep their new values. Null or empty input changes nothing.
	 */
	public void setNoteBookInfoToBean(String infoJson) {
		if (infoJson == null || infoJson.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(infoJson);
			syear = json.getInt("year");
			smonth = json.getInt("month");
			sdate = json.getInt("date");
			shour = json.getInt("hour");
			sminute = json.getInt("minute");
			catId = json.getInt("catid");
			city = json.getString("city");
			weather = json.getString("weather");
			temph = json.getString("temph");
			templ = json.getString("templ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getNoteBookInfoString() {
		JSONObject json = new JSONObject();
		try {
			json.put("year", syear);
			json.put("month", smonth);
			json.put("date", sdate);
			json.put("hour", shour);
			json.put("minute", sminute);
			json.put("catid", catId);
			json.put("city", city);
			json.put("weather", weather);
			json.put("temph", temph);
			json.put("templ", templ);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Unlike setNoteBookInfoToBean, a missing weather key becomes an empty string rather than
	 * stopping the read.
	 */
	public void jsonStringToBean(String jsonString) {
		if (jsonString == null || jsonString.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			city = json.has("city") ? json.getString("city") : "";
			weather = json.has("weather") ? json.getString("weather") : "";
			temph = json.has("temph") ? json.getString("temph") : "";
			templ = json.has("templ") ? json.getString("templ") : "";
			JSONArray jsonArray = null;
			if (json.has("medias")) {
				jsonArray = json.getJSONArray("medias");
			}
			// A non-empty top-level image value is turned into one more type 1 media entry with an
			// empty action, so it lands in picList.
			if (json.has("image") && !"".equals(json.getString("image"))) {
				if (jsonArray == null) {
					jsonArray = new JSONArray();
				}
				JSONObject media = new JSONObject();
				media.put("path", json.getString("image"));
				media.put("text", "");
				media.put("size", "");
				media.put("media_id", "");
				media.put("type", "1");
				media.put("action", "");
				jsonArray.put(media);
			}
			// picList is cleared before refilling, but voiceList, deletePicList and
			// deleteVoiceList are only appended to, so a second call adds to whatever they already
			// hold.
			if (null != jsonArray && jsonArray.length() > 0) {
				if (null == picList) {
					picList = new ArrayList<NoteBookMediaBean>();
				} else {
					picList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each item has its own try, so one malformed entry is skipped without losing
					// the rest.
					try {
						NoteBookMediaBean item = new NoteBookMediaBean();
						JSONObject media = jsonArray.getJSONObject(i);
						if (media.has("action")) {
							item.action = media.getString("action");
						}
						if (media.has("path")) {
							item.path = media.getString("path");
						}
						if (media.has("name")) {
							item.name = media.getString("name");
						}
						if (media.has("size")) {
							item.size = media.getString("size");
						}
						if (media.has("media_id")) {
							item.mideaId = media.getString("media_id");
						}
						// An item without a type key, or with a type other than 1 or 2, is read
						// but added to no list.
						if (media.has("type")) {
							item.type = media.getInt("type");
							// 1: image, 2: voice
							if (item.type == 1) {
								if ("D".equals(item.action)) {
									deletePicList.add(item);
								} else {
									picList.add(item);
								}
							} else if (item.type == 2) {
								if ("D".equals(item.action)) {
									deleteVoiceList.add(item);
								} else {
									voiceList.add(item);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// An absent or empty media array empties picList but leaves the other three lists
				// as they are.
				if (null != picList) {
					picList.clear();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts titles longer than 50 characters to their first 50 and maps null to the empty string.
	 * The result is stored in title as well as returned.
	 */
	public String getTitle(String sTitle) {
		if (sTitle != null && !"".equals(sTitle)) {
			if (sTitle.length() > 50) {
				sTitle = sTitle.substring(0, 50);
			}
		} else {
			sTitle = "";
		}
		title = sTitle;
		return title;
	}

	/**
	 * Text longer than 30 characters becomes its first 30 plus "...", so a 40-character note comes
	 * back as 33 characters. The result also overwrites note, which getNewTitle undoes afterwards.
	 */
	public String getContent(String sNote) {
		if (sNote != null && !"".equals(sNote)) {
			if (sNote.length() > 30) {
				sNote = sNote.substring(0, 30) + "...";
			}
		} else {
			sNote = "";
		}
		note = sNote;
		return note;
	}

	/**
	 * Note is preferred, then title, and both are shortened by getContent; note keeps its text. With
	 * neither, a label names the single media kind present; mixed media or none gives the untitled
	 * label.
	 */
	public String getNewTitle() {
		int picSize = picList == null ? 0 : picList.size();
		int voiceSize = voiceList == null ? 0 : voiceList.size();
		int todoSize = todolist == null ? 0 : todolist.size();
		String newContent = "";
		String oldNote = note;
		if (TextUtils.isEmpty(note)) {
			if (TextUtils.isEmpty(title.trim())) {
				// Example: 2 pictures and no voice or to-dos gives picNote, but 2 pictures and 1
				// to-do falls through to notitleNote.
				if (picSize > 0 && voiceSize <= 0 && todoSize <= 0) {
					newContent = ApplicationManager.appContext.getString(R.string.picNote);
				} else if (picSize <= 0 && voiceSize > 0 && todoSize <= 0) {
					newContent = ApplicationManager.appContext.getString(R.string.voiceNote);
				} else if (picSize <= 0 && voiceSize <= 0 && todoSize > 0) {
					newContent = ApplicationManager.appContext.getString(R.string.todoNote);
				} else {
					newContent = ApplicationManager.appContext.getString(R.string.notitleNote);
				}
			} else {
				newContent = getContent(title);
			}
		} else {
			newContent = getContent(note);
		}
		note = oldNote;
		return newContent;
	}
}
