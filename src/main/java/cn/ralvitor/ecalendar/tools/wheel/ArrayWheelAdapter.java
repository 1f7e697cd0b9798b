/*
 * Serves the elements of an array to a wheel as strings through toString, with a text length limit
 * fixed at construction.
 */
package cn.ralvitor.ecalendar.tools.wheel;

public class ArrayWheelAdapter<T> implements WheelAdapter
{
  private int maxTextLength;
  private T[] items;

  public ArrayWheelAdapter(T[] items)
  {
    // Without a given length, -1 leaves the item text uncut.
    this(items, -1);
  }

  public ArrayWheelAdapter(T[] items, int maxTextLength)
  {
    this.items = items;
    this.maxTextLength = maxTextLength;
  }

  @Override
  public String getItem(int index)
  {
    // Indexes outside 0 to length-1 give null instead of throwing.
    if ((index >= 0) && (index < this.items.length))
      return this.items[index].toString();
    return null;
  }

  @Override
  public int getItemsCount()
  {
    return this.items.length;
  }

  @Override
  public int getMaxTextLength()
  {
    return this.maxTextLength;
  }
}
