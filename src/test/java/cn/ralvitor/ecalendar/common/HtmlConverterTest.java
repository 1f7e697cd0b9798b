/*
 * Tests the conversion between saved note HTML and the editor's styled text.
 * HtmlConverter.fromHtml builds a Spanned in which bold, italic and underline become style spans,
 * and each image or video becomes one object-replacement character carrying a NoteImageLoader or
 * ViewDrawableSpan. toHtml on an instance writes the HTML back; the media-id table given to its
 * constructor restores each video's media_id attribute.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/** The rich note editor's text to and from the note HTML that is saved and synced. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlConverterTest {

	@Test
	public void noteHtmlRoundTripsThroughTheEditorText() {
		String html = "早上<b>开会</b> &amp; <i>写</i><u>报告</u><br/>照片：<img src=\"file:///sdcard/a.jpg\"/>"
				+ "<video controls=\"controls\"><source src=\"file:///sdcard/r.mp3\" media_id=\"m7\"/></video>";
		Spanned text = HtmlConverter.fromHtml(html, null, null, RuntimeEnvironment.getApplication());
		// Offsets: 开会 is 2–4, 报告 is 8–10, the image is the character at 14 and the video the one
		// at 15.
		assertEquals("早上开会 & 写报告\n照片：\uFFFC\uFFFC", text.toString());
		StyleSpan[] bold = text.getSpans(2, 4, StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(1, text.getSpans(8, 10, UnderlineSpan.class).length);
		assertEquals("file:///sdcard/a.jpg", text.getSpans(14, 15, NoteImageLoader.class)[0].getSource());
		assertEquals("file:///sdcard/r.mp3", text.getSpans(15, 16, ViewDrawableSpan.class)[0].getPath());

		// The media_id is looked up by path in this table, so the regenerated HTML matches the
		// input exactly.
		Hashtable<String, String> mediaIds = new Hashtable<String, String>();
		mediaIds.put("file:///sdcard/r.mp3", "m7");
		assertEquals(html, new HtmlConverter(mediaIds).toHtml(text));
	}

	@Test
	public void entitiesAndOtherTagsKeepTheirText() {
		Spanned text = HtmlConverter.fromHtml("<div jallalor-format='limited'><p>a&lt;b&#20320;</p><span>c</span></div>",
				null, null, RuntimeEnvironment.getApplication());
		// Entities are decoded, &#20320; giving 你, and the ends of p and div become newlines; the
		// span tags add no text.
		assertEquals("a<b你\nc\n", text.toString());
		// Going back, < is escaped again, 你 is written as itself, newlines become <br/>, and the
		// div, p and span tags are not restored.
		assertEquals("a&lt;b你<br/>c<br/>", new HtmlConverter(null).toHtml(text));
	}
}
