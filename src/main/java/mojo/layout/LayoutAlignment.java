package mojo.layout;

/**
 * How a TextLayout aligns its text. Only Platform.newTextLayout names it.
 */
public final class LayoutAlignment {
}
