package mojo;

/**
 * A font measures, wraps and lays out text. The table that Fonts.get reads is filled by loadAll
 * from the "fonts" asset, one BitmapFont record after another.
 */
public abstract class Font extends Resource {

  // Advance of a space; wrapText also uses it as the gap between words.
  protected int spaceWidth;

  static Font[] all;

  public abstract int measureText(String text, int start, int len);

  public abstract int measureChars(char[] chars, int start, int len);

  public abstract int measure(TextBuffer buffer);

  public abstract int getHeight();

  public abstract FontRenderer newRenderer();

  public abstract String wrapText(int width, String text);

  public abstract String wrapText(int width, String text, int start, int len);

  /**
   * Index of the first '\n' in [start, end), or end when the range holds none.
   */
  protected static int findLineEnd(char[] chars, int start, int end) {
    for(int i = start; i < end; i++) {
      if(chars[i] == '\n') return i;
    }
    return end;
  }

  /**
   * Font ids are record positions. The glyphs come from the "font" sprite sheet, so the atlases
   * must be loaded first.
   */
  public static void loadAll(String asset) {
    DataReader in = Platform.readAsset(asset);
    int count = in.readInt();
    all = new Font[count];
    for(int i = 0; i < count; i++) {
      Font font = new BitmapFont();
      font.load(in);
      all[i] = font;
    }
    in.close();
  }
}
