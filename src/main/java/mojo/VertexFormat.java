package mojo;

/**
 * Layout of GL_FIXED vertices: x, y and, when present, u, v.
 */
public final class VertexFormat {

  public static final VertexFormat POSITION = new VertexFormat(2, -1);
  public static final VertexFormat POSITION_UV = new VertexFormat(4, 2);

  // Ints per vertex, and the index of u within a vertex (-1 when there is none).
  final int stride;
  final int uvOffset;

  private VertexFormat(int stride, int uvOffset) {
    this.stride = stride;
    this.uvOffset = uvOffset;
  }
}
