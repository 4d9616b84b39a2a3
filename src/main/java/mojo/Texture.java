package mojo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One GL texture with power-of-two sides.
 */
public final class Texture {

  // The GL name, 0 once released. GL ignores 0 on delete, which makes a second release harmless.
  final int[] id = new int[1];
  private final GL10 gl;
  private final int width, height;

  Texture(GL10 gl, int width, int height) {
    this.gl = gl;
    this.width = width;
    this.height = height;
    gl.glGenTextures(1, id, 0);
    // The disposer holds the name array, never this texture, so the texture can still be collected.
    final int[] name = id;
    Platform.register(this, () -> gl.glDeleteTextures(1, name, 0));
  }

  public void setWrapS(int mode) {
    setParameter(GL10.GL_TEXTURE_WRAP_S, mode);
  }

  public void setWrapT(int mode) {
    setParameter(GL10.GL_TEXTURE_WRAP_T, mode);
  }

  public void setMinFilter(int filter) {
    setParameter(GL10.GL_TEXTURE_MIN_FILTER, filter);
  }

  public void setMagFilter(int filter) {
    setParameter(GL10.GL_TEXTURE_MAG_FILTER, filter);
  }

  /**
   * Puts the bitmap in the top-left corner; the rest stays transparent. The bytes are built from
   * getPixels, whose order is the same on every host, as premultiplied RGBA (the blend mode).
   */
  public void upload(Bitmap bitmap) {
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    ByteBuffer bytes = ByteBuffer.allocateDirect(pixels.length * 4);
    for(int pixel : pixels) {
      int alpha = pixel >>> 24;
      bytes.put((byte) ((pixel >> 16 & 255) * alpha / 255));
      bytes.put((byte) ((pixel >> 8 & 255) * alpha / 255));
      bytes.put((byte) ((pixel & 255) * alpha / 255));
      bytes.put((byte) alpha);
    }
    bytes.position(0);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bytes);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Deletes the GL texture now instead of when the texture is collected.
   */
  void release() {
    gl.glDeleteTextures(1, id, 0);
    id[0] = 0;
  }

  private void setParameter(int name, int value) {
    gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
    gl.glTexParameterx(GL10.GL_TEXTURE_2D, name, value);
  }
}
