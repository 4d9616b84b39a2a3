package mojo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads one asset held in memory. Big-endian, no padding; a string is an unsigned 16-bit byte
 * length followed by UTF-8 bytes. Reading past the end throws, which marks a bad data file.
 */
public final class DataReader {

  // ByteBuffer reads big-endian by default and stops at offset + length.
  private ByteBuffer buffer;

  public DataReader(byte[] data, int offset, int length) {
    buffer = ByteBuffer.wrap(data, offset, length);
  }

  /**
   * One byte, 0..255.
   */
  public int readByte() {
    return buffer.get() & 255;
  }

  public boolean readBoolean() {
    return buffer.get() != 0;
  }

  public short readShort() {
    return buffer.getShort();
  }

  public void readShorts(short[] dest, int offset, int count) {
    for(int i = 0; i < count; i++) dest[offset + i] = buffer.getShort();
  }

  public int readInt() {
    return buffer.getInt();
  }

  /**
   * A position in a table or a count, stored as an int.
   */
  public int readIndex() {
    return buffer.getInt();
  }

  /**
   * 0xAARRGGBB, stored as an int.
   */
  public int readColor() {
    return buffer.getInt();
  }

  public String readString() {
    byte[] bytes = new byte[buffer.getShort() & 65535];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * An int count, then that many strings.
   */
  public String[] readArray() {
    String[] texts = new String[buffer.getInt()];
    for(int i = 0; i < texts.length; i++) texts[i] = readString();
    return texts;
  }

  /**
   * Drops the bytes so a large asset can be collected once it is read.
   */
  public void close() {
    buffer = null;
  }
}
