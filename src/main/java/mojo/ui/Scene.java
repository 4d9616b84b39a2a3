package mojo.ui;

/**
 * The root of a screen's widgets. Its children (the overlay and the scene) keep the bounds they
 * were given. A press goes to the topmost clickable widget under it, which acts at once and takes
 * the drags that follow.
 */
public final class Scene extends Container {

  private Widget pressed;

  public void setNavigator(Navigator navigator) {
  }

  @Override
  public void layout() {
    layoutChildren();
  }

  public void pointerPressed(int x, int y) {
    pressed = find(x, y);
    if(pressed != null) {
      pressed.press(x, y);
    }
  }

  public void pointerDragged(int x, int y) {
    if(pressed != null) {
      pressed.drag(x, y);
    }
  }
}
