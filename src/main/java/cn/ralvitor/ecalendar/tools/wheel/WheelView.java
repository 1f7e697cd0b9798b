/*
 * Draws the adapter's items around a middle band, shifted by scrollOffset pixels, and turns
 * touches into movement. A drag feeds scrollBy directly. A release starts either a Scroller fling
 * or a short snap, and computeScroll feeds the Scroller's progress back into scrollBy. scrollBy
 * turns each whole itemHeight of offset into a change of currentItem through setCurrentItem, which
 * tells the changed listeners, and keeps the remainder as the offset. The scroll listeners hear
 * when a touch starts movement and when the wheel is at rest with no offset left.
 */
package cn.ralvitor.ecalendar.tools.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the adapter's items in a column, the current one in the middle band,
 * with an optional label right of it (e.g. "时") and a left label (e.g. "上午"). Dragging or
 * flinging moves the items and the wheel settles on the nearest one; each change of the current
 * item is reported to the changed listeners. In 12-hour mode (is24Hour false) an hour wheel with a
 * left label switches it between am and pm when it passes from 11 to 12 or back.
 */
public class WheelView extends View
{
  private static final int DEFAULT_VISIBLE_ITEMS = 5;
  private static final int ITEM_PADDING_DP = 12;

  /**
   * Only switchAmPm reads this. The default of true turns am/pm switching off.
   */
  public boolean is24Hour = true;

  private WheelAdapter adapter;
  /**
   * An index into the adapter, kept within 0..count-1 by setCurrentItem and setAdapter.
   */
  private int currentItem = 0;
  private int visibleItems = DEFAULT_VISIBLE_ITEMS;
  private boolean cyclic = false;
  private boolean itemsCenter = false;
  private boolean textLimited = true;
  private String label = "";
  private String leftLabel = "";

  private Paint itemPaint;
  private Paint currentPaint;
  private Paint labelPaint;
  private Paint bandPaint;
  /**
   * The height of one row in pixels: a digit's height at 18sp plus 12dp above and below.
   * Measuring, drawing, scrolling and the fling bounds all use it.
   */
  private int itemHeight;

  private Scroller scroller;
  private VelocityTracker velocityTracker;
  private float lastY;
  /**
   * The pixel shift of all rows from rest, positive downward. scrollBy keeps it within one
   * itemHeight either side of zero.
   */
  private int scrollOffset = 0;
  /**
   * True from a touch down until computeScroll finds the wheel at rest.
   */
  private boolean scrolling = false;
  /**
   * The last Scroller position passed on. It is reset to 0 whenever a fling or snap starts at 0,
   * so scrollBy only ever gets the change since the last frame.
   */
  private int lastScrollY;

  private List<OnWheelChangedListener> changedListeners = new ArrayList<OnWheelChangedListener>();
  private List<OnWheelScrollListener> scrollListeners = new ArrayList<OnWheelScrollListener>();

  public WheelView(Context context)
  {
    super(context);
    init(context);
  }

