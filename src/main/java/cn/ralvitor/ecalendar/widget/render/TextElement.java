/*
 * Holds one text item of a widget layout as raw strings: content, color, position, size, alignment
 * and shadow settings. The getters turn these into drawing values, using 0 for any number that
 * does not parse and black for any color that does not parse.
 */
package cn.ralvitor.ecalendar.widget.render;

import android.graphics.Color;


public class TextElement {
    public String content = "";
    public String colorHex = "";
    public String x = "";
    public String y = "";
    public String textSize = "";
    public String align = "";
    public String shadowEnabled = "";
    public String shadowRadius = "";
    public String shadowColorHex = "";
    public String shadowDx = "";
    public String shadowDy = "";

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

    public int getTextSize() {
        try {
            return Integer.valueOf(textSize);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * colorHex is stored without its hash, so "FF0000" becomes "#FF0000"; only six or eight hex
     * digits parse, so color names or a value that already starts with '#' fall back to black.
     */
    public int getColor() {
        try {
            return Color.parseColor("#" + colorHex);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public int getShadowRadius() {
        try {
            return Integer.valueOf(shadowRadius);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getShadowDx() {
        try {
            return Integer.valueOf(shadowDx);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getShadowDy() {
        try {
            return Integer.valueOf(shadowDy);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same parsing as getColor, except that the exception is printed before the black
     * fallback.
     */
    public int getShadowColor() {
        try {
            return Color.parseColor("#" + shadowColorHex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.BLACK;
    }
}
