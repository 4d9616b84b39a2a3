package mojo;

/**
 * The texture pages and the sheets cut from them, read from the "atlases" asset.
 */
public final class TextureAtlas {

  private static String[] paths;
  private static Image[] pages;

  /**
   * Reads the page paths, then defines every sheet with its frames, so the "font" sheet exists
   * before the fonts load. Needs no GL.
   */
  public static void load(DataReader reader) {
    paths = new String[reader.readInt()];
    for(int i = 0; i < paths.length; i++) paths[i] = reader.readString();
    SpriteSheet.sheets = new SpriteSheet[reader.readInt()];
    for(int i = 0; i < SpriteSheet.sheets.length; i++) SpriteSheet.sheets[i] = new SpriteSheet(reader);
  }

  /**
   * Loads the page images as textures, on the GL thread.
   */
  public static void finishLoading() {
    pages = new Image[paths.length];
    for(int i = 0; i < paths.length; i++) pages[i] = Platform.loadTexture(paths[i]);
  }

  static Image getPage(int index) {
    return pages[index];
  }
}
