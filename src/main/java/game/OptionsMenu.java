/*
 * Shows a localized, wrapped message above two image buttons, each leading to a screen given by
 * setOptions. Pressing a button plays a sound, passes 0 or 1 with the matching target to
 * handleMessage, and then switches GameManager to that target.
 */
package game;

import mojo.DataReader;
import mojo.Platform;
import mojo.Font;
import mojo.Fonts;
import mojo.ui.Button;
import mojo.ui.Gap;
import mojo.ui.Label;
import mojo.ui.Container;
import mojo.ui.Scene;
import mojo.ui.Style;
import mojo.util.Resources;

public final class OptionsMenu extends StarfieldScreen {

   /**
    * Holds the text already localized in readState.
    */
   private String textKey;
   private int leftIconId;
   private int rightIconId;
   private Listener leftTarget;
   private Listener rightTarget;


   @Override
   public final void onEvent(int x, Object source, Object e) {
      // Id 1 is the left button and id 2 the right one, as set in layoutScene; any other id does
      // nothing.
      int id = ((Button)source).getId();
      if(id == 1) {
         this.playSound();
         this.handleMessage(0, this.leftTarget);
         GameManager.instance.switchScreen(this.leftTarget);
      } else if(id == 2) {
         this.playSound();
         this.handleMessage(1, this.rightTarget);
         GameManager.instance.switchScreen(this.rightTarget);
      }

   }

   public final void setOptions(Listener leftScreen, Listener rightScreen) {
      this.leftTarget = leftScreen;
      this.rightTarget = rightScreen;
   }

   @Override
   protected final void layoutOverlay(Container scene) {
      // The message is wrapped to the container's full width with font 13, placed below a small
      // gap, and drawn in white (-1 is 0xFFFFFFFF).
      int width = scene.getBounds().width;
      scene.add(new Gap(0, 2));
      Style style = new Style();
      style.align = 5;
      style.marginTop = 3;
      style.marginBottom = 3;
      Font builder = Fonts.get(13);
      String text = builder.wrapText(width, this.textKey);
      Label label = new Label();
      label.setStyle(style);
      label.setText(text, builder);
      label.setColor(-1);
      label.setAlignment(16);
      scene.add(label);
   }

   @Override
   protected final void layoutScene(Scene root, Container container) {
      Button leftButton = addLabel(container, null, Resources.getImage(this.leftIconId));
      leftButton.setId(1);
      leftButton.setListener(this);
      Button rightButton = addButton(container, null, Resources.getImage(this.rightIconId));
      rightButton.setId(2);
      rightButton.setListener(this);
   }

   @Override
   public final void readState(DataReader reader) {
      this.textKey = Platform.localize(reader.readString());
      // The icon ids are fixed at 2 and 7 rather than read from the data.
      this.leftIconId = 2;
      this.rightIconId = 7;
   }

   @Override
   protected final void onReady() {
      Scene layout = this.buildScene(0);
      this.setStage(layout);
   }
}
