package mojo.layout;

/**
 * Built only by Platform.newTextLayout, which nothing calls, and nothing reads one back, so it
 * keeps none of its parts.
 */
public final class TextLayout {

  public TextLayout(LayoutTarget target, LayoutAlignment alignment, LayoutOptions options) {
  }
}
