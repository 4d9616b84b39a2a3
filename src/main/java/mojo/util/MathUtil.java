package mojo.util;

import java.util.Random;

/**
 * Integer helpers and the one random source the game shares.
 */
public final class MathUtil {

  private static final Random generator = new Random();

  public static int clamp(int value, int min, int max) {
    return value < min ? min : value > max ? max : value;
  }

  /**
   * from + (to - from) * step / steps, truncated and not clamped: a step past steps goes past to.
   */
  public static int lerp(int from, int to, int step, int steps) {
    return from + (int) ((long) (to - from) * step / steps);
  }

  /**
   * fraction is 16.16 in 0..65535, so 32768 gives the middle.
   */
  public static int lerp(int from, int to, int fraction) {
    return from + (int) ((long) (to - from) * fraction >> 16);
  }

  /**
   * Both ends can come up: random(0, 9) gives one of ten values.
   */
  public static int random(int min, int max) {
    return min + generator.nextInt(max - min + 1);
  }

  public static int random(int max) {
    return random(0, max);
  }

  public static boolean chance(int percent) {
    return random(0, 99) < percent;
  }

  public static int divide(int a, int b) {
    return a / b;
  }

  public static Object pick(Object[] items) {
    return items[random(items.length - 1)];
  }

  /**
   * 20 gives 32 and 32 stays 32; 1 and below give 1.
   */
  public static int nextPowerOfTwo(int n) {
    return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
  }
}
