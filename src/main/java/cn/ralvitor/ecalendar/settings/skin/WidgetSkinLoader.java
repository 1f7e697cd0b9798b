/*
 * Parses widgetSettings.xml from a skin directory with a SAX parser and returns the layout that
 * best fits the stored screen size, or null when anything fails.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cn.ralvitor.ecalendar.widget.render.WidgetLayout;

/**
 * Loads the widget layout that best fits the screen from a skin directory.
 */
public class WidgetSkinLoader {

    private String directory = "";
    private int width;
    private int height;
    private Context context;

    public WidgetSkinLoader(Context context, String path, int screenWidth, int screenHeight) {
        this.context = context;
        this.directory = path;
        this.width = screenWidth;
        this.height = screenHeight;
    }

    public WidgetLayout load() {
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // the parser matches elements by localName, which only a namespace-aware parser fills
        saxFactory.setNamespaceAware(true);
        try {
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // parser does not support these features; continue with defaults
        }
        try {
            SAXParser sp = saxFactory.newSAXParser();
            WidgetSettingsParser widgetSettings = new WidgetSettingsParser(width, height);
            // The file name is appended to directory as is, so the path must already end with a
            // separator.
            File f = new File(directory + "widgetSettings.xml");
            InputStream in = new FileInputStream(f);
            try {
                sp.parse(in, widgetSettings);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // findBest throws when the file held no widget_setting blocks, which lands in the
            // catch below.
            return widgetSettings.findBest();
        } catch (Exception e) {
            // Any failure, such as a missing file, malformed XML or an empty layout list, is
            // printed and ends in null, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }
}
