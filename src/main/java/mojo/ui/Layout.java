package mojo.ui;

import java.util.ArrayList;

/**
 * How a container places its children. Direction 1 is a row (left to right), 2 a column (top to
 * bottom): a child's size along it is its style's pixels, percent or weight share of the space
 * left, else its preferred size, and across it the child fills the line. Direction 0 is free:
 * children with no alignment are stacked in the middle at their preferred size, the others are
 * pinned to the sides their align bits name. Containers share layouts, so it keeps none of their
 * state.
 */
public final class Layout {

  public static final Layout FILL = new Layout();

  final int spacing;
  final int direction;
  // Placement of the widget that owns this layout, when its style gives none.
  int align;

  public Layout() {
    this(0, 0);
  }

  public Layout(int spacing, int direction) {
    this.spacing = spacing;
    this.direction = direction;
  }

  public static Layout of(int horizontal, int vertical) {
    Layout layout = new Layout();
    layout.align = horizontal | vertical;
    return layout;
  }

  public void setAlign(int align) {
    this.align = align;
  }

  // Preferred size of the children together along one axis.
  int measure(ArrayList<Widget> children, int gap, boolean horizontal) {
    int total = 0;
    int largest = 0;
    int stacked = 0;
    for(Widget child : children) {
      int size = outerSize(child, horizontal);
      largest = Math.max(largest, size);
      if(direction == 0 ? !horizontal && child.placement() == 0 : horizontal == (direction == 1)) {
        total += size + (stacked++ > 0 ? gap : 0);
      }
    }
    return Math.max(total, largest);
  }

  void arrange(ArrayList<Widget> children, int x, int y, int width, int height, int gap) {
    if(direction == 0) {
      arrangeFree(children, x, y, width, height, gap);
      return;
    }
    boolean row = direction == 1;
    int length = row ? width : height;
    // The space left for weighted children once the others, margins and gaps are taken.
    int remaining = length - gap * (children.size() - 1);
    int weights = 0;
    for(Widget child : children) {
      Style style = child.style();
      remaining -= row ? style.leftMargin() + style.rightMargin() : style.topMargin() + style.bottomMargin();
      if((row ? style.widthUnit : style.heightUnit) == 2) {
        weights += row ? style.widthValue : style.heightValue;
      } else {
        remaining -= mainSize(child, row, length, 0, 0);
      }
    }
    remaining = Math.max(remaining, 0);
    int position = row ? x : y;
    for(Widget child : children) {
      Style style = child.style();
      int size = mainSize(child, row, length, remaining, weights);
      if(row) {
        position += style.leftMargin();
        child.setBounds(position, y + style.topMargin(), size, height - style.topMargin() - style.bottomMargin());
        position += size + style.rightMargin() + gap;
      } else {
        position += style.topMargin();
        child.setBounds(x + style.leftMargin(), position, width - style.leftMargin() - style.rightMargin(), size);
        position += size + style.bottomMargin() + gap;
      }
    }
  }

  private static int mainSize(Widget child, boolean row, int length, int remaining, int weights) {
    Style style = child.style();
    int unit = row ? style.widthUnit : style.heightUnit;
    int value = row ? style.widthValue : style.heightValue;
    if(unit == 1) {
      return length * value / 100;
    }
    if(unit == 2) {
      return remaining * value / weights;
    }
    return row ? child.preferredWidth() : child.preferredHeight();
  }

  private static void arrangeFree(ArrayList<Widget> children, int x, int y, int width, int height, int gap) {
    int stack = 0;
    int stacked = 0;
    for(Widget child : children) {
      if(child.placement() == 0) {
        stack += outerSize(child, false) + (stacked++ > 0 ? gap : 0);
      }
    }
    int top = y + (height - stack) / 2;
    for(Widget child : children) {
      Style style = child.style();
      int align = child.placement();
      int childWidth = child.preferredWidth();
      int childHeight = child.preferredHeight();
      int left;
      if((align & 1) != 0) {
        left = x + style.leftMargin();
      } else if((align & 2) != 0) {
        left = x + width - childWidth - style.rightMargin();
      } else {
        left = x + style.leftMargin() + (width - outerSize(child, true)) / 2;
      }
      if(align == 0) {
        child.setBounds(left, top + style.topMargin(), childWidth, childHeight);
        top += outerSize(child, false) + gap;
      } else if((align & 4) != 0) {
        child.setBounds(left, y + height - childHeight - style.bottomMargin(), childWidth, childHeight);
      } else {
        child.setBounds(left, y + style.topMargin() + (height - outerSize(child, false)) / 2, childWidth, childHeight);
      }
    }
  }

  private static int outerSize(Widget child, boolean horizontal) {
    Style style = child.style();
    if(horizontal) {
      return child.preferredWidth() + style.leftMargin() + style.rightMargin();
    }
    return child.preferredHeight() + style.topMargin() + style.bottomMargin();
  }
}
