/*
 * Posts the caller's params to the password-recovery endpoint with postData, then reads the XML
 * reply with a SAX handler. The result is a GetPswBean holding the status code and result text.
 * Text is gathered in a buffer that is emptied at every end tag.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;

import cn.ralvitor.ecalendar.bean.GetPswBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 获取找回密码结果内容
 * 
 */
public class PasswordFetcher {
	public GetPswBean fetchPassword(Context context, Hashtable<String, String> params) throws Exception {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// the handler matches elements by localName, which only a namespace-aware parser fills
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		PasswordXmlHandler handler = new PasswordXmlHandler();
		HttpManager httpManager = HttpManager.getInstance();
		// The key and common params stay in the caller's table after the call.
		params.put("app_key", "YOUR_APP_KEY");
		HttpManager.addCommonParams(ApplicationManager.appContext, params);
		String response = httpManager.postData("http://promo.almanac.example/api/find_pwd_email", params);
		parser.parse(new ByteArrayInputStream(response.getBytes()), handler);
		return handler.getResult();
	}

	class PasswordXmlHandler extends DefaultHandler {
		public GetPswBean getResult() {
			return bean;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Chunks are appended untrimmed, so resultCode and resultDes keep any surrounding
			// whitespace from the XML.
			textBuffer.append(new String(ch, start, length));
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Only status and result are read; the text of every other element is discarded by the
			// clear below.
			if (localName.equals("status")) {
				bean.resultCode = textBuffer.toString();
			} else if (localName.equals("result")) {
				bean.resultDes = textBuffer.toString();
			}
			textBuffer.delete(0, textBuffer.toString().length());
		}

		/**
		 * The bean is created once per handler, so one handler instance collects one reply.
		 */
		public PasswordXmlHandler() {
			bean = new GetPswBean();
		}

		private GetPswBean bean;
		private StringBuffer textBuffer = new StringBuffer();
	}
}
