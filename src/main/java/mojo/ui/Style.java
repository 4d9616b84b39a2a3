package mojo.ui;

/**
 * How a widget is placed by its parent. A side field below zero is unset and falls back to the
 * all-sides field. Padding lies inside the widget's box, margin outside it.
 */
public final class Style {

  // Shared by widgets that set no style of their own, so it is never edited.
  public static final Style standard = new Style();

  // Bits: 1 left, 2 right, 4 bottom; an axis without a bit is centred.
  public int align;
  public int padding;
  public int paddingTop = -1;
  public int paddingBottom = -1;
  public int paddingLeft = -1;
  public int paddingRight = -1;
  public int margin;
  public int marginTop = -1;
  public int marginBottom = -1;
  public int marginLeft = -1;
  public int marginRight = -1;
  // Added to the layout's spacing between the children of a container with this style.
  public int spacing;
  public int minWidth;
  public int minHeight;

  // Units: 0 pixels, 1 percent of the parent's inner size, 2 weight of the space left in a row
  // or column; -1 means the preferred size.
  int widthValue;
  int widthUnit = -1;
  int heightValue;
  int heightUnit = -1;

  public static Style of(int align, int margin) {
    Style style = new Style();
    style.align = align;
    style.margin = margin;
    return style;
  }

  public void setWidth(int value, int unit) {
    widthValue = value;
    widthUnit = unit;
  }

  public void setHeight(int value, int unit) {
    heightValue = value;
    heightUnit = unit;
  }

  int leftPadding() {
    return paddingLeft < 0 ? padding : paddingLeft;
  }

  int rightPadding() {
    return paddingRight < 0 ? padding : paddingRight;
  }

  int topPadding() {
    return paddingTop < 0 ? padding : paddingTop;
  }

  int bottomPadding() {
    return paddingBottom < 0 ? padding : paddingBottom;
  }

  int leftMargin() {
    return marginLeft < 0 ? margin : marginLeft;
  }

  int rightMargin() {
    return marginRight < 0 ? margin : marginRight;
  }

  int topMargin() {
    return marginTop < 0 ? margin : marginTop;
  }

  int bottomMargin() {
    return marginBottom < 0 ? margin : marginBottom;
  }
}
