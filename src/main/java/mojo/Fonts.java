package mojo;

/**
 * The font table by id, as Font.loadAll filled it.
 */
public final class Fonts {

  public static Font get(int id) {
    return Font.all[id];
  }
}
