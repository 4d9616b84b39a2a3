/*
 * Shows a horizontally scrolling carousel of textured models, each drawn with a mirrored copy,
 * with the wrapped text of the entry nearest the centre below them. Positions are entry indices in
 * 16.16 fixed point. readState fills the per-entry arrays, onIdle sets a perspective projection
 * and loads each texture, onReady wraps the texts, and onHidden restores an orthographic
 * projection and disposes the textures. Key signals and drags move targetScroll, step eases
 * scrollPos toward it, and drawStars places each nearby entry by its distance from scrollPos. The
 * open button passes the current entry's title string to Platform.openUrl.
 */
package game;

import mojo.DataReader;
import mojo.Font;
import mojo.GlContext;
import mojo.Images;
import mojo.Matrix;
import mojo.Image;
import mojo.Platform;
import mojo.Rect;
import mojo.FontRenderer;
import mojo.Fonts;
import mojo.ui.Button;
import mojo.ui.Container;
import mojo.ui.Scene;
import mojo.util.Resources;
import mojo.util.MathUtil;

public final class CarouselMenu extends StarfieldScreen {

   /**
    * Set to the carousel most recently read in readState.
    */
   static CarouselMenu instance;
   // Per slot: x offset, y offset, angle in degrees, scale in percent, brightness.
   private static final int[] layoutTable = new int[]{-200, -40, 100, 50, 100, -140, -20, 75, 60, 180, 0, 0, 0, 100, 255, 140, -20, -75, 60, 180, 200, -40, -100, 50, 100};
   /**
    * Shared by every drawTile call and reset to identity before each of its two passes, so only
    * one tile is built in it at a time.
    */
   private static Matrix tempMatrix = new Matrix();
   /**
    * Scroll position when the current drag began, or -1 while no drag is active; onReady starts it
    * at -1.
    */
   private int dragStart;
   private String[] titles;
   private String[] descriptions;
   private int[] iconIds;
   private String[] texts;
   private Image[] models;
   /**
    * scrollPos and targetScroll are entry indices in 16.16, so 65536 is one entry; step moves
    * scrollPos toward targetScroll.
    */
   private int scrollPos;
   private int targetScroll;
   private FontRenderer font;
   /**
    * Pointer x at the start of the drag, in pixels.
    */
   private int dragAnchor;
   /**
    * Entry whose text is loaded in font; the starting -1 makes the first drawStars load one.
    */
   private int selectedIndex = -1;
   private final Matrix modelMatrix = new Matrix();
   private final Matrix projMatrix = new Matrix();


   // Draws the model and a dimmed mirror image of it.
   private static void drawTile(int centerX, int centerY, int pos, Image model) {
      // pos is a 16.16 slot position from 0 to 4. The integer part picks a layoutTable row of five
      // values, and the low 16 bits blend it toward the next row, which is clamped at row 4. For
      // pos 98304, slot is 1, nextSlot 2 and fraction 32768, so the rows starting at 5 and 10 are
      // mixed halfway.
      int slot = pos >> 16;
      int nextSlot = Math.min(slot + 1, 4);
      int from = slot * 5;
      int to = nextSlot * 5;
      int fraction = 65535 & pos;
      int x = centerX + MathUtil.lerp(layoutTable[from + 0], layoutTable[to + 0], fraction);
      int y = 190 + MathUtil.lerp(layoutTable[from + 1], layoutTable[to + 1], fraction);
      int degrees = MathUtil.lerp(layoutTable[from + 2], layoutTable[to + 2], fraction);
      // Scales degrees by 205887/180 for Matrix.rotate; 100 degrees gives 114381.
      int angle = degrees * 205887 / 180;
      // Turns the percentage into a 16.16 factor: 100 gives 65536 and 50 gives 32768.
      int scale = 65536 * MathUtil.lerp(layoutTable[from + 3], layoutTable[to + 3], fraction) / 100;
      int brightness = MathUtil.lerp(layoutTable[from + 4], layoutTable[to + 4], fraction);
      // The negated half width and full height are the model-space offset, so the model is placed
      // relative to its bottom centre.
      int originX = -model.getWidth() / 2;
      int originY = -model.getHeight();
      tempMatrix.identity();
      tempMatrix.rotate(angle);
      tempMatrix.translate(x << 16, y << 16, 0);
      tempMatrix.scale(scale, scale, scale);
      tempMatrix.preTranslate(originX << 16, originY << 16, 0);
      model.setColor(argb(brightness));
      model.draw(tempMatrix);
      // The second pass rebuilds the same transform with the y scale negated, drawing a vertically
      // flipped copy at a third of the brightness, which is 85 for the centre slot's 255.
      tempMatrix.identity();
      tempMatrix.rotate(angle);
      tempMatrix.translate(x << 16, y << 16, 0);
      tempMatrix.scale(scale, -scale, scale);
      tempMatrix.preTranslate(originX << 16, originY << 16, 0);
      model.setColor(argb(brightness / 3));
      model.draw(tempMatrix);
   }

