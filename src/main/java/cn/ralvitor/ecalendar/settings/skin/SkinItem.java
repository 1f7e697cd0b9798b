package cn.ralvitor.ecalendar.settings.skin;

/**
 * A widget skin: from the skin list server (theme_id, re_id, name, vercode_name, vercode, url,
 * downloadnum, icon) or from a skin folder on the device.
 */
public class SkinItem {

    public enum SkinStatus {
        NOT_DOWNLOAD, DOWNLOADING, DOWNLOADED, UPDATE
    }

    public String themeId = "";
    public String reId = "";
    public String name = "";
    public String title = "";
    public String versionName = "";
    public int versionCode = 0;
    public String url = "";
    public long downloadNum = 0L;
    public int userCount = 0;
    public String iconUrl = "";
    /** The skin's folder (ends with a separator), where its widgetSettings.xml is. */
    public String path = "";
    public String directory = "";
    public String logoPath = "";
    public String fontFile = "";
    public int pixelRatio = 0;
    /** The default skin, which has no folder and cannot be deleted. */
    public boolean isBuiltin = false;
    public SkinStatus status = SkinStatus.NOT_DOWNLOAD;
}
