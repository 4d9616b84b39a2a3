package mojo;

/**
 * Registry type 5. Fonts are reached through Fonts.get, so the entry holds no data of its own.
 */
public final class FontResource extends Resource {
}