   /**
    * Builds an opaque grey from a level of 0 to 255 by repeating it in the red, green and blue
    * bytes under alpha 0xFF; 100 gives 0xFF646464.
    */
   private static int argb(int level) {
      int color = -16777216;
      color |= level << 16;
      color |= level << 8;
      color |= level;
      return color;
   }

   @Override
   public final void onKey(int signal) {
      // Signal 17 moves one entry back and 18 one entry forward, clamped to the first and last
      // entry; 19 returns to ModeMenu. Only targetScroll changes here, and step eases the view
      // toward it.
      if(signal == 17) {
         this.targetScroll = Math.max(this.targetScroll - 65536, 0);
      } else if(signal == 18) {
         int count = this.descriptions.length;
         this.targetScroll = Math.min(this.targetScroll + 65536, count - 1 << 16);
      } else if(signal == 19) {
         GameManager.instance.switchScreen(ModeMenu.instance);
      }

   }

   @Override
   public final void onEvent(int x, Object source, Object e) {
      // The ids match those set in layoutScene.
      switch(((Button)source).getId()) {
      case 1:
         MenuFactory.tickSoundHome();
         GameManager.instance.switchScreen(ModeMenu.instance);
         break;
      case 2:
         // Adding 0x8000 before the shift rounds scrollPos to the nearest entry, so 98304 (1.5)
         // becomes 2.
         int current = this.scrollPos + '耀' >> 16;
         String url = this.titles[current];
         MenuFactory.tickSoundHome();
         Platform.openUrl(url);
      }

   }

   @Override
   protected final void layoutOverlay(Container scene) {
   }

   @Override
   protected final void layoutScene(Scene root, Container container) {
      // The back button gets id 1 and the open button id 2, and the margins between them are
      // zeroed.
      Button backButton = addLabel(container, null, Resources.getImage(8));
      backButton.getStyle().marginRight = 0;
      backButton.setId(1);
      backButton.setListener(this);
      Button openButton = addButton(container, null, Resources.getImage(10));
      openButton.getStyle().marginLeft = 0;
      openButton.setId(2);
      openButton.setListener(this);
   }

   @Override
   public final void readState(DataReader reader) {
      instance = this;
      // The stored start index becomes a 16.16 position, and targetScroll is set to match so the
      // view does not ease on entry.
      this.scrollPos = reader.readInt() << 16;
      this.targetScroll = this.scrollPos;
      // All five arrays share this count; models stay null until onIdle loads them.
      int count = reader.readIndex();
      this.titles = new String[count];
      this.descriptions = new String[count];
      this.iconIds = new int[count];
      this.texts = new String[count];
      this.models = new Image[count];

      for(int index = 0; index < count; ++index) {
         this.titles[index] = reader.readString();
         this.descriptions[index] = reader.readString();
         this.iconIds[index] = reader.readIndex();
         // Only texts is localized; titles and descriptions are kept as read.
         this.texts[index] = Platform.localize(reader.readString());
      }

   }

   @Override
   public final void onHidden() {
      super.onHidden();
      // Sets an orthographic projection over the frame in 16.16 units, with y flipped and the view
      // shifted by half the frame. It then disposes each loaded texture and leaves its slot null.
      int width = Platform.getFrameWidth() << 16;
      int height = Platform.getFrameHeight() << 16;
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      this.projMatrix.ortho(-halfWidth, halfWidth, -halfHeight, halfHeight, -65536, 65536);
      this.modelMatrix.identity();
      this.modelMatrix.preScale(65536, -65536, 65536);
      this.modelMatrix.preTranslate(-halfWidth, -halfHeight, 0);
      this.projMatrix.multiply(this.projMatrix, this.modelMatrix);
      GlContext.setProjection(this.projMatrix);
      int count = this.descriptions.length;

      // Nulling each slot lets a later onIdle load the texture again.
      for(int index = 0; index < count; ++index) {
         Image model = this.models[index];
         if(model != null) {
            model.dispose();
            model = null;
         }

         this.models[index] = model;
      }

   }

