/*
 * Builds small widget trees by hand, lays them out and checks each widget's bounds, then sends
 * pointer events to see which button's listener fires. Each button is sized by a Gap child, and
 * its listener records code, source id and data as one string.
 */
package mojo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import mojo.ui.*;
import org.junit.Test;

public class UiTest {

  private final List<String> events = new ArrayList<>();

  private Button button(int id, int width, int height) {
    Button button = new Button();
    button.setId(id);
    // A press reports the button's id as the code and null as the data, so each event reads as "id
    // id null".
    button.setListener((code, source, data) -> events.add(code + " " + ((Widget) source).getId() + " " + data));
    button.add(new Gap(width, height));
    return button;
  }

  private static void assertBounds(int x, int y, int width, int height, Widget widget) {
    Rect r = widget.getBounds();
    assertArrayEquals(new int[] {x, y, width, height}, new int[] {r.x, r.y, r.width, r.height});
  }

  @Test
  public void menuSceneLaysOutAndAPressReachesTheButtonsListener() {
    // As StarfieldScreen.buildScene: a centred column in the viewport and buttons pinned to corners.
    Scene root = new Scene();
    Container overlay = new Container();
    overlay.setArea(new Rect(72, 10, 336, 308));
    overlay.setLayout(Layout.FILL);
    overlay.setPadding(0, 2);
    Button journey = button(1, 100, 20), survival = button(2, 100, 20);
    overlay.add(journey);
    overlay.add(survival);
    Container scene = new Container();
    scene.setBounds(0, 0, 480, 320);
    Button share = button(7, 64, 48), carousel = button(6, 64, 48);
    share.setLayout(Layout.of(1, 4));
    carousel.setLayout(Layout.of(2, 4));
    carousel.getStyle().margin = 0;
    scene.add(share);
    scene.add(carousel);
    root.add(overlay);
    root.add(scene);
    root.layout();
    // The column is centred in the area: x is 72 + 336 / 2 - 50 = 190, and the 48 px stack (20 + 8
    // + 20) starts at 10 + 308 / 2 - 24 = 140.
    assertBounds(190, 140, 100, 20, journey);
    assertBounds(190, 168, 100, 20, survival);
    // share sits 4 px in from the left and bottom edges; carousel, with margin 0, is flush at 480
    // - 64 = 416 and 320 - 48 = 272.
    assertBounds(4, 268, 64, 48, share);
    assertBounds(416, 272, 64, 48, carousel);
    // Only presses inside a button fire: y 175 falls in survival's 168 to 188, y 100 hits nothing,
    // dragging into journey does not press it, and (479, 319) is the carousel's last pixel.
    root.pointerPressed(240, 175);
    root.pointerPressed(240, 100);
    root.pointerDragged(240, 150);
    root.pointerPressed(20, 300);
    root.pointerPressed(479, 319);
    assertEquals("[2 2 null, 7 7 null, 6 6 null]", events.toString());
  }

  @Test
  public void rowsShareByWeightAndColumnsStackWithSpacing() {
    Container row = new Container();
    row.setLayout(new Layout(0, 1));
    row.getStyle().paddingLeft = row.getStyle().paddingRight = 5;
    Gap label = new Gap(1, 12), slider = new Gap(1, 18);
    label.getStyle().setWidth(4, 2);
    slider.getStyle().setWidth(6, 2);
    row.add(label);
    row.add(slider);
    Container column = new Container();
    column.setLayout(new Layout(6, 2));
    column.setBounds(0, 40, 110, 200);
    Gap top = new Gap(5, 30);
    column.add(top);
    column.add(row);
    column.layout();
    // As MainMenuScreen's settings rows: the row is as tall as its tallest child.
    assertBounds(0, 40, 110, 30, top);
    // The row starts 6 px below top (40 + 30 + 6 = 76), and the 100 px between its paddings splits
    // 4:6 into 40 and 60.
    assertBounds(0, 76, 110, 18, row);
    assertBounds(5, 76, 40, 18, label);
    assertBounds(45, 76, 60, 18, slider);
  }
}
