package cn.ralvitor.ecalendar.common;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson wrapper used by the beans to read and write their JSON data column. (The date helpers are
 * in common.util.DateUtils.)
 */
public class DateUtils {
	private static final Gson GSON = new Gson();

	/** The bean as JSON text; null gives "null". */
	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	/**
	 * Parses json into the given type, for example new TypeToken&lt;DataTodoBean&gt;(){}.getType().
	 * Returns null for null or empty text and for text that does not parse.
	 */
	public static <T> T fromJson(String json, Type type) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return GSON.fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
