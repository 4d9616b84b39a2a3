package mojo.layout;

/**
 * Settings of a TextLayout; Platform.newTextLayout makes the default one when it is given none.
 */
public final class LayoutOptions {
}
