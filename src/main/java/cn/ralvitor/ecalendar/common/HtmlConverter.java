/*
 * Converts between the note HTML and editable Spanned text in both directions. fromHtml scans the
 * HTML with one regular expression, token by token: it appends decoded text, opens and closes
 * style ranges on a stack, and inserts an object character for each picture or voice record.
 * toHtml walks the text in runs bounded by span changes, escapes characters and wraps each run in
 * the style tags that cover it. The mediaIds table given to the constructor is read only by
 * toHtml, which writes media_id for each voice record; fromHtml reads only src from source tags.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.weather.cool.R;

/**
 * Converts the rich note editor's text to and from the note's HTML.
 * <p>
 * The HTML holds text (with &amp;, &lt;, &gt;, &quot; and numeric entities), line breaks
 * (&lt;br/&gt;; p and div end a line), bold (b, strong), italic (i, em), underline (u), pictures
 * (&lt;img src="…"/&gt;) and voice records (&lt;video controls="controls"&gt;&lt;source src="…"
 * media_id="…"/&gt;&lt;/video&gt;). Other tags are dropped and their text kept.
 * <p>
 * In the editor a picture is an object character carrying an ImageSpan (its drawable from the
 * image getter) and a NoteImageLoader (its source, used when pictures are removed or reloaded);
 * a voice record is an object character carrying a ViewDrawableSpan whose path is the source.
 */
