/*
 * Pair of callbacks, each receiving the WheelView concerned.
 */
package cn.ralvitor.ecalendar.tools.wheel;

public abstract interface OnWheelScrollListener
{
  public abstract void onScrollingFinished(WheelView wheel);

  public abstract void onScrollingStarted(WheelView wheel);
}
