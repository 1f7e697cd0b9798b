package cn.ralvitor.ecalendar.common;

import android.os.Build;

/**
 * Turns simplified Chinese text into traditional characters (for the zh-TW locale), with the
 * platform's ICU "Hans-Hant" transliterator. Before API 29, where that is not public, text is
 * returned unchanged.
 */
public class TextConverter {
	private Object transliterator;

	public synchronized String convert(String origin) {
		if (origin == null || origin.length() == 0 || Build.VERSION.SDK_INT < 29) {
			return origin;
		}
		if (transliterator == null) {
			transliterator = android.icu.text.Transliterator.getInstance("Hans-Hant");
		}
		return ((android.icu.text.Transliterator) transliterator).transliterate(origin);
	}
}
