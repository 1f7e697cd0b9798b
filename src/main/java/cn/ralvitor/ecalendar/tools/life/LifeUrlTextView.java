/*
 * A TextView that renders its text with the icomoon.ttf asset font (except on devices whose brand
 * is smartisan) and makes WebLinkSpan links tappable by hand. onTouchEvent uses findSpanAt to find
 * the span under the finger. It highlights and selects that span on down, drops it when the finger
 * moves off, and clicks it on up. Events are consumed only in gestures that began on a span.
 * setText(ArrayList) builds the text by appending the parts in order.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;

public class LifeUrlTextView extends TextView {
    private boolean touchHandled = false;
    private boolean touchDisabled = false;
    private WebLinkSpan activeSpan;

    public LifeUrlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIconFont();
    }

    public LifeUrlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont();
    }

    public LifeUrlTextView(Context context) {
        super(context);
        applyIconFont();
    }

    /**
     * Converts the touch point to layout coordinates by removing the total padding and adding the
     * scroll offset, then maps it to a line and a character offset. For example, a touch at x 120
     * with 20 px of left padding and no scroll looks up x 100. Returns the first WebLinkSpan
     * covering that offset, or null.
     */
    private WebLinkSpan findSpanAt(TextView textView, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int index = layout.getOffsetForHorizontal(line, x);

        WebLinkSpan[] spans = buffer.getSpans(index, index, WebLinkSpan.class);

        if (spans.length > 0) {
            return spans[0];
        }

        return null;
    }

    private void applyIconFont() {
        String brand = Build.BRAND;
        String lowerBrand = brand.toLowerCase();
        if (!lowerBrand.equals("smartisan")) {
            Typeface iconFont = Typeface.createFromAsset(getResources().getAssets(), "icomoon.ttf");
            setTypeface(iconFont);
        }
    }

    /**
     * touchHandled is set only on ACTION_DOWN but returned for every event, so move, up and cancel
     * are consumed exactly when the gesture started on a span.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return super.onTouchEvent(event);
        }
        CharSequence text = getText();
        Spannable span = Spannable.Factory.getInstance().newSpannable(text);
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            activeSpan = findSpanAt(this, span, event);
            if (activeSpan != null) {
                activeSpan.setHighlighted(true);
                Selection.setSelection(span, span.getSpanStart(activeSpan), span.getSpanEnd(activeSpan));
                touchHandled = true;
            } else {
                touchHandled = false;
            }

        } else if (action == MotionEvent.ACTION_MOVE) {
            WebLinkSpan spanUnderTouch = findSpanAt(this, span, event);
            // Moving off the span cancels it for the rest of the gesture, so lifting the finger
            // later does not click, even if it came back over the span.
            if (activeSpan != null && spanUnderTouch != activeSpan) {
                activeSpan.setHighlighted(false);
                activeSpan = null;
                Selection.removeSelection(span);
            }
        }

		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (activeSpan != null) {
                activeSpan.setHighlighted(false);
                if (action == MotionEvent.ACTION_UP) {
                    activeSpan.onClick(this);
                }
            }
            activeSpan = null;
            Selection.removeSelection(span);
        }

        return touchHandled;
    }

    /**
     * Replaces the text with the parts appended in order; a null or empty list leaves the view
     * empty.
     */
    public void setText(ArrayList<CharSequence> texts) {
        setText("");
        int sz = texts != null ? texts.size() : 0;
        for (int i = 0; i < sz; i++) {
            append(texts.get(i));
        }
    }
}