  public WheelView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  private void init(Context context)
  {
    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
    itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    itemPaint.setTextSize(textSize);
    itemPaint.setColor(Color.GRAY);
    itemPaint.setTextAlign(Paint.Align.CENTER);
    currentPaint = new Paint(itemPaint);
    currentPaint.setColor(Color.BLACK);
    currentPaint.setFakeBoldText(true);
    labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setTextSize(textSize * 0.8f);
    labelPaint.setColor(Color.BLACK);
    bandPaint = new Paint();
    bandPaint.setColor(0x22000000);
    Rect bounds = new Rect();
    itemPaint.getTextBounds("0", 0, 1, bounds);
    itemHeight = bounds.height() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_PADDING_DP * 2,
        getResources().getDisplayMetrics());
    scroller = new Scroller(context);
  }

  public void setAdapter(WheelAdapter adapter)
  {
    this.adapter = adapter;
    // A shorter adapter pulls the current item back to its last entry, or to 0 when empty. No
    // changed event is sent for this.
    if (adapter != null && currentItem >= adapter.getItemsCount())
      currentItem = Math.max(0, adapter.getItemsCount() - 1);
    scrollOffset = 0;
    requestLayout();
    invalidate();
  }

  public WheelAdapter getAdapter()
  {
    return adapter;
  }

  public void setVisibleItems(int count)
  {
    visibleItems = count;
    requestLayout();
    invalidate();
  }

  public void setCyclic(boolean cyclic)
  {
    this.cyclic = cyclic;
    invalidate();
  }

  /** true centres the items in the whole width instead of between the two labels. */
  public void setItemsCenter(boolean center)
  {
    itemsCenter = center;
    invalidate();
  }

  /** Shows every item whole, however long; by default text is cut at the adapter's maximum length. */
  public void disableTextLimit()
  {
    textLimited = false;
    invalidate();
  }

  public void setLabel(String label)
  {
    this.label = label == null ? "" : label;
    invalidate();
  }

  public void setLeftLabel(String leftLabel)
  {
    this.leftLabel = leftLabel == null ? "" : leftLabel;
    invalidate();
  }

  public String getLeftLabel()
  {
    return leftLabel;
  }

  public int getCurrentItem()
  {
    return currentItem;
  }

  /** True while the wheel is dragged or still moving after a fling. */
  public boolean isScrolling()
  {
    return scrolling;
  }

  public void addChangedListener(OnWheelChangedListener listener)
  {
    changedListeners.add(listener);
  }

  public void removeChangedListener(OnWheelChangedListener listener)
  {
    changedListeners.remove(listener);
  }

  public void addScrollingListener(OnWheelScrollListener listener)
  {
    scrollListeners.add(listener);
  }

  public void setCurrentItem(int index)
  {
    int count = getItemsCount();
    if (count == 0)
      return;
    if (index < 0 || index >= count)
    {
      if (!cyclic)
        return;
      // With 12 items, -1 wraps to 11 and 12 wraps to 0. A non-cyclic wheel ignores out-of-range
      // indexes.
      index = ((index % count) + count) % count;
    }
    if (index == currentItem)
      return;
    int old = currentItem;
    currentItem = index;
    // The left label is switched before the listeners run, so they already see the new one.
    switchAmPm(old, index);
    for (OnWheelChangedListener l : changedListeners)
      l.onChanged(this, old, index);
    invalidate();
  }

  private void switchAmPm(int oldItem, int newItem)
  {
    // This acts only on a 12-item wheel in 12-hour mode with a left label, and only when the item
    // moves between indexes 10 and 11. A left label matching neither the am nor the pm string
    // stays as it is.
    if (is24Hour || leftLabel.length() == 0 || getItemsCount() != 12)
      return;
    if ((oldItem == 10 && newItem == 11) || (oldItem == 11 && newItem == 10))
    {
      String am = getContext().getString(R.string.am);
      String pm = getContext().getString(R.string.pm);
      if (am.equals(leftLabel))
        leftLabel = pm;
      else if (pm.equals(leftLabel))
        leftLabel = am;
    }
  }

  private int getItemsCount()
  {
    return adapter == null ? 0 : adapter.getItemsCount();
  }

  private String getItemText(int index)
  {
    int count = getItemsCount();
    if (count == 0)
      return null;
    if (index < 0 || index >= count)
    {
      if (!cyclic)
        return null;
      index = ((index % count) + count) % count;
    }
    String text = adapter.getItem(index);
    int max = adapter.getMaxTextLength();
    // With a max length of 2, "2024" shows as "20". A max of 0 or less never cuts, and
    // disableTextLimit turns cutting off.
    if (text != null && textLimited && max > 0 && text.length() > max)
      text = text.substring(0, max);
    return text;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The height fits visibleItems rows. The width leaves room for four digits, both labels and
    // one itemHeight of spacing, and resolveSize lets the parent's spec override both.
    int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
    int width = (int) (itemPaint.measureText("0000") + labelPaint.measureText(label + leftLabel)) + getPaddingLeft()
        + getPaddingRight() + itemHeight;
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    int width = getWidth();
    int centerY = getHeight() / 2;
    canvas.drawRect(0, centerY - itemHeight / 2f, width, centerY + itemHeight / 2f, bandPaint);

    float leftWidth = leftLabel.length() == 0 ? 0 : labelPaint.measureText(leftLabel) + itemHeight / 4f;
    float rightWidth = label.length() == 0 ? 0 : labelPaint.measureText(label) + itemHeight / 4f;
    // Without itemsCenter, the items are centred between the widths kept for the labels. For
    // example, width 300 with left 40 and right 60 gives (40 + 240) / 2 = 140.
    float centerX = itemsCenter ? width / 2f : (leftWidth + (width - rightWidth)) / 2f;
    if (itemsCenter || (leftWidth == 0 && rightWidth == 0))
      centerX = width / 2f;

    Paint.FontMetrics fm = itemPaint.getFontMetrics();
    // This shifts each baseline so the text sits vertically centred on its row's centre line.
    float baselineShift = -(fm.ascent + fm.descent) / 2f;
    // One row beyond half the visible count is drawn on each side, so rows sliding in during a
    // scroll appear. With 5 visible items, i runs from -3 to 3.
    int half = visibleItems / 2 + 1;
    for (int i = -half; i <= half; i++)
    {
      String text = getItemText(currentItem + i);
      if (text == null)
        continue;
      float y = centerY + i * itemHeight + scrollOffset + baselineShift;
      // Only row 0 gets the bold black paint, so mid-scroll the highlight follows currentItem's
      // row even as it leaves the band.
      canvas.drawText(text, centerX, y, i == 0 ? currentPaint : itemPaint);
    }

    float labelBaseline = centerY - (labelPaint.ascent() + labelPaint.descent()) / 2f;
    if (leftLabel.length() > 0)
    {
      float textWidth = itemPaint.measureText(getItemText(currentItem) == null ? "" : getItemText(currentItem));
      // The left label sits just left of the current item's text, but never past the view's left
      // edge.
      canvas.drawText(leftLabel, Math.max(0, centerX - textWidth / 2f - leftWidth), labelBaseline, labelPaint);
    }
    if (label.length() > 0)
    {
      float textWidth = itemPaint.measureText(getItemText(currentItem) == null ? "" : getItemText(currentItem));
      // The right label follows the text by an eighth of itemHeight, but never runs into the width
      // kept for it at the right.
      canvas.drawText(label, Math.min(width - rightWidth, centerX + textWidth / 2f + itemHeight / 8f), labelBaseline,
          labelPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // A disabled or empty wheel still consumes the touch without moving.
    if (!isEnabled() || getItemsCount() == 0)
      return true;
    if (velocityTracker == null)
      velocityTracker = VelocityTracker.obtain();
    velocityTracker.addMovement(event);
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      // A new touch stops any running fling or snap, so the finger takes over from the current
      // offset.
      scroller.forceFinished(true);
      lastY = event.getY();
      startScrolling();
      // This stops a scrolling parent from taking over the vertical drag.
      getParent().requestDisallowInterceptTouchEvent(true);
      break;
    case MotionEvent.ACTION_MOVE:
      scrollBy((int) (event.getY() - lastY));
      lastY = event.getY();
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      // The velocity is in pixels per second.
      velocityTracker.computeCurrentVelocity(1000);
      int vy = (int) velocityTracker.getYVelocity();
      velocityTracker.recycle();
      // The tracker is cleared on release, and computeScroll takes a null tracker to mean the
      // finger is up before it ends the scroll.
      velocityTracker = null;
      lastScrollY = 0;
      // Faster than two item heights per second starts a fling bounded to count rows either way.
      // Anything slower starts a 150 ms snap to the nearest item.
      if (Math.abs(vy) > itemHeight * 2)
        scroller.fling(0, 0, 0, vy, 0, 0, -itemHeight * getItemsCount(), itemHeight * getItemsCount());
      else
        scroller.startScroll(0, 0, 0, snapDistance(), 150);
      invalidate();
      break;
    default:
      break;
    }
    return true;
  }

  /** The distance to the nearest item: past half an item the wheel moves on to the next one. */
  private int snapDistance()
  {
    // With itemHeight 100, an offset of 60 returns 40, so the wheel ends one item on. An offset of
    // -30 returns 30, back to the current item.
    if (scrollOffset > itemHeight / 2)
      return itemHeight - scrollOffset;
    if (scrollOffset < -itemHeight / 2)
      return -itemHeight - scrollOffset;
    return -scrollOffset;
  }

  private void startScrolling()
  {
    if (!scrolling)
    {
      scrolling = true;
      for (OnWheelScrollListener l : scrollListeners)
        l.onScrollingStarted(this);
    }
  }

  /** Moves the items by dy pixels (down is positive); whole items passed change the current one. */
  private void scrollBy(int dy)
  {
    scrollOffset += dy;
    // Integer division truncates toward zero, so only whole rows change the item and the rest
    // stays in scrollOffset. A downward (positive) offset moves to earlier items.
    int steps = scrollOffset / itemHeight;
    if (steps != 0)
    {
      int target = currentItem - steps;
      int count = getItemsCount();
      if (!cyclic)
      {
        // A non-cyclic wheel stops at its first item, with the offset past it capped at half a
        // row. With itemHeight 100 at item 1, an offset of 250 gives target -1; steps then becomes
        // 1, target 0, and the offset ends at min(150, 50) = 50.
        if (target < 0)
        {
          steps = currentItem;
          target = 0;
          scrollOffset = Math.min(scrollOffset - steps * itemHeight, itemHeight / 2) + steps * itemHeight;
        }
        else if (target >= count)
        {
          // This is the same stop at the last item, capping the upward offset at half a row.
          steps = currentItem - (count - 1);
          target = count - 1;
          scrollOffset = Math.max(scrollOffset - steps * itemHeight, -itemHeight / 2) + steps * itemHeight;
        }
      }
      scrollOffset -= steps * itemHeight;
      // A jump of several rows sends a single changed event, from the old item straight to the
      // target.
      setCurrentItem(target);
    }
    invalidate();
  }

  @Override
  public void computeScroll()
  {
    // Nothing happens outside a scroll. The framework calls this during each draw.
    if (!scrolling)
      return;
    if (scroller.computeScrollOffset())
    {
      int y = scroller.getCurrY();
      scrollBy(y - lastScrollY);
      lastScrollY = y;
      postInvalidate();
      // A fling that ends between rows is followed by a snap, so the wheel settles on an item.
      if (scroller.isFinished() && scrollOffset != 0)
      {
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, snapDistance(), 150);
      }
    }
    else if (velocityTracker == null)
    {
      // This runs only after release with the Scroller idle. Leftover offset gets another snap;
      // otherwise scrolling ends and the scroll listeners are told. During a drag the tracker
      // exists, so this branch is skipped.
      if (scrollOffset != 0)
      {
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, snapDistance(), 150);
        postInvalidate();
        return;
      }
      scrolling = false;
      for (OnWheelScrollListener l : scrollListeners)
        l.onScrollingFinished(this);
    }
  }
}
