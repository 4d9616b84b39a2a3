/*
 * Static helpers: createButton returns a button whose id is the event code, reports to the given
 * listener and holds one unwrapped label of color -1. The tick methods fetch a SoundEffect by
 * registry position and call its rate-limited playIfDue.
 */
package game;

import mojo.EventListener;
import mojo.Font;
import mojo.ui.Button;
import mojo.ui.Label;

public final class MenuFactory {
  public static Button createButton(EventListener background, int event, String title, Font font, int width, int height) {
    Button button = new Button();
    button.setId(event);
    button.setListener(background);

    Label label = new Label();
    label.setText(title, font);
    label.setColor(-1);
    label.setAlignment(0);
    label.setWrapped(false);

    button.add(label);
    return button;
  }

  public static void tickSoundHome() {
    ((SoundEffect) EntityRegistry.getEntity(18)).playIfDue();
  }

  public static void tickSound(int entityId) {
    ((SoundEffect) EntityRegistry.getEntity(entityId)).playIfDue();
  }
}
