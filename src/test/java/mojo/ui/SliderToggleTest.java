/*
 * Drives a Slider and a Toggle directly through press and drag, recording the code each change
 * sends its listener: the slider sends its new value, the toggle 1 or 0.
 */
package mojo.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import mojo.Image;
import org.junit.Test;

public class SliderToggleTest {
  private final List<Integer> events = new ArrayList<>();

  @Test
  public void sliderValueFollowsTheFingerAndStopsAtTheEnds() {
    Image knob = new Image();
    knob.width = 20;
    Slider slider = new Slider();
    slider.setImages(null, knob);
    slider.setMax(10);
    slider.setBounds(100, 0, 220, 20);
    slider.setListener((code, source, data) -> events.add(code));
    // The knob's centre runs from x 110 to 310, 20 px a step.
    slider.press(211, 5);
    // (211 - 110) / 20 and (219 - 110) / 20 both give step 5, so this drag sends nothing; 50 and
    // 600 clamp to 0 and 10, and 310 repeats 10.
    slider.drag(219, 5);
    slider.drag(50, 5);
    slider.drag(600, 5);
    slider.drag(310, 5);
    assertEquals(List.of(5, 0, 10), events);
  }

  @Test
  public void toggleFlipsAndSendsOneForOnAndZeroForOff() {
    Toggle toggle = new Toggle();
    toggle.setListener((code, source, data) -> events.add(code));
    toggle.press(0, 0);
    toggle.press(0, 0);
    assertEquals(List.of(1, 0), events);
  }
}
