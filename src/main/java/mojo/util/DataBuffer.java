package mojo.util;

import mojo.Platform;

/**
 * Growable buffer for the save slots, in DataReader's byte order. Reading past the end gives 0
 * and false, so a save written by an older, shorter layout loads its missing values as defaults
 * instead of stopping the start.
 */
public final class DataBuffer {

  private byte[] bytes;
  // End of the written or wrapped bytes.
  private int length;
  private int position;

  public DataBuffer() {
    this(16);
  }

  public DataBuffer(int capacity) {
    bytes = new byte[capacity];
  }

  /**
   * Reads from data[offset..offset + length) from now on. The array is used, not copied.
   */
  public void wrap(byte[] data, int offset, int length) {
    bytes = data;
    position = offset;
    this.length = offset + length;
  }

  /**
   * Empties the buffer for writing.
   */
  public void reset() {
    length = 0;
    position = 0;
  }

  public void writeByte(int value) {
    if(length == bytes.length) {
      byte[] larger = new byte[bytes.length * 2 + 16];
      Platform.copyBytes(bytes, 0, larger, 0, length);
      bytes = larger;
    }
    bytes[length++] = (byte) value;
  }

  public void writeBoolean(boolean value) {
    writeByte(value ? 1 : 0);
  }

  public void writeInt(int value) {
    writeByte(value >> 24);
    writeByte(value >> 16);
    writeByte(value >> 8);
    writeByte(value);
  }

  /**
   * Writes count ints with no count before them.
   */
  public void writeInts(int[] source, int offset, int count) {
    for(int i = 0; i < count; i++) writeInt(source[offset + i]);
  }

  /**
   * One byte, 0..255.
   */
  public int readByte() {
    return position < length ? bytes[position++] & 255 : 0;
  }

  public boolean readBoolean() {
    return readByte() != 0;
  }

  public int readInt() {
    return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
  }

  public void readInts(int[] dest, int offset, int count) {
    for(int i = 0; i < count; i++) dest[offset + i] = readInt();
  }

  /**
   * A copy of the bytes written since the last reset.
   */
  public byte[] toByteArray() {
    byte[] copy = new byte[length];
    Platform.copyBytes(bytes, 0, copy, 0, length);
    return copy;
  }
}
