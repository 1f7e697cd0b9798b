/*
 * Tests the JSON helpers on DateUtils: a bean with a string, an int and a list of strings is
 * written and read back with a Gson TypeToken, and a JSON object is read into a map. Null, empty
 * or truncated input gives null rather than an exception.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DateUtilsTest {

	/**
	 * A plain bean; the List field checks that generic element types survive the round trip.
	 */
	static class Todo {
		String title;
		int done;
		List<String> tags;
	}

	@Test
	public void beansRoundTripThroughJson() {
		Todo todo = new Todo();
		todo.title = "买菜";
		todo.done = 1;
		todo.tags = Arrays.asList("home", "今天");
		String json = DateUtils.toJson(todo);
		// The anonymous TypeToken subclass captures the full generic type for Gson.
		Todo back = DateUtils.fromJson(json, new TypeToken<Todo>() {
		}.getType());
		assertEquals("买菜", back.title);
		assertEquals(1, back.done);
		assertEquals(todo.tags, back.tags);
		// A map target with Object values returns the string value as stored.
		Map<String, Object> map = DateUtils.fromJson("{\"city\":\"北京\"}", new TypeToken<Map<String, Object>>() {
		}.getType());
		assertEquals("北京", map.get("city"));
	}

	@Test
	public void emptyOrBrokenDataColumnGivesNull() {
		assertNull(DateUtils.fromJson(null, Todo.class));
		assertNull(DateUtils.fromJson("", Todo.class));
		// Truncated JSON also gives null.
		assertNull(DateUtils.fromJson("{\"title\":", Todo.class));
	}
}
