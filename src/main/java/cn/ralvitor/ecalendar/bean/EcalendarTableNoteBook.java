package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.weather.cool.R;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note entry. Its media sit in four lists, split by type (1 image, 2 voice) and by action "D" for
 * deletions. picList starts null and is only created when parsing finds media.
 */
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
	public ArrayList<NoteBookMediaBean> picList = null;
	public ArrayList<NoteBookMediaBean> deletePicList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookMediaBean> voiceList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookMediaBean> deleteVoiceList = new ArrayList<NoteBookMediaBean>();
	public ArrayList<NoteBookTodoBean> todolist = new ArrayList<NoteBookTodoBean>();

	/**
	 * Gives the same lineType and sub_catid as the constructor called with false.
	 */
	public EcalendarTableNoteBook() {
		lineType = 8;
		sub_catid = 8002;
	}

	public EcalendarTableNoteBook(boolean isSuperViser) {
		if (isSuperViser) {
			lineType = 1;
			sub_catid = 0;
		} else {
			lineType = 8;
			sub_catid = 8002;
		}
	}

	/**
	 * All four lists go into one "medias" array in this order: pictures, deleted pictures, voices,
	 * deleted voices. jsonStringToBean splits them again by type and action. On a JSON error, the
	 * keys put so far are still returned.
	 */
	public String beanToJsonString() {
		JSONObject json1 = new JSONObject();
		try {
			json1.put("city", city);
			json1.put("weather", weather);
			json1.put("temph", temph);
			json1.put("templ", templ);
			JSONObject j = null;
			JSONArray jsonArray = new JSONArray();
			if (picList != null) {
				for (NoteBookMediaBean mBean : picList) {
					j = new JSONObject();
					j.put("path", mBean.path);
					j.put("name", mBean.name);
					j.put("size", mBean.size);
					j.put("media_id", mBean.mideaId);
					j.put("type", mBean.type);
					j.put("action", mBean.action);
					jsonArray.put(j);
				}
			}
			if (deletePicList != null) {
				for (NoteBookMediaBean mBean : deletePicList) {
					j = new JSONObject();
					j.put("path", mBean.path);
					j.put("name", mBean.name);
					j.put("size", mBean.size);
					j.put("media_id", mBean.mideaId);
					j.put("type", mBean.type);
					j.put("action", mBean.action);
					jsonArray.put(j);
				}
			}
			if (voiceList != null) {
				for (NoteBookMediaBean mBean : voiceList) {
					j = new JSONObject();
					j.put("path", mBean.path);
					j.put("name", mBean.name);
					j.put("size", mBean.size);
					j.put("media_id", mBean.mideaId);
					j.put("type", mBean.type);
					j.put("action", mBean.action);
					jsonArray.put(j);
				}
			}
			if (deleteVoiceList != null) {
				for (NoteBookMediaBean mBean : deleteVoiceList) {
					j = new JSONObject();
					j.put("path", mBean.path);
					j.put("name", mBean.name);
					j.put("size", mBean.size);
					j.put("media_id", mBean.mideaId);
					j.put("type", mBean.type);
					j.put("action", mBean.action);
					jsonArray.put(j);
				}
			}
			json1.put("medias", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json1.toString();
	}

	/**
	 * getInt and getString throw on a missing key, so a partial object sets only the fields before
	 * the first missing key. The keys match those written by getNoteBookInfoString.
	 */
	public void setNoteBookInfoToBean(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(s);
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

	public void jsonStringToBean(String s) {
		if (s == null || s.equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(s);
			city = json.has("city") ? json.getString("city") : "";
			weather = json.has("weather") ? json.getString("weather") : "";
			temph = json.has("temph") ? json.getString("temph") : "";
			templ = json.has("templ") ? json.getString("templ") : "";
			JSONArray jsonArray = null;
			if (json.has("medias")) {
				jsonArray = json.getJSONArray("medias");
			}
			// A non-empty top-level "image" value becomes an extra type-1 entry, so it ends up in
			// picList.
			if (json.has("image") && !"".equals(json.getString("image"))) {
				if (jsonArray == null) {
					jsonArray = new JSONArray();
				}
				JSONObject j = new JSONObject();
				j.put("path", json.getString("image"));
				j.put("text", "");
				j.put("size", "");
				j.put("media_id", "");
				j.put("type", "1");
				j.put("action", "");
				jsonArray.put(j);
			}
			// Only picList is cleared before refilling. voiceList and both delete lists are
			// appended to.
			if (null != jsonArray && jsonArray.length() > 0) {
				if (null == picList) {
					picList = new ArrayList<NoteBookMediaBean>();
				} else {
					picList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each entry has its own try, so one malformed entry is skipped without losing
					// the rest.
					try {
						NoteBookMediaBean mBean = new NoteBookMediaBean();
						JSONObject j = jsonArray.getJSONObject(i);
						if (j.has("action")) {
							mBean.action = j.getString("action");
						}
						if (j.has("path")) {
							mBean.path = j.getString("path");
						}
						if (j.has("name")) {
							mBean.name = j.getString("name");
						}
						if (j.has("size")) {
							mBean.size = j.getString("size");
						}
						if (j.has("media_id")) {
							mBean.mideaId = j.getString("media_id");
						}
						// Entries without "type", or with a type other than 1 or 2, are dropped.
						if (j.has("type")) {
							mBean.type = j.getInt("type");
							// 1: image, 2: voice
							if (mBean.type == 1) {
								if ("D".equals(mBean.action)) {
									deletePicList.add(mBean);
								} else {
									picList.add(mBean);
								}
							} else if (mBean.type == 2) {
								if ("D".equals(mBean.action)) {
									deleteVoiceList.add(mBean);
								} else {
									voiceList.add(mBean);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (null != picList) {
					picList.clear();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores and returns the title cut to at most 50 characters. Null or empty input becomes "".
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
	 * This also overwrites note. Text over 30 characters becomes its first 30 plus "...", so a
	 * 40-character note gives 33 characters.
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
		int videoSize = voiceList == null ? 0 : voiceList.size();
		int todoSize = todolist == null ? 0 : todolist.size();
		String newContent = "";
		String oldNote = note;
		if (TextUtils.isEmpty(note)) {
			if (TextUtils.isEmpty(title.trim())) {
				if (picSize > 0 && videoSize <= 0 && todoSize <= 0) {
					newContent = ApplicationManager.appContext.getString(R.string.picNote);
				} else if (picSize <= 0 && videoSize > 0 && todoSize <= 0) {
					newContent = ApplicationManager.appContext.getString(R.string.voiceNote);
				} else if (picSize <= 0 && videoSize <= 0 && todoSize > 0) {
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
