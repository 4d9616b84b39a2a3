package mojo.ui;

import mojo.Font;
import mojo.FontRenderer;

/**
 * Text in one font and colour; it may hold '\n'. The alignment is a text anchor (16 centres x,
 * 32 centres y, 0 is the top left) applied inside the box; with 16 the lines are also centred on
 * each other. When made clickable, a press sends its id.
 */
public final class Label extends Widget {

  private String text;
  private Font font;
  private int color = -1;
  private int alignment;
  private boolean wrapped = true;
  // The laid-out text; built again after the text or alignment changes.
  private FontRenderer block;

  public void setText(String text, Font font) {
    this.text = text;
    this.font = font;
    block = null;
  }

  public void setColor(int argb) {
    color = argb;
  }

  public void setAlignment(int anchor) {
    alignment = anchor;
    block = null;
  }

  public void setWrapped(boolean wrapped) {
    this.wrapped = wrapped;
  }

  private FontRenderer block() {
    if(block == null) {
      block = font.newRenderer();
      block.setText(text, alignment & 16);
    }
    return block;
  }

  @Override
  int contentWidth() {
    return block().getWidth();
  }

  @Override
  int contentHeight() {
    return block().getHeight();
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    Style own = style();
    int inner = width - own.leftPadding() - own.rightPadding();
    // Text wider than the box it is given is wrapped again to fit.
    if(wrapped && block().getWidth() > inner) {
      text = font.wrapText(inner, text);
      block = null;
    }
  }

  @Override
  public void paint() {
    Style own = style();
    int left = bounds.x + own.leftPadding();
    int top = bounds.y + own.topPadding();
    int x = (alignment & 16) != 0 ? (left + bounds.x + bounds.width - own.rightPadding()) / 2 : left;
    int y = (alignment & 32) != 0 ? (top + bounds.y + bounds.height - own.bottomPadding()) / 2 : top;
    FontRenderer renderer = block();
    renderer.setColor(color);
    renderer.draw(x, y, alignment);
  }
}
