package mojo.layout;

/**
 * What a TextLayout lays text out for. Only Platform.newTextLayout names it.
 */
public interface LayoutTarget {
}
