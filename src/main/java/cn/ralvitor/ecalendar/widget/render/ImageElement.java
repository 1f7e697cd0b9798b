/*
 * Holds one image slot of a widget layout as raw strings; the getters turn position and size into
 * ints, falling back to 0 when a value is empty or not a plain integer.
 */
package cn.ralvitor.ecalendar.widget.render;

public class ImageElement {
    public String type = "";
    public String x = "";
    public String y = "";
    public String width = "";
    public String height = "";
    public String fileName = "";

    /**
     * Text such as "12.5" or " 12" fails to parse, so the image lands at 0 on that axis.
     */
    public int getX() {
        try {
            return Integer.valueOf(x);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getY() {
        try {
            return Integer.valueOf(y);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getWidth() {
        try {
            return Integer.valueOf(width);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getHeight() {
        try {
            return Integer.valueOf(height);
        } catch (Exception e) {
            return 0;
        }
    }
}
