/*
 * Serves every integer from minValue to maxValue inclusive as a wheel item, optionally passed
 * through a String.format pattern.
 */
package cn.ralvitor.ecalendar.tools.wheel;

public class NumericWheelAdapter
  implements WheelAdapter
{
  private String format;
  private int maxValue;
  private int minValue;

  public NumericWheelAdapter()
  {
    this(0, 9);
  }

  public NumericWheelAdapter(int minValue, int maxValue)
  {
    this(minValue, maxValue, null);
  }

  public NumericWheelAdapter(int minValue, int maxValue, String format)
  {
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.format = format;
  }

  @Override
  public String getItem(int index)
  {
    if ((index >= 0) && (index < getItemsCount()))
    {
      // Index 0 maps to minValue: with min 1 and max 12, index 11 gives "12", and index 0 gives
      // "01" under the pattern "%02d".
      int value = index + this.minValue;
      if (this.format != null)
        return String.format(this.format, value);
      return Integer.toString(value);
    }
    return null;
  }

  @Override
  public int getItemsCount()
  {
    return 1 + (this.maxValue - this.minValue);
  }

  @Override
  public int getMaxTextLength()
  {
    // Counts the digits of the larger magnitude and ignores format; min -5 with max 3 gives one
    // digit, then two with the sign.
    int length = Integer.toString(Math.max(Math.abs(this.maxValue), Math.abs(this.minValue))).length();
    // One more character for the minus sign
    if (this.minValue < 0)
      length++;
    return length;
  }
}
