package mojo;

/**
 * A registry entry of raw bytes: an int count, then that many bytes. Nothing reads them, so they
 * are only skipped to reach the next entry.
 */
public final class DataResource extends Resource {

  @Override
  public void load(DataReader reader) {
    for(int count = reader.readInt(); count > 0; count--) reader.readByte();
  }
}
