package cn.ralvitor.ecalendar.tools.wheel;

/**
 * Adapter that shows the toString() text of each element of a fixed array.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter
{
  private int currentIndex;
  private T[] items;

  public ArrayWheelAdapter(T[] items)
  {
    // -1 is stored as currentIndex when no index is given.
    this(items, -1);
  }

  public ArrayWheelAdapter(T[] items, int currentIndex)
  {
    this.items = items;
    this.currentIndex = currentIndex;
  }

  @Override
  public String getItem(int index)
  {
    // Out-of-range indexes return null rather than throwing.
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
    return this.currentIndex;
  }
}
