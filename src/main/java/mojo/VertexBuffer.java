package mojo;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * A GL buffer object of GL_FIXED ints.
 */
public final class VertexBuffer {

  final int id;
  private final GL11 gl;

  VertexBuffer(GL11 gl, int sizeBytes, int usage) {
    this.gl = gl;
    final int[] name = new int[1];
    gl.glGenBuffers(1, name, 0);
    id = name[0];
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, id);
    gl.glBufferData(GL11.GL_ARRAY_BUFFER, sizeBytes, null, usage);
    // The disposer holds only the name, so the buffer can still be collected.
    Platform.register(this, () -> gl.glDeleteBuffers(1, name, 0));
  }

  /**
   * Copies count ints from source[sourceOffset] to int position destinationOffset of the buffer.
   */
  public void upload(int[] source, int sourceOffset, int destinationOffset, int count) {
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, id);
    gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, destinationOffset * 4, count * 4, IntBuffer.wrap(source, sourceOffset, count));
  }
}
