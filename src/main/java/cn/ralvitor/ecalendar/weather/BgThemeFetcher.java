/*
 * Posts the caller's params to the theme endpoint and parses the XML reply with a SAX handler into
 * a BgTotalBean. The handler gathers text between tags in one buffer and writes it at each end tag
 * to either the current BgDetailBean or the totals. It empties the buffer after every end tag. A
 * detail is created at each theme start tag and appended at its end tag.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.BgDetailBean;
import cn.ralvitor.ecalendar.bean.BgTotalBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 获取背景主题
 *
 */
public class BgThemeFetcher {
	class BgThemeXmlHandler extends DefaultHandler {
		public BgTotalBean getResult() {
			return total;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each chunk is trimmed before appending, so whitespace at chunk boundaries is lost. A
			// buffer reading exactly "null" or "NULL" is emptied, which turns such values into
			// empty strings.
			String text = new String(ch, start, length).trim();
			textBuffer.append(text);
			if (textBuffer.toString().equals("null") || textBuffer.toString().equals("NULL")) {
				textBuffer.delete(0, textBuffer.toString().length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if ("themid".equals(localName))
			{
				detail.bgid = textBuffer.toString().trim();
			}
			else if ("icon".equals(localName))
			{
				detail.iconUrl = textBuffer.toString().trim();
			}
			else if ("title".equals(localName))
			{
				detail.title = textBuffer.toString().trim();
			}
			else if ("background".equals(localName))
			{
				detail.backgroundUrl = textBuffer.toString().trim();
			}
			else if ("download".equals(localName))
			{
				detail.downloadNum = textBuffer.toString().trim();
			}else if ("size".equals(localName))
			{
				detail.size = textBuffer.toString().trim();
			}
			else if ("theme".equals(localName))
			{
				// Appends the detail opened by the matching startElement; its fields were set by
				// the child end tags before this one.
				total.list.add(detail);
			}
			else if ("status".equals(localName))
			{
				// These three use parseInt, so an empty or non-numeric status, page or total
				// throws NumberFormatException out of fetchBgThemes.
				total.status = Integer.parseInt(textBuffer.toString().trim());
			}
			else if ("page".equals(localName))
			{
				total.current = Integer.parseInt(textBuffer.toString().trim());
			}
			else if ("total".equals(localName))
			{
				total.total = Integer.parseInt(textBuffer.toString().trim());
			}
			// Clearing after every end tag keeps one element's text from running into the next
			// field.
			textBuffer.delete(0, textBuffer.toString().length());
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
				if (localName.equals("theme")) {
					detail = new BgDetailBean();
				}
		}

		private BgTotalBean total = new BgTotalBean();
		private StringBuffer textBuffer = new StringBuffer();
		private BgDetailBean detail;
	}

	public BgTotalBean fetchBgThemes(Context context,
			Hashtable<String, String> params) throws IOException, Exception {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// the handler matches elements by localName, which only a namespace-aware parser fills
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		BgThemeXmlHandler handler = new BgThemeXmlHandler();
		HttpManager httpManager = HttpManager.getInstance();
		// The caller's table is changed in place, so the key and common params remain in it after
		// the call.
		params.put("app_key", "YOUR_APP_KEY");
		HttpManager.addCommonParams(ApplicationManager.appContext, params);
		String response = httpManager.postParams("http://promo.almanac.example/api/client", params);
		parser.parse(new ByteArrayInputStream(response.getBytes()), handler);
		return handler.getResult();

	}
}