   @Override
   public final void onIdle() {
      super.onIdle();
      int width = Platform.getFrameWidth() << 16;
      int height = Platform.getFrameHeight() << 16;
      // Sets the perspective projection used while the carousel shows. The model matrix flips y
      // and moves the scene back by twice halfHeight, between the near plane at halfHeight and the
      // far plane at three times it.
      int quarterHeight = height / 4;
      int quarterWidth = width / 4;
      int halfHeight = height / 2;
      int farPlane = halfHeight * 3;
      this.projMatrix.perspective(quarterWidth, quarterHeight, halfHeight, farPlane);
      this.modelMatrix.identity();
      this.modelMatrix.preScale(65536, -65536, 65536);
      this.modelMatrix.preTranslate(-(width / 2), -halfHeight, halfHeight * -2);
      this.projMatrix.multiply(this.projMatrix, this.modelMatrix);
      GlContext.setProjection(this.projMatrix);
      int count = this.descriptions.length;

      for(int index = 0; index < count; ++index) {
         // Loads one texture per entry from its icon id. Listener runs onIdle before the screen
         // fades in, so the models are ready for drawStars. Each texture is cropped with the
         // bounds 0, 0, width - 1, height - 1.
         Image model = Platform.loadTexture(Resources.getName(this.iconIds[index]));
         model = Images.crop(model, 0, 0, model.getWidth() - 1, model.getHeight() - 1);
         this.models[index] = model;
      }

   }

   @Override
   protected final Rect createViewport() {
      return new Rect(0, 0, 0, 0);
   }

   @Override
   public final void onPointerReleased(int x, int y) {
      // dragStart is -1 when the press fell on the button strip, so a release there leaves the
      // scroll alone. Otherwise the release point is applied as a last drag before the snap: 98000
      // plus 32768, shifted down and back up, gives 65536.
      if(this.dragStart != -1) {
         this.onPointerDragged(x, y);
         // Snap to the nearest whole entry.
         this.targetScroll = this.targetScroll + '耀' >> 16 << 16;
      }

   }

   @Override
   protected final void onReady() {
      super.onReady();
      // Builds the button scene first, then wraps each text to 300 pixels, taking '|' as a line
      // break; drawStars later hands the wrapped text to the renderer.
      Scene layout = this.buildScene(0);
      this.setStage(layout);
      Font textFont = Fonts.get(3);
      int count = this.descriptions.length;

      for(int index = 0; index < count; ++index) {
         String text = this.texts[index];
         text = text.replace('|', '\n');
         this.texts[index] = textFont.wrapText(300, text);
      }

      // No drag is active until a press outside the button strip.
      this.dragStart = -1;
      this.font = textFont.newRenderer();
   }

   @Override
   public final void onPointerDragged(int x, int y) {
      if(this.dragStart != -1) {
         // Every 200 pixels dragged moves one entry, and dragging left scrolls forward: an anchor
         // of 300 and an x of 200 give 32768, half an entry. The result is clamped to the first
         // and last entry.
         int offset = 65536 * (this.dragAnchor - x) / 200;
         int count = this.descriptions.length;
         this.targetScroll = MathUtil.clamp(this.dragStart + offset, 0, count - 1 << 16);
      }

   }

   @Override
   public final void step() {
      // Moves at most 4096, a sixteenth of an entry, per step, so crossing one full entry takes 16
      // steps; a smaller gap is closed at once.
      this.scrollPos = MathUtil.clamp(this.targetScroll - this.scrollPos, -4096, 4096) + this.scrollPos;
   }

   @Override
   public final void drawStars() {
      GlContext.current.clear(0);
      // current is scrollPos rounded to the nearest entry.
      int centerX = screenWidth / 2;
      int count = this.descriptions.length;
      int current = this.scrollPos + '耀' >> 16;

      int index;
      int pos;
      // Left neighbours are drawn first, farthest first, then right neighbours from the farthest
      // inward, and the current entry last so it lies on top. pos puts an entry at slot 2 when it
      // equals scrollPos; with scrollPos 65536, entry 0 gets pos 65536, which is slot 1. The range
      // checks keep pos within 0 to 262144, the table's slots 0 to 4.
      for(index = Math.max(current - 2, 0); index < current; ++index) {
         pos = 131072 + (index << 16) - this.scrollPos;
         if(pos >= 0) {
            drawTile(centerX, 190, pos, this.models[index]);
         }
      }

      for(index = Math.min(current + 2, count - 1); index > current; --index) {
         pos = 131072 + (index << 16) - this.scrollPos;
         if(pos <= 262144) {
            drawTile(centerX, 190, pos, this.models[index]);
         }
      }

      drawTile(centerX, 190, 131072 + (current << 16) - this.scrollPos, this.models[current]);
      // The wrapped text is reset only when the centred entry changes.
      if(this.selectedIndex != current) {
         this.selectedIndex = current;
         String text = this.texts[current];
         this.font.setText(text, 16);
      }

      index = screenWidth / 2;
      this.font.draw(index, 200, 20);
   }

   @Override
   public final void onPointerPressed(int x, int y) {
      // Presses within the bottom 64 pixels go to the base class for the buttons and cancel any
      // drag; any other press starts a drag from the current position.
      if(y > screenHeight - 64) {
         this.dragStart = -1;
         super.onPointerPressed(x, y);
      } else {
         this.dragAnchor = x;
         this.dragStart = this.scrollPos;
      }

   }
}
