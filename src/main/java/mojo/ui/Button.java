package mojo.ui;

/**
 * A clickable container: a press sends its id to its listener.
 */
public final class Button extends Container {

  public Button() {
    setClickable(true);
    getStyle().margin = 4;
  }
}
