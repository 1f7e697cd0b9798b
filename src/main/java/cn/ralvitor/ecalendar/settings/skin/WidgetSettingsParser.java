/*
 * Reads a skin's widget settings XML with SAX and builds one WidgetLayout per widget_setting
 * block, filling in its text and picture elements as they stream in. startElement creates the
 * current layout, appends elements to it and uses picture sizes to estimate the layout's width and
 * height against the screen width. endElement stamps the information values onto that layout and
 * stores it in document order. After parsing, findBest compares each stored layout's distance to
 * the screen size.
 */
package cn.ralvitor.ecalendar.settings.skin;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import cn.ralvitor.ecalendar.widget.render.ImageElement;
import cn.ralvitor.ecalendar.widget.render.TextElement;
import cn.ralvitor.ecalendar.widget.render.WidgetLayout;

/**
 * SAX handler for a skin's widgetSettings.xml. Collects every widget_setting
 * block and picks the one whose size best fits the given screen.
 */
class WidgetSettingsParser extends DefaultHandler {

    /**
     * Completed layouts, in the order their blocks close; findBest scans this list.
     */
    private ArrayList<WidgetLayout> settings = new ArrayList<WidgetLayout>();
    /**
     * Layout whose widget_setting block is open. Text and picture elements are appended to it, so
     * they must sit inside such a block, or startElement dereferences null.
     */
    private WidgetLayout current = null;
    public String name = "";
    public String author = "";
    public String description = "";
    public String version = "";
    public String versionCode = "";
    /**
     * Screen size from the caller. The width steers the size estimate during parsing, and both
     * values go to getDistanceTo in findBest.
     */
    private int screenWidth;
    private int screenHeight;

    public WidgetSettingsParser(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Returns the first layout with distance 0 to the screen size, otherwise
     * the one with the smallest distance.
     */
    public WidgetLayout findBest() {
        int index = 0, minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < settings.size(); ++i) {
            int distance = settings.get(i).getDistanceTo(screenWidth, screenHeight);
            // An exact fit ends the scan at once, so a later exact fit is never considered.
            if (distance == 0) {
                return settings.get(i);
            }
            // The comparison is strict, so ties keep the earliest layout.
            if (distance < minDistance) {
                index = i;
                minDistance = distance;
            }
        }
        // With no widget_setting blocks the list is empty and get(0) throws
        // IndexOutOfBoundsException, which load catches and turns into null.
        return settings.get(index);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The information values are stamped onto each layout as it closes, so the information
        // element must come before the blocks that should carry it. Missing attributes arrive as
        // null, not "". WidgetLayout keeps the name in backgroundFile, the author in
        // backgroundColor, the description in fontName, the version in fontFile and the version
        // code in pixelRatio; the skin screens read them there.
        if (localName.equals("widget_setting")) {
            current.backgroundFile = this.name;
            current.backgroundColor = this.author;
            current.fontName = this.description;
            current.fontFile = this.version;
            try {
                // parseInt throws for a null, empty or non-numeric version code, and any such
                // failure stores Integer.MAX_VALUE instead.
                current.pixelRatio = Integer.parseInt(this.versionCode);
            } catch (Exception e) {
                current.pixelRatio = Integer.MAX_VALUE;
            }
            // The same object stays in current until the next widget_setting start replaces it.
            settings.add(current);
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("information")) {
            this.name = attributes.getValue("name");
            this.author = attributes.getValue("author");
            this.description = attributes.getValue("description");
            this.version = attributes.getValue("version");
            this.versionCode = attributes.getValue("versionCode");
        } else if (localName.equals("widget_setting")) {
            current = new WidgetLayout();
            current.position = attributes.getValue("resolution");
            current.label = attributes.getValue("widget_type");
        } else if (localName.equals("text")) {
            TextElement text = new TextElement();
            text.content = attributes.getValue("key");
            text.x = attributes.getValue("x");
            text.y = attributes.getValue("y");
            text.textSize = attributes.getValue("size");
            text.colorHex = attributes.getValue("color");
            text.align = attributes.getValue("align");
            text.shadowEnabled = attributes.getValue("shadow");
            text.shadowRadius = attributes.getValue("shadowSize");
            text.shadowColorHex = attributes.getValue("shadowColor");
            text.shadowDx = attributes.getValue("shadowOffsetX");
            text.shadowDy = attributes.getValue("shadowOffsetY");
            current.texts.add(text);
        } else if (localName.equals("picture")) {
            ImageElement image = new ImageElement();
            image.type = attributes.getValue("key");
            image.x = attributes.getValue("x");
            image.y = attributes.getValue("y");
            image.width = attributes.getValue("width");
            image.height = attributes.getValue("height");
            image.fileName = attributes.getValue("path");
            // the background always goes first so it is drawn underneath
            if (image.type.equals("eBg")) {
                current.images.add(0, image);
            } else {
                current.images.add(image);
            }
            if (image.type.equals("eBg")) {
                // The background width assumes the image is centred with x as a margin on both
                // sides: width 300 at x -10 gives 320. The height is the image height plus y.
                // Because the test uses <=, a later background that is just as close to the screen
                // width replaces an earlier one.
                int width = image.getWidth() + Math.abs(image.getX() * 2);
                if (Math.abs(screenWidth - width) <= Math.abs(screenWidth - current.width)) {
                    current.width = width;
                    current.height = image.getHeight() + image.getY();
                }
            } else if (!image.type.equals("eNow_weather")) {
                // Other pictures only size the layout when no size has been set yet. Here x is
                // doubled without abs, so a negative x shrinks the width.
                if (current.width == 0 || current.height == 0) {
                    current.width = image.getWidth() + image.getX() * 2;
                    current.height = image.getHeight() + image.getY();
                }
            } else {
                // Weather pictures use the same estimate as backgrounds but must be strictly
                // closer to the screen width to win, so ties keep the existing size.
                int width = image.getWidth() + Math.abs(image.getX() * 2);
                if (Math.abs(screenWidth - width) < Math.abs(screenWidth - current.width)) {
                    current.width = width;
                    current.height = image.getHeight() + image.getY();
                }
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }
}
