/*
 * A small value type compared by its three int fields, with DEFAULT and WIDE as shared constants.
 */
package mojo;

public final class Version {
  int major;
  int components;
  int minor;

  public final static Version DEFAULT  = new Version(0,           4,2);

  public final static Version WIDE;

  static {
    new Version(0, 4, 3);
    new Version(0, 4, 4);
    new Version(1, 4, 3);
    new Version(2, 4, 3);
    new Version(2, 4, 4);
    WIDE = new Version(4, 4, 2);
  }

  public Version() {}
  private Version(int major, int components, int minor) {
    this.major = major;
    this.components = 4;
    this.minor = minor;
  }

  /**
   * Equal only to another Version with the same major, components and minor; null fails the
   * instanceof test and gives false.
   */
  @Override
  public final boolean equals(Object o) {
    if(!(o instanceof Version)) return false;
    Version v2 = (Version) o;
    return this.components == v2.components && this.minor == v2.minor && this.major == v2.major;
  }

  /**
   * Example: WIDE has major 4, components 4 and minor 2, giving (4*31+4)*31+2 = 3970.
   */
  @Override
  public final int hashCode() {
    return (this.major * 31 + this.components) * 31 + this.minor;
  }
}
