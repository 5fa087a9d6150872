/**
 * Fixed-point arithmetic on longs with five decimal places. A value is held as itself times
 * 100000, so multiplying divides the raw product by that scale and dividing multiplies the
 * dividend first.
 */
public final class FixedPoint
{
  private static final long SCALE = power(10, 5);

  private FixedPoint()
  {
  }

  public final static long toFixed(long v)
  {
    return v * SCALE;
  }

  public final static long fromFixed(long v)
  {
    return v / SCALE;
  }

  public final static long subtract(long a, long b)
  {
    return a - b;
  }

  public final static long multiplyFixed(long a, long b)
  {
    return (a * b) / SCALE;
  }

  public final static long divideFixed(long a, long b)
  {
    return (a * SCALE) / b;
  }

  public final static long power(int x, int y)
  {
    int ret = 1;
    for (int i = 0; i < y; i++)
      ret *= x;
    return ret;
  }

}
