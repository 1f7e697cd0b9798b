/*
 * A SAX handler that fills one UpdateInfo from the update reply. Text arrives through characters
 * into a buffer, and each endElement assigns it to a field chosen by the element's local name,
 * then empties the buffer. status, vc and f are stored only when their trimmed text is all digits,
 * otherwise they keep their defaults; vn and vd keep raw untrimmed text, while url and md5 are
 * trimmed.
 */
package cn.ralvitor.ecalendar.update;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class UpdateXmlHandler extends DefaultHandler {
	private UpdateInfo updateInfo;
	private StringBuffer textBuffer;

	public UpdateXmlHandler() {
		updateInfo = new UpdateInfo();
		textBuffer = new StringBuffer();
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// The parser may split one element's text across several calls, so chunks are appended
		// instead of replacing.
		textBuffer.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName == null)
			return;

		// The digits-only test keeps Integer.valueOf from throwing, so " 3 " becomes 3 while "v3"
		// leaves the field unchanged.
		if ("status".equals(localName) && textBuffer.toString().trim().matches("[0-9]+")) {
			updateInfo.status = Integer.valueOf(textBuffer.toString().trim());
		}

		if (localName.equals("vc")) {
			if (textBuffer.toString().trim().matches("[0-9]+")) {
				updateInfo.versionCode = Integer.valueOf(textBuffer.toString().trim());
			}
		} else if (localName.equals("vn")) {
			updateInfo.versionName = textBuffer.toString();
		} else if (localName.equals("vd")) {
			updateInfo.versionDesc = textBuffer.toString();
		} else if (localName.equals("url")) {
			updateInfo.url = textBuffer.toString().trim();
		} else if (localName.equals("md5")) {
			updateInfo.md5 = textBuffer.toString().trim();
		} else if (localName.equals("f") && textBuffer.toString().trim().matches("[0-9]+")) {
			updateInfo.forceUpdate = Integer.valueOf(textBuffer.toString().trim());
		}
		// Cleared after every end tag, including unknown ones, so each element sees only the text
		// since the previous end tag.
		textBuffer.delete(0, textBuffer.toString().length());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}
}
