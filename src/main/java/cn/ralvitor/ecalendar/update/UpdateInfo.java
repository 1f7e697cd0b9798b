package cn.ralvitor.ecalendar.update;

/**
 * The update server's answer, filled by UpdateXmlHandler from the XML elements status, vc, vn, vd,
 * url, md5 and f. versionCode 0 means no answer came back.
 */
public class UpdateInfo {
	public int status;
	public int versionCode;
	public String versionName = "";
	public String versionDesc = "";
	public String url = "";
	public String md5 = "";
	public int forceUpdate;
}
