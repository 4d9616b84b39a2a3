package mojo;

/**
 * A registry entry that holds raw bytes: an int count, then that many bytes.
 */
public final class DataResource extends Resource {

  private byte[] data;

  @Override
  public void load(DataReader reader) {
    data = new byte[reader.readInt()];
    for(int i = 0; i < data.length; i++) data[i] = (byte) reader.readByte();
  }
}
