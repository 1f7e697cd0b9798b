/*
 * Describes one widget layout: pixel size, background, font, and the text and image elements drawn
 * on it, plus a position that getDistanceTo scores against a point.
 */
package cn.ralvitor.ecalendar.widget.render;

import java.util.ArrayList;

public class WidgetLayout {
    public String position = "";
    public String label = "";
    public int width = 0;
    public int height = 0;
    public String backgroundFile = "";
    public String backgroundColor = "";
    public String fontName = "";
    public String fontFile = "";
    public int pixelRatio = 0;
    public ArrayList<TextElement> texts = new ArrayList<>();
    public ArrayList<ImageElement> images = new ArrayList<>();

    /**
     * position has the form "x*y", and the score is the Manhattan distance with the horizontal gap
     * doubled when the point lies left of the position: position "4*2" and point (2, 3) give 4 + 1
     * = 5. An empty or malformed position scores 1000.
     */
    public int getDistanceTo(int x, int y) {
        try {
            if (position.equals("")) {
                return 1000;
            }
            String[] portion = position.split("\\*");
            int x1 = Integer.valueOf(portion[0]).intValue();
            int y1 = Integer.valueOf(portion[1]).intValue();
            int length_x = x - x1;
            int length_y = y - y1;
            if (length_x < 0) {
                length_x *= 2;
            }
            return Math.abs(length_x) + Math.abs(length_y);
        } catch (Exception e) {
            return 1000;
        }
    }
}
