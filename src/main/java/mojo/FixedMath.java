package mojo;

/**
 * 16.16 fixed point helpers. Products and quotients go through long so the intermediate value
 * keeps its high bits.
 */
public final class FixedMath {

  public static int mul(int a, int b) {
    return (int) ((long) a * b >> 16);
  }

  /**
   * A zero divisor gives 0: callers divide by the length between two points, and that length is 0
   * when the points coincide (a drag that did not move, a ship on its target).
   */
  public static int div(int a, int b) {
    if(b == 0) return 0;
    return (int) (((long) a << 16) / b);
  }

  public static int length(int x, int y) {
    return (int) Math.sqrt((double) ((long) x * x + (long) y * y));
  }

  /**
   * Root of a 16.16 value, in 16.16. For example 4.0 gives 2.0.
   */
  public static int sqrt(int x) {
    return (int) Math.sqrt((double) ((long) x << 16));
  }

  /**
   * Root of a plain int, rounded down. For example 10 gives 3.
   */
  public static int isqrt(int n) {
    return (int) Math.sqrt(n);
  }

  /**
   * Angles are 16.16 radians, so pi is 205887. Any angle is accepted.
   */
  public static int sin(int angle) {
    return (int) Math.round(Math.sin(angle / 65536.0) * 65536);
  }

  public static int cos(int angle) {
    return (int) Math.round(Math.cos(angle / 65536.0) * 65536);
  }

  /**
   * Returns 16.16 radians in -pi..pi; (0, 0) gives 0.
   */
  public static int atan2(int y, int x) {
    return (int) Math.round(Math.atan2(y, x) * 65536);
  }
}
