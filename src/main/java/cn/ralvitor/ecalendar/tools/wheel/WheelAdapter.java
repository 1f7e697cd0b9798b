/*
 * Supplies a wheel's item text by index, item count and maximum text length.
 */
package cn.ralvitor.ecalendar.tools.wheel;

public abstract interface WheelAdapter
{
  public abstract String getItem(int index);

  public abstract int getItemsCount();

  public abstract int getMaxTextLength();
}
