package mojo.util;

public final class Bits {

  /**
   * Index of the highest set bit, exact for powers of two: 32 gives 5. n must be positive.
   */
  public static int log2(int n) {
    return 31 - Integer.numberOfLeadingZeros(n);
  }

  /**
   * Index of the lowest set bit, or 32 when no bit is set. An inverted mask gives the first free
   * slot.
   */
  public static int lowestSetBit(int x) {
    return Integer.numberOfTrailingZeros(x);
  }
}
