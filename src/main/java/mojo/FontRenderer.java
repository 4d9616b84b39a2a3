package mojo;

/**
 * One laid-out, coloured block of text, made by Font.newRenderer. Anchor bits for draw: 1 left,
 * 2 right, 16 horizontal centre, 4 top, 8 bottom, 32 vertical centre; an axis without a bit
 * counts as left or top.
 */
public abstract class FontRenderer {

  // Flag 16 centres each line inside the block; 0 keeps lines flush left.
  public abstract void setText(String text, int flags);

  public abstract void setText(TextBuffer text, int flags);

  // Premultiplied ARGB.
  public abstract void setColor(int argb);

  public abstract void draw(int x, int y, int anchor);

  // The block's top-left corner lands on the matrix origin.
  public abstract void draw(Matrix matrix);

  public abstract int getWidth();

  public abstract int getHeight();
}
