/*
 * Posts the package name, device type and key fields, plus the common parameters from HttpManager,
 * to the update endpoint. It then parses the XML reply with UpdateXmlHandler and keeps the
 * resulting UpdateInfo for getUpdateInfo. checkUpdate blocks on the network call, so UpdateManager
 * runs it on a worker thread.
 */
package cn.ralvitor.ecalendar.update;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.HttpManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class UpdateChecker {
	/**
	 * Starts as an empty UpdateInfo, so getUpdateInfo never returns null even when checkUpdate
	 * fails.
	 */
	private UpdateInfo updateInfo = new UpdateInfo();

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void checkUpdate(Context context, String pkg) {
		InputStream inStream = null;
		Hashtable<String, String> hashtable = new Hashtable<>();
		hashtable.put("epid", "YOUR_EPID");
		hashtable.put("pkg", pkg);
		hashtable.put("dev", "android_phone");
		hashtable.put("app_key", "YOUR_APP_KEY");

		HttpManager.addCommonParams(ApplicationManager.appContext, hashtable);

		HttpManager manager = HttpManager.getInstance();
		UpdateXmlHandler handler = new UpdateXmlHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// the handler matches elements by localName, which only a namespace-aware parser fills
		factory.setNamespaceAware(true);
		try {
			String result = manager.postParams("https://updates.example/api/ckver", hashtable);
			inStream = new ByteArrayInputStream(result.getBytes());

			SAXParser parser = factory.newSAXParser();
			parser.parse(inStream, handler);
			// Replaced only after a complete parse; any exception keeps the earlier value, whose
			// versionCode stays 0 when nothing was ever parsed.
			updateInfo = handler.getUpdateInfo();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {

				}
			}
		}
	}
}
