package mojo.ui;

import mojo.EventListener;
import mojo.Rect;

/**
 * Base of every widget. Bounds are absolute screen pixels; the parent's layout sets them. A
 * clickable widget reports a press to its listener as onEvent(code, widget, null).
 */
public abstract class Widget {

  private int id;
  private EventListener listener;
  private boolean clickable;
  private String link;
  private Style style;
  // How a container arranges its children; on any widget its align also places the widget itself.
  Layout arrangement;
  final Rect bounds = new Rect();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setListener(EventListener listener) {
    this.listener = listener;
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getLink() {
    return link;
  }

  public void setStyle(Style style) {
    this.style = style;
  }

  // The widget's own style, made on first use, since callers edit what this returns.
  public Style getStyle() {
    if(style == null) {
      style = new Style();
    }
    return style;
  }

  public void setLayout(Layout layout) {
    arrangement = layout;
  }

  public void setBounds(int x, int y, int width, int height) {
    bounds.set(x, y, width, height);
  }

  public void setArea(Rect area) {
    setBounds(area.x, area.y, area.width, area.height);
  }

  public Rect getBounds() {
    return bounds;
  }

  public void setPadding(int horizontal, int vertical) {
    Style own = getStyle();
    own.paddingLeft = horizontal;
    own.paddingRight = horizontal;
    own.paddingTop = vertical;
    own.paddingBottom = vertical;
  }

  public void paint() {
  }

  Style style() {
    return style != null ? style : Style.standard;
  }

  // Where the parent pins this widget: the style's align, else the align of its layout.
  int placement() {
    int align = style().align;
    if(align == 0 && arrangement != null) {
      align = arrangement.align;
    }
    return align;
  }

  // Size of what the widget shows, without padding.
  int contentWidth() {
    return 0;
  }

  int contentHeight() {
    return 0;
  }

  int preferredWidth() {
    Style own = style();
    int width = own.widthUnit == 0 ? own.widthValue : contentWidth() + own.leftPadding() + own.rightPadding();
    return Math.max(width, own.minWidth);
  }

  int preferredHeight() {
    Style own = style();
    int height = own.heightUnit == 0 ? own.heightValue : contentHeight() + own.topPadding() + own.bottomPadding();
    return Math.max(height, own.minHeight);
  }

  // The topmost clickable widget at the point, or null.
  Widget find(int x, int y) {
    return clickable && bounds.contains(x, y) ? this : null;
  }

  void press(int x, int y) {
    fire(id);
  }

  void drag(int x, int y) {
  }

  final void fire(int code) {
    listener.onEvent(code, this, null);
  }
}
