/*
 * Forwards every conversion to one TextConverter shared by all callers.
 */
package cn.ralvitor.ecalendar.common;

public class TextHelper {
	private static TextConverter converter = new TextConverter();
	public static String convert(String origin){
		return converter.convert(origin);
	}
}
