/*
 * Places a widget tree: layout() has the Layout set the direct children's bounds inside this box
 * less its padding, then recurses into child containers, so nested boxes are laid out top down.
 * Preferred size comes from the same Layout measuring the children.
 */
package mojo.ui;

import java.util.ArrayList;

/**
 * A widget that holds others and arranges them with its Layout (Layout.FILL when none is set).
 * Children paint in the order added; hit tests try the last added first.
 */
public class Container extends Widget {

  final ArrayList<Widget> children = new ArrayList<Widget>();

  public void add(Widget child) {
    children.add(child);
  }

  public boolean isEmpty() {
    return children.isEmpty();
  }

  public void layout() {
    Style own = style();
    int left = own.leftPadding();
    int top = own.topPadding();
    arrangement().arrange(children, bounds.x + left, bounds.y + top, bounds.width - left - own.rightPadding(), bounds.height - top - own.bottomPadding(), gap());
    // Runs after arrange, since each child container needs its own bounds before it can place its
    // children.
    layoutChildren();
  }

  final void layoutChildren() {
    for(Widget child : children) {
      if(child instanceof Container) {
        ((Container) child).layout();
      }
    }
  }

  @Override
  public void paint() {
    for(Widget child : children) {
      child.paint();
    }
  }

  private Layout arrangement() {
    return arrangement != null ? arrangement : Layout.FILL;
  }

  private int gap() {
    // Layout spacing 4 and style spacing 2 give 6 pixels between neighbours.
    return arrangement().spacing + style().spacing;
  }

  @Override
  int contentWidth() {
    return arrangement().measure(children, gap(), true);
  }

  @Override
  int contentHeight() {
    return arrangement().measure(children, gap(), false);
  }

  @Override
  Widget find(int x, int y) {
    for(int i = children.size() - 1; i >= 0; i--) {
      Widget hit = children.get(i).find(x, y);
      if(hit != null) {
        return hit;
      }
    }
    // Reached only when no child is hit; the container itself counts only if it is clickable.
    return super.find(x, y);
  }
}