public class HtmlConverter {
	private static final char OBJECT = '\uFFFC';
	/**
	 * Each match is one token. Group 1 is a closing slash, group 2 the tag name, group 3 the raw
	 * attribute text, group 4 a self-closing slash and group 5 a run of text with no '<'. A '<'
	 * that starts no tag matches the final alternative, with all groups null.
	 */
	private static final Pattern TOKEN = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*?)(/?)>|([^<]+)|<", Pattern.DOTALL);
	/**
	 * An attribute value may be double-quoted, single-quoted or unquoted, so it lands in group 2,
	 * 3 or 4. Names take letters, '_', ':' and '-' only.
	 */
	private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	private final Hashtable<String, String> mediaIds;

	/** mediaIds maps a voice record's source to its server media id, written with it. */
	public HtmlConverter(Hashtable<String, String> mediaIds) {
		// With a null table, every lookup in objectHtml finds nothing and writes media_id="".
		this.mediaIds = mediaIds == null ? new Hashtable<String, String>() : mediaIds;
	}

	/**
	 * Parses the HTML. imageGetter supplies the pictures' drawables (null leaves pictures as
	 * NoteImageLoader marks only); tagHandler, when given, is told of tags not handled here.
	 */
	public static Spanned fromHtml(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler, Context context) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		if (html == null) {
			return out;
		}
		// Each entry is {tag name, start offset in out} for a style tag that is still open.
		// Entries never closed are dropped without a span.
		List<Object[]> open = new ArrayList<Object[]>();
		// Holds the src of the last source tag. A later source tag replaces it, and it is emitted
		// when a closing video tag arrives.
		String videoSource = null;
		Matcher m = TOKEN.matcher(html);
		while (m.find()) {
			if (m.group(5) != null) {
				// Tabs and line breaks in the HTML are removed before entities are decoded. Only
				// br (or &#10;) gives a line break, e.g. "a\n<br/>b" becomes "a\nb".
				out.append(decodeEntities(m.group(5).replaceAll("[\\r\\n\\t]+", "")));
				continue;
			}
			if (m.group(2) == null) {
				// A bare '<' is kept as literal text.
				out.append('<');
				continue;
			}
			boolean closing = m.group(1).length() > 0;
			boolean selfClosing = m.group(4).length() > 0;
			String tag = m.group(2).toLowerCase(Locale.US);
			String attrs = m.group(3);
			if (tag.equals("br")) {
				out.append('\n');
			} else if (tag.equals("p") || tag.equals("div")) {
				// Only closing p/div tags act, and never after an existing line break. So
				// "<p>a</p><p>b</p>" gives "a\nb\n", not a blank line.
				if (closing && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
					out.append('\n');
				}
			} else if (tag.equals("b") || tag.equals("strong") || tag.equals("i") || tag.equals("em") || tag.equals("u")) {
				if (!closing) {
					open.add(new Object[] { tag, out.length() });
				} else {
					closeStyle(out, open, tag);
				}
			} else if (tag.equals("img")) {
				String src = attribute(attrs, "src");
				if (src != null) {
					appendPicture(out, src, imageGetter);
				}
			} else if (tag.equals("video")) {
				if (closing && videoSource != null) {
					appendRecord(out, videoSource, context);
					videoSource = null;
				}
			} else if (tag.equals("source")) {
				videoSource = attribute(attrs, "src");
			} else if (tagHandler != null && !selfClosing) {
				// Self-closing tags are not passed on. The handler receives a null XMLReader.
				tagHandler.handleTag(!closing, tag, out, null);
			}
		}
		// Covers a source whose video is never closed.
		if (videoSource != null) {
			appendRecord(out, videoSource, context);
		}
		// Built closed at their ends so later text does not join them; in the editor, text typed
		// right after a styled run takes its style.
		for (Object span : out.getSpans(0, out.length(), Object.class)) {
			if (span instanceof StyleSpan || span instanceof UnderlineSpan) {
				out.setSpan(span, out.getSpanStart(span), out.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		return out;
	}

	/** The text as note HTML (without the outer div the editor adds). */
	public String toHtml(Spanned text) {
		StringBuilder sb = new StringBuilder();
		int len = text.length();
		int i = 0;
		while (i < len) {
			// Inside [i, next) no span starts or ends, so the run has one uniform style.
			int next = text.nextSpanTransition(i, len, Object.class);
			StyleSpan[] styles = text.getSpans(i, next, StyleSpan.class);
			UnderlineSpan[] underlines = text.getSpans(i, next, UnderlineSpan.class);
			boolean bold = false;
			boolean italic = false;
			for (StyleSpan s : styles) {
				// getSpans also returns spans that only touch the run at an edge. Only spans
				// covering the whole run count.
				if (covers(text, s, i, next)) {
					bold |= (s.getStyle() & Typeface.BOLD) != 0;
					italic |= (s.getStyle() & Typeface.ITALIC) != 0;
				}
			}
			boolean underline = false;
			for (UnderlineSpan u : underlines) {
				underline |= covers(text, u, i, next);
			}
			StringBuilder run = new StringBuilder();
			for (int k = i; k < next; k++) {
				char c = text.charAt(k);
				if (c == OBJECT) {
					run.append(objectHtml(text, k));
				} else if (c == '\n') {
					run.append("<br/>");
				} else {
					appendEscaped(run, c);
				}
			}
			if (run.length() > 0) {
				// The nesting is always b outside i outside u. Bold plus underline on "a<b" gives
				// "<b><u>a&lt;b</u></b>". Neighbouring runs with the same style are wrapped
				// separately.
				if (underline) {
					run.insert(0, "<u>").append("</u>");
				}
				if (italic) {
					run.insert(0, "<i>").append("</i>");
				}
				if (bold) {
					run.insert(0, "<b>").append("</b>");
				}
				sb.append(run);
			}
			i = next;
		}
		return sb.toString();
	}

	private String objectHtml(Spanned text, int at) {
		// A NoteImageLoader takes precedence over an ImageSpan, and both over a voice record.
		NoteImageLoader[] loaders = text.getSpans(at, at + 1, NoteImageLoader.class);
		if (loaders.length > 0) {
			return "<img src=\"" + escapeAttribute(loaders[0].getSource()) + "\"/>";
		}
		ImageSpan[] images = text.getSpans(at, at + 1, ImageSpan.class);
		if (images.length > 0 && images[0].getSource() != null) {
			return "<img src=\"" + escapeAttribute(images[0].getSource()) + "\"/>";
		}
		ViewDrawableSpan[] records = text.getSpans(at, at + 1, ViewDrawableSpan.class);
		if (records.length > 0) {
			String src = records[0].getPath();
			String mediaId = mediaIds.get(src);
			return "<video controls=\"controls\"><source src=\"" + escapeAttribute(src) + "\" media_id=\""
					+ escapeAttribute(mediaId == null ? "" : mediaId) + "\"/></video>";
		}
		// An object character with none of these spans produces no HTML.
		return "";
	}

	private static void appendPicture(SpannableStringBuilder out, String src, Html.ImageGetter imageGetter) {
		int start = out.length();
		out.append(OBJECT);
		if (imageGetter != null) {
			Drawable d = imageGetter.getDrawable(src);
			if (d != null) {
				out.setSpan(new ImageSpan(d, src), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// Added even without a drawable, so toHtml can still write the picture's source.
		out.setSpan(new NoteImageLoader(src), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static void appendRecord(SpannableStringBuilder out, String src, Context context) {
		int start = out.length();
		out.append(OBJECT);
		// With no context, the object character carries no span, and toHtml writes nothing for it.
		if (context != null) {
			TextView chip = new TextView(context);
			chip.setText(R.string.note_voice_record);
			chip.setGravity(Gravity.CENTER_VERTICAL);
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_s_voice, 0, 0, 0);
			chip.setCompoundDrawablePadding(8);
			out.setSpan(new ViewDrawableSpan(context, chip, src), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void closeStyle(SpannableStringBuilder out, List<Object[]> open, String tag) {
		// Searches from the top of the stack, so the innermost open tag of the same kind is
		// closed. A b tag can be closed by strong, and i by em.
		for (int k = open.size() - 1; k >= 0; k--) {
			String t = (String) open.get(k)[0];
			if (sameStyle(t, tag)) {
				int start = (Integer) open.remove(k)[1];
				// An empty range, as in "<b></b>", makes no span.
				if (start < out.length()) {
					Object span;
					if (tag.equals("u")) {
						span = new UnderlineSpan();
					} else if (tag.equals("b") || tag.equals("strong")) {
						span = new StyleSpan(Typeface.BOLD);
					} else {
						span = new StyleSpan(Typeface.ITALIC);
					}
					out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return;
			}
		}
	}

	private static boolean sameStyle(String a, String b) {
		return a.equals(b) || (isBold(a) && isBold(b)) || (isItalic(a) && isItalic(b));
	}

	private static boolean isBold(String t) {
		return t.equals("b") || t.equals("strong");
	}

	private static boolean isItalic(String t) {
		return t.equals("i") || t.equals("em");
	}

	private static boolean covers(Spanned text, Object span, int start, int end) {
		return text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end;
	}

	private static String attribute(String attrs, String name) {
		Matcher m = ATTR.matcher(attrs);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(name)) {
				// The first attribute whose name matches, ignoring case, wins. Its value is
				// entity-decoded.
				String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				return decodeEntities(v);
			}
		}
		return null;
	}

	static String decodeEntities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			// Only an '&' followed by a ';' at most ten characters later is taken as an entity, so
			// a stray '&' in long text stays literal.
			if (semi > i && semi - i <= 10) {
				String name = s.substring(i + 1, semi);
				String value = null;
				if (name.equals("amp")) {
					value = "&";
				} else if (name.equals("lt")) {
					value = "<";
				} else if (name.equals("gt")) {
					value = ">";
				} else if (name.equals("quot")) {
					value = "\"";
				} else if (name.equals("apos")) {
					value = "'";
				} else if (name.equals("nbsp")) {
					value = " ";
				} else if (name.startsWith("#")) {
					try {
						// "&#65;" and "&#x41;" both give "A". Names are case-sensitive apart from
						// the x/X prefix.
						int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16)
								: Integer.parseInt(name.substring(1));
						value = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
						// This catches NumberFormatException (bad or overlong digits) and invalid
						// code points; the entity then stays as literal text.
						value = null;
					}
				}
				if (value != null) {
					sb.append(value);
					i = semi + 1;
					continue;
				}
			}
			// An unknown entity keeps its '&', and the scan resumes at the next character.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * An apostrophe is not escaped. That is fine in text and in the double-quoted attributes
	 * written here.
	 */
	private static void appendEscaped(StringBuilder sb, char c) {
		switch (c) {
		case '&':
			sb.append("&amp;");
			break;
		case '<':
			sb.append("&lt;");
			break;
		case '>':
			sb.append("&gt;");
			break;
		case '"':
			sb.append("&quot;");
			break;
		default:
			sb.append(c);
		}
	}

	private static String escapeAttribute(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			appendEscaped(sb, s.charAt(i));
		}
		return sb.toString();
	}
}
