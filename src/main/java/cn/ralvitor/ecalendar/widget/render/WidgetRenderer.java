/*
 * Renders a widget bitmap from a WidgetLayout and a WeatherCache, and pre-renders digit images for
 * clock elements. drawWidget creates a bitmap of the layout's size and draws the image elements in
 * list order, each decoded from baseDir or the app resources and scaled to its box. It then draws
 * the text elements on top, after fillPlaceholders swaps $e tokens for cache values.
 * exportTimeImages handles the four clock-digit types that drawWidget skips, writing one full-size
 * PNG per digit into desFolder. Both methods append file names directly to baseDir and desFolder,
 * so these must end with a path separator.
 */
package cn.ralvitor.ecalendar.widget.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class WidgetRenderer {
    /**
     * Stretches origin to exactly newWidth by newHeight without keeping its aspect ratio: a 100x50
     * image asked for 200x200 is scaled by 2 across and 4 down. Returns null for a null input or
     * when the new bitmap runs out of memory, and leaves the origin for the caller to recycle.
     */
    private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / ((float) width);
        float scaleHeight = ((float) newHeight) / ((float) height);
        matrix.postScale(scaleWidth, scaleHeight);
        try {
            return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError unused) {
            CommonUtils.logError("out of memory err");
            return null;
        }
    }

    /**
     * An ImageElement's type string must match one of these names exactly, because valueOf throws
     * IllegalArgumentException for anything else and neither drawWidget nor exportTimeImages
     * catches it.
     */
    enum ElementType {
        eBg,
        eWeather_icon,
        eTime_h_t,
        eTime_h_u,
        eTime_m_t,
        eTime_m_u,
        eColon,
        eTime_ampm,
        eCustom
    }

    /**
     * Replaces every occurrence of each $e token with the matching cache field, one token at a
     * time in the order below, so a replacement value that itself contains a later token is
     * replaced again. A null String field makes replace throw NullPointerException; only low and
     * the year, month and day values pass through "" + and so become text even when null.
     */
    private String fillPlaceholders(String content, WeatherCache cache) {
        if (content.contains("$eCity")) {
            content = content.replace("$eCity", cache.cityName);
        }
        if (content.contains("$eNow_weather")) {
            content = content.replace("$eNow_weather", cache.weatherText);
        }
        if (content.contains("$eTempn")) {
            content = content.replace("$eTempn", cache.temperature);
        }
        if (content.contains("$eTempl")) {
            // low goes through string concatenation, unlike the temperature fields around it,
            // which are passed as they are.
            content = content.replace("$eTempl", "" + cache.low);
        }
        if (content.contains("$eTemph")) {
            content = content.replace("$eTemph", cache.high);
        }
        if (content.contains("$eDate_year")) {
            content = content.replace("$eDate_year", "" + cache.year);
        }
        if (content.contains("$eDate_month")) {
            content = content.replace("$eDate_month", "" + cache.month);
        }
        if (content.contains("$eDate_day")) {
            content = content.replace("$eDate_day", "" + cache.day);
        }
        if (content.contains("$eDate_gz_year")) {
            content = content.replace("$eDate_gz_year", cache.yearGanzhi);
        }
        if (content.contains("$eDate_gz_month")) {
            content = content.replace("$eDate_gz_month", cache.monthGanzhi);
        }
        if (content.contains("$eDate_sx")) {
            content = content.replace("$eDate_sx", cache.sxZodiac);
        }
        if (content.contains("$eDate_nl_month")) {
            content = content.replace("$eDate_nl_month", cache.lunarMonth);
        }
        if (content.contains("$eDate_nl_day")) {
            content = content.replace("$eDate_nl_day", cache.lunarDay);
        }
        if (content.contains("$eDate_week")) {
            content = content.replace("$eDate_week", cache.weekDay);
        }
        if (content.contains("$eShi_chen")) {
            content = content.replace("$eShi_chen", cache.shiChen);
        }
        if (content.contains("$eDate_notice")) {
            content = content.replace("$eDate_notice", cache.notice);
        }
        if (content.contains("$eWind")) {
            content = content.replace("$eWind", cache.wind);
        }
        if (content.contains("$eUV")) {
            content = content.replace("$eUV", cache.outdoorText);
        }
        if (content.contains("$eUpdate_time")) {
            content = content.replace("$eUpdate_time", cache.time);
        }
        if (content.contains("$eShi_du")) {
            content = content.replace("$eShi_du", cache.humidity);
        }
        if (content.contains("$eDate_gz_day")) {
            content = content.replace("$eDate_gz_day", cache.dayGanzhi);
        }
        // The last token is handled in the return, and content without $ePm25 comes back
        // unchanged.
        return content.contains("$ePm25") ? content.replace("$ePm25", cache.pm25) : content;
    }

    /**
     * Returns null only for a null layout. The layout width and height must be positive, since
     * Bitmap.createBitmap throws for a zero size. Images are drawn before texts, so text always
     * sits above every image, and within each list later elements cover earlier ones.
     */
    public Bitmap drawWidget(Context context, String baseDir, WidgetLayout layoutBean, WeatherCache cache) {
        String fileName;
        if (layoutBean == null) {
            return null;
        }
        // A new ARGB_8888 bitmap starts fully transparent, so any area that no element covers
        // stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(layoutBean.width, layoutBean.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Elements with an empty type are skipped. eTime_h_t, eTime_h_u, eTime_m_t and eTime_m_u
        // have no case in this switch, so subBitmap stays null and nothing is drawn for them.
        for (ImageElement element : layoutBean.images) {
            Bitmap subBitmap = null;
            if (!element.type.equals("")) {
                switch (ElementType.valueOf(element.type)) {
                    // The background loads widget_4x2_bkg.png from baseDir and ignores
                    // element.fileName.
                    case eBg:
                        fileName = "widget_4x2_bkg.png";
                        subBitmap = BitmapFactory.decodeFile(baseDir + fileName);
                        break;
                    case eWeather_icon:
                        // Hours 7 to 17 count as day; 6 and 18 count as night.
                        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        boolean isDay = hour > 6 && hour < 18;
                        int weatherIcon = isDay ? cache.dayIcon : cache.nightIcon;
                        fileName = WeatherIconMapper.getWeatherIconName(weatherIcon, isDay);
                        // An icon file in baseDir takes precedence; when it is missing, the icon
                        // comes from the app resources, indexed by the weather code for this icon
                        // id, weather text and time of day.
                        String iconFullPath = baseDir + fileName;
                        if (new File(iconFullPath).exists()) {
                            subBitmap = BitmapFactory.decodeFile(iconFullPath);
                            break;
                        } else {
                            subBitmap = BitmapFactory.decodeResource(context.getResources(), WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCode(weatherIcon, cache.weatherText, isDay)]);
                            break;
                        }
                    case eColon:
                        fileName = "colon.png";
                        subBitmap = BitmapFactory.decodeFile(baseDir + fileName);
                        break;
                    // AM/PM is drawn only in 12-hour mode: amPm 1 loads am.png, 2 loads pm.png,
                    // and any other value draws nothing.
                    case eTime_ampm:
                        if (!DateFormat.is24HourFormat(context)) {
                            if (cache.amPm != 1) {
                                if (cache.amPm == 2) {
                                    fileName = "pm.png";
                                    subBitmap = BitmapFactory.decodeFile(baseDir + fileName);
                                    break;
                                }
                            } else {
                                fileName = "am.png";
                                subBitmap = BitmapFactory.decodeFile(baseDir + fileName);
                                break;
                            }
                        }
                        break;
                    case eCustom:
                        // Only eCustom takes its file name from the element itself.
                        fileName = element.fileName;
                        subBitmap = BitmapFactory.decodeFile(baseDir + fileName);
                        break;
                }
                // When the file is missing or unreadable, decodeFile returns null and the element
                // is skipped. Only the scaled copy is drawn, placed with its top-left corner at
                // getX and getY, so the decoded source is recycled right after; each element
                // decodes its file anew.
                if (subBitmap != null) {
                    canvas.drawBitmap(scaleBitmap(subBitmap, element.getWidth(), element.getHeight()), element.getX(), element.getY(), null);
                    subBitmap.recycle();
                }
            }
        }
        if (canvas == null) {
            return null;
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        for (TextElement textElement : layoutBean.texts) {
            // Each text element gets a new Paint, so one element's alignment, color and shadow
            // never carry over to the next.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Empty content draws nothing. Placeholders are filled before any measuring, so the
            // notice cut below works on the final text.
            if (!textElement.content.equals("")) {
                String realText = fillPlaceholders(textElement.content, cache);
                paint.setTextSize(textElement.getTextSize());
                paint.setColor(textElement.getColor());
                // alignWidth is used only to truncate the date notice. For LEFT it is the layout
                // width minus twice x: width 400 and x 20 give 360.
                int alignWidth = layoutBean.width - (textElement.getX() * 2);
                // Alignment names are matched case-sensitively, and null, empty or any other value
                // means LEFT with the first alignWidth kept. With RIGHT the x is where the text
                // ends and with CENTER its middle, so x is the anchor of the text rather than
                // always its left edge.
                if (textElement.align == null || TextUtils.isEmpty(textElement.align)) {
                    paint.setTextAlign(Paint.Align.LEFT);
                } else if (textElement.align.equals("right")) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    // With width 400 and x 380, alignWidth is 400 - (20 * 2) = 360.
                    alignWidth = layoutBean.width - ((layoutBean.width - textElement.getX()) * 2);
                } else if (textElement.align.equals("center")) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    // CENTER takes the layout width less 50, whatever x is: width 400 gives 350.
                    alignWidth = layoutBean.width - 50;
                } else {
                    paint.setTextAlign(Paint.Align.LEFT);
                }
                // Shadows apply only when shadowEnabled is exactly "true"; radius, offsets and
                // color come through the getters, so unparsable values become 0 or black.
                if (textElement.shadowEnabled != null && textElement.shadowEnabled.equals("true")) {
                    paint.setShadowLayer(textElement.getShadowRadius(), textElement.getShadowDx(), textElement.getShadowDy(), textElement.getShadowColor());
                }
                // The cut applies only when content is exactly the notice token, not when the
                // token is mixed with other text. A negative alignWidth removes all text: left
                // alignment with width 400 and x 250 gives 400 - 500 = -100, which the first
                // character already exceeds.
                if (textElement.content.equals("$eDate_notice")) {
                    // Cut the notice text at the first character that exceeds the available width
                    float[] widths = new float[realText.length()];
                    paint.getTextWidths(realText, widths);
                    int width = 0;
                    int i = 0;
                    // The running width is cut to an int at each step. With widths of 10.6 each
                    // and alignWidth 30, the totals go 10, 20, 30, 40, so 3 characters are kept.
                    for (float w : widths) {
                        width = (int) (width + w);
                        if (width > alignWidth) {
                            // i counts the characters that fit, so substring keeps exactly those;
                            // when every character fits, the loop ends without a cut and the text
                            // stays whole.
                            realText = realText.substring(0, i);
                            break;
                        }
                        i++;
                    }
                }
                // The baseline is placed one text size below y, so y acts roughly as the top of
                // the text: y 10 and size 24 put the baseline at 34.
                canvas.drawText(realText, textElement.getX(), ((float) textElement.getY()) + ((float) textElement.getTextSize()), paint);
            }
        }
        return bitmap;
    }

    /**
     * Does nothing for a null layout. For each clock-digit image element it draws digits 0 to 9,
     * each from file numberIconNames[digit] in baseDir, scaled into the element's box at its x and
     * y on a transparent bitmap the size of the whole layout, and saves each as a PNG. The four
     * cases differ only in the file name prefix, and every other element type matches no case and
     * is skipped.
     */
    public void exportTimeImages(Context context, String baseDir, WidgetLayout layoutBean, String desFolder) {
        if (layoutBean != null) {
            for (ImageElement element : layoutBean.images) {
                if (!element.type.equals("")) {
                    // digit restarts at 0 for each element, so two elements of the same type write
                    // the same ten files, and the later element's images replace the earlier ones.
                    int digit = 0;
                    switch (ElementType.valueOf(element.type)) {
                        case eTime_h_t:
                            while (digit < 10) {
                                // When a digit file is missing, decodeFile and scaleBitmap both
                                // return null, and a blank transparent PNG is still written for
                                // that digit.
                                String iconFullPath = baseDir + WeatherIconMapper.numberIconNames[digit];
                                Bitmap digitImage = Bitmap.createBitmap(layoutBean.width, layoutBean.height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(digitImage);
                                Bitmap originBitmap = BitmapFactory.decodeFile(iconFullPath);
                                Bitmap scaledBitmap = scaleBitmap(originBitmap, element.getWidth(), element.getHeight());
                                if (scaledBitmap != null) {
                                    canvas.drawBitmap(scaledBitmap, element.getX(), element.getY(), null);
                                }
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                // desFolder is created when absent; if it cannot be created,
                                // opening the stream below throws and that digit's file is not
                                // written.
                                File file = new File(desFolder);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // eTime_h_t writes h10.png to h19.png. The name is appended
                                // straight to desFolder, so "out/" gives out/h13.png while "out"
                                // would give outh13.png.
                                File desFile = new File(desFolder + "h1" + digit + ".png");
                                try {
                                    FileOutputStream fos = new FileOutputStream(desFile);
                                    // PNG is lossless, so the quality value 100 has no effect. Any
                                    // write error is swallowed and the loop moves on to the next
                                    // digit.
                                    digitImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                } finally {
                                    // Both bitmaps are recycled after every digit, whether or not
                                    // the write succeeded; the isRecycled checks skip any bitmap
                                    // the catch block already recycled.
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                }
                                digit++;
                            }
                            break;
                        case eTime_h_u:
                            while (digit < 10) {
                                String iconFullPath = baseDir + WeatherIconMapper.numberIconNames[digit];
                                Bitmap digitImage = Bitmap.createBitmap(layoutBean.width, layoutBean.height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(digitImage);
                                Bitmap originBitmap = BitmapFactory.decodeFile(iconFullPath);
                                Bitmap scaledBitmap = scaleBitmap(originBitmap, element.getWidth(), element.getHeight());
                                if (scaledBitmap != null) {
                                    canvas.drawBitmap(scaledBitmap, element.getX(), element.getY(), null);
                                }
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                File file = new File(desFolder);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // eTime_h_u writes h00.png to h09.png; otherwise this case matches
                                // eTime_h_t step for step.
                                File desFile = new File(desFolder + "h0" + digit + ".png");
                                try {
                                    FileOutputStream fos = new FileOutputStream(desFile);
                                    digitImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                } finally {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                }
                                digit++;
                            }
                            break;
                        case eTime_m_t:
                            while (digit < 10) {
                                String iconFullPath = baseDir + WeatherIconMapper.numberIconNames[digit];
                                Bitmap digitImage = Bitmap.createBitmap(layoutBean.width, layoutBean.height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(digitImage);
                                Bitmap originBitmap = BitmapFactory.decodeFile(iconFullPath);
                                Bitmap scaledBitmap = scaleBitmap(originBitmap, element.getWidth(), element.getHeight());
                                if (scaledBitmap != null) {
                                    canvas.drawBitmap(scaledBitmap, element.getX(), element.getY(), null);
                                }
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                File file = new File(desFolder);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // eTime_m_t writes m10.png to m19.png.
                                File desFile = new File(desFolder + "m1" + digit + ".png");
                                try {
                                    FileOutputStream fos = new FileOutputStream(desFile);
                                    digitImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                } finally {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                }
                                digit++;
                            }
                            break;
                        case eTime_m_u:
                            while (digit < 10) {
                                String iconFullPath = baseDir + WeatherIconMapper.numberIconNames[digit];
                                Bitmap digitImage = Bitmap.createBitmap(layoutBean.width, layoutBean.height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(digitImage);
                                Bitmap originBitmap = BitmapFactory.decodeFile(iconFullPath);
                                Bitmap scaledBitmap = scaleBitmap(originBitmap, element.getWidth(), element.getHeight());
                                if (scaledBitmap != null) {
                                    canvas.drawBitmap(scaledBitmap, element.getX(), element.getY(), null);
                                }
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                File file = new File(desFolder);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                // eTime_m_u writes m00.png to m09.png.
                                File desFile = new File(desFolder + "m0" + digit + ".png");
                                try {
                                    FileOutputStream fos = new FileOutputStream(desFile);
                                    digitImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                } finally {
                                    if (originBitmap != null && !originBitmap.isRecycled()) {
                                        originBitmap.recycle();
                                    }
                                    if (digitImage != null && !digitImage.isRecycled()) {
                                        digitImage.recycle();
                                    }
                                }
                                digit++;
                            }
                            break;
                    }
                }
            }
        }
    }
}
