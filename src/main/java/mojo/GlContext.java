package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL of the GL thread, all in GL_FIXED 16.16. Colour, blend mode and the modelview matrix are
 * plain GL state: each call sets them for every later draw.
 */
public final class GlContext {

  public static GlContext current;

  GL10 gl;
  private GL11 gl11;
  private final int[] matrixValues = new int[16];
  // Client-side copy of the quads drawQuads draws; GL wants a direct buffer for vertex pointers.
  private IntBuffer quadVertices;

  void init(GL10 gl) {
    this.gl = gl;
    gl11 = (GL11) gl;
    current = this;
    gl.glEnable(GL10.GL_BLEND);
    // Colours and textures are premultiplied.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
  }

  /**
   * The view shows the whole frame, in frame pixels with the origin at the top-left and y down.
   */
  void setViewport(int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
    gl.glViewport(0, 0, viewWidth, viewHeight);
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glOrthox(0, frameWidth << 16, frameHeight << 16, 0, -65536, 65536);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  /**
   * Only 4 bytes a pixel (RGBA) is used. The sides must be powers of two.
   */
  static Texture createTexture(int width, int height, int bytesPerPixel) {
    return new Texture(current.gl, width, height);
  }

  public static void setProjection(Matrix m) {
    GL10 gl = current.gl;
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadMatrixx(m.toArray(current.matrixValues), 0);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  public static void translateTexture(int unit, int s, int t) {
    GL10 gl = current.gl;
    gl.glActiveTexture(GL10.GL_TEXTURE0 + unit);
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glLoadIdentity();
    gl.glTranslatex(s, t, 0);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  public static void resetTexture(int unit) {
    GL10 gl = current.gl;
    gl.glActiveTexture(GL10.GL_TEXTURE0 + unit);
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glLoadIdentity();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }

  /**
   * Starts a draw in frame pixels.
   */
  public void begin() {
    gl.glLoadIdentity();
  }

  public void setMatrix(Matrix m) {
    gl.glLoadMatrixx(m.toArray(matrixValues), 0);
  }

  public VertexBuffer createVertexBuffer(int sizeBytes, int usage) {
    return new VertexBuffer(gl11, sizeBytes, usage);
  }

  /**
   * offset is in ints from the start of the buffer.
   */
  public void bindVertices(VertexBuffer buffer, int offset, VertexFormat format) {
    int stride = format.stride * 4;
    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffer.id);
    gl11.glVertexPointer(2, GL10.GL_FIXED, stride, offset * 4);
    if(format.uvOffset < 0) {
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    } else {
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl11.glTexCoordPointer(2, GL10.GL_FIXED, stride, (offset + format.uvOffset) * 4);
    }
  }

  public void setColor(int argb) {
    gl.glColor4x(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24));
  }

  /**
   * A null texture turns texturing off.
   */
  public void bindTexture(int unit, Texture texture) {
    gl.glActiveTexture(GL10.GL_TEXTURE0 + unit);
    if(texture == null) {
      gl.glDisable(GL10.GL_TEXTURE_2D);
    } else {
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.id[0]);
    }
  }

  public void drawArrays(int mode, int first, int count) {
    gl.glDrawArrays(mode, first, count);
  }

  public void setBlendFunc(int source, int destination) {
    gl.glBlendFunc(source, destination);
  }

  public void clear(int argb) {
    gl.glClearColorx(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24));
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
  }

  /**
   * Draws quads of four x, y, u, v vertices in strip order (Geometry) from a client array, with
   * the current colour and modelview. A null texture draws them untextured.
   */
  public void drawQuads(Texture texture, int[] vertices, int quadCount) {
    int length = quadCount * 16;
    if(quadVertices == null || quadVertices.capacity() < length) {
      quadVertices = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
    quadVertices.clear();
    quadVertices.put(vertices, 0, length);
    // Pointers set while a buffer object is bound would read from it instead of this array.
    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    quadVertices.position(0);
    gl.glVertexPointer(2, GL10.GL_FIXED, 16, quadVertices);
    quadVertices.position(2);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glTexCoordPointer(2, GL10.GL_FIXED, 16, quadVertices);
    bindTexture(0, texture);
    for(int i = 0; i < quadCount; i++) gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
  }

  /**
   * One 0..255 channel of an ARGB colour as a 16.16 fraction, 255 giving 1.0.
   */
  private static int channel(int argb, int shift) {
    return (argb >>> shift & 255) * 65536 / 255;
  }
}
