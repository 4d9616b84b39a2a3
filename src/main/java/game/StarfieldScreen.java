/*
 * Runs a menu-style screen that sits over an animated starfield. `buildScene` assembles a `Scene`
 * from a centred overlay container and an optional full-screen container, which subclasses fill
 * through the `layoutOverlay` and `layoutScene` hooks. Input is forwarded to the stage once
 * `setStage` has run, and held keys are tracked in a static bitmask. The first `onIdle` loads the
 * images and seeds 20 stars into a static int array. `step` advances the shared frame counter, and
 * `drawStars` works out each star's position from its start point, velocity and age, respawning
 * any that have finished and left the screen.
 */
package game;

import mojo.FixedMath;
import mojo.Font;
import mojo.Fonts;
import mojo.Image;
import mojo.Matrix;
import mojo.Platform;
import mojo.Rect;
import mojo.Renderer;
import mojo.ui.Container;
import mojo.ui.ImageView;
import mojo.ui.Layout;
import mojo.ui.Navigator;
import mojo.ui.Button;
import mojo.ui.Scene;
import mojo.ui.Label;
import mojo.ui.Widget;
import mojo.util.Resources;
import mojo.util.MathUtil;

public class StarfieldScreen extends Listener {
   protected Scene stage;
   protected Listener background;
   private static int keyMask;
   static int frameCount;
   static int screenHeight;
   private static int animTime;
   // Eight ints per star: sprite, scale, x, y, velocity x, velocity y, start frame, lifetime.
   private static int[] starData;
   static int screenWidth;
   private static Image vignette;
   private static Image[] sprites;
   private static Matrix offscreen;
   private static Matrix matrix;

   public StarfieldScreen() {
      this.background = ModeMenu.instance;
   }

   /**
    * Text and image share one `Layout` object, so a panel holding both puts them under the same
    * alignment.
    */
   private static Button buildLabel(String text, Image image) {
      Button panel = new Button();
      Layout layout = new Layout();
      layout.setAlign(4);
      if(text != null) {
         Font font = Fonts.get(9);
         Label label = new Label();
         label.setText(text, font);
         label.setLayout(layout);
         panel.add(label);
      }

      if(image != null) {
         ImageView view = new ImageView();
         view.setImage(image);
         view.setLayout(layout);
         panel.add(view);
      }

      return panel;
   }

   /**
    * Differs from `addButton` only in the first argument passed to `Layout.of`.
    */
   public static Button addLabel(Container group, String text, Image image) {
      Button panel = buildLabel(text, image);
      panel.setLayout(Layout.of(1, 4));
      group.add((Widget)panel);
      return panel;
   }

   // Distance along the direction (dx, dy) from the centre to just past the screen edge.
   private static int clampRadius(int dx, int dy, int margin) {
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      // `+` binds tighter than `<<`, so the margin is added in pixels before the shift to fixed
      // point (65536 per pixel).
      int halfWidth = screenWidth / 2 + margin << 16;
      int halfHeight = screenHeight / 2 + margin << 16;
      // Dividing by the larger direction component lands the point on the side or top/bottom edge
      // plus the margin. On a 480x320 screen with margin 65, direction (1,0) gives 305 px, and a
      // 45° direction takes the height branch, giving about 225/0.707 ≈ 318 px.
      return absX > absY?FixedMath.div(halfWidth, absX):FixedMath.div(halfHeight, absY);
   }

   public static Widget addBackdrop(Container group) {
      return addLabel(group, null, Resources.getImage(2));
   }

   public static Button addButton(Container group, String text, Image image) {
      Button panel = buildLabel(text, image);
      panel.setLayout(Layout.of(2, 4));
      group.add((Widget)panel);
      return panel;
   }

   /**
    * Places a star just outside the screen, aims it at a random point within 130 px of the centre,
    * and stores its velocity and lifetime in the star's 8 slots.
    */
   private void initStar(int index) {
      int offset = index * 8;
      // Negative draws collapse to 0, so sprite 0 turns up more often than the other two.
      int spriteIndex = Math.max(0, MathUtil.random(-2, 2));
      int scale = MathUtil.random(32768, 98304);
      // The star's half-size in pixels is 65 times its scale, the same value `drawStars` uses, so
      // a star starts fully off screen.
      int margin = scale * 65 / 65536;
      int speed = MathUtil.lerp(65536, 16384, scale, 131072);
      int startAngle = MathUtil.random(0, 411774);
      int startCos = FixedMath.cos(startAngle);
      int startSin = FixedMath.sin(startAngle);
      int startRadius = clampRadius(startCos, startSin, margin);
      int centerX = screenWidth / 2 << 16;
      int centerY = screenHeight / 2 << 16;
      int startX = FixedMath.mul(startRadius, startCos) + centerX;
      int startY = FixedMath.mul(startRadius, startSin) + centerY;
      int targetAngle = MathUtil.random(0, 411774);
      int targetX = FixedMath.cos(targetAngle) * 130 + centerX;
      int targetY = FixedMath.sin(targetAngle) * 130 + centerY;
      int dx = targetX - startX;
      int dy = targetY - startY;
      int length = FixedMath.length(dx, dy);
      int dirX = FixedMath.div(dx, length);
      int dirY = FixedMath.div(dy, length);
      int velocityX = FixedMath.mul(speed, dirX);
      int velocityY = FixedMath.mul(speed, dirY);
      // Frames needed to cover twice the centre-to-edge distance along the flight direction, plus
      // one, which is enough to cross the screen.
      int lifetime = (FixedMath.div(clampRadius(dirX, dirY, margin) * 2, speed) >> 16) + 1;
      starData[offset++] = spriteIndex;
      starData[offset++] = scale;
      starData[offset++] = startX;
      starData[offset++] = startY;
      starData[offset++] = velocityX;
      starData[offset++] = velocityY;
      // Age is measured from the current frame, so the position formula in `drawStars` starts at
      // the spawn point.
      starData[offset++] = frameCount;
      starData[offset] = lifetime;
   }

   @Override
   public void onKey(int key) {
      // Java masks the shift count to 5 bits, so key codes share bits modulo 32.
      keyMask |= 1 << key;
   }

   protected void layoutOverlay(Container overlay) {
   }

   public final void setStage(Scene stage) {
      this.stage = stage;
   }

   protected void layoutScene(Scene root, Container scene) {
   }

   @Override
   public final void onKeyReleased(int key) {
      keyMask &= ~(1 << key);
   }

   @Override
   public void onPointerDragged(int x, int y) {
      if(this.stage != null) {
         this.stage.pointerDragged(x, y);
      }

   }

   @Override
   public void onIdle() {
      screenWidth = Platform.getFrameWidth();
      screenHeight = Platform.getFrameHeight();
      // `vignette` serves as the one-time guard; `drawStars` relies on this block having run for
      // `sprites`, `starData` and `offscreen`.
      if(vignette == null) {
         offscreen = new Matrix();
         offscreen.setScale(131072);
         vignette = Resources.getImage(14);
         sprites = new Image[3];
         sprites[0] = Resources.getImage(15);
         sprites[1] = Resources.getImage(16);
         sprites[2] = Resources.getImage(17);
         starData = new int[160];

         for(int star = 0; star < 20; ++star) {
            this.initStar(star);
            int offset = star * 8;
            // Spread the stars over their paths so they don't all start at the edge.
            int head = MathUtil.random(0, starData[offset + 7]);
            starData[offset + 6] -= head;
         }
      }

      // `onReady` is called on every idle tick until a stage has been set.
      if(this.stage == null) {
         this.onReady();
      }

   }

   protected Rect createViewport() {
      Rect viewport = new Rect();
      // For a 480x320 screen this gives a 336-wide area at left 72, with top 12 and height 288.
      int width = screenWidth * 70 / 100;
      int left = (screenWidth - width) / 2;
      int top = screenHeight * 4 / 100;
      viewport.set(left, top, width, screenHeight - top - 20);
      return viewport;
   }

   public final Scene buildScene(int id) {
      Scene root = new Scene();
      root.setId(id);
      root.setNavigator(new Navigator());
      root.setBounds(0, 0, screenWidth, screenHeight);
      Container scene = new Container();
      scene.setBounds(0, 0, screenWidth, screenHeight);
      scene.setLayout(Layout.FILL);
      Rect viewport = this.createViewport();
      Container overlay = new Container();
      overlay.setArea(viewport);
      overlay.setLayout(Layout.FILL);
      overlay.setPadding(0, 2);
      // The hooks run before the containers are attached, and `layout` runs last, after all
      // children are in place.
      this.layoutOverlay(overlay);
      this.layoutScene(root, scene);
      root.add((Widget)overlay);
      // The full-screen container is added after the overlay and only when a subclass put
      // something in it.
      if(!scene.isEmpty()) {
         root.add((Widget)scene);
      }

      root.layout();
      return root;
   }

   protected void onReady() {
   }

   @Override
   public void onActivate() {
      if(this.stage != null) {
         // Stars are drawn before the stage paints, so the UI ends up on top.
         this.drawStars();
         this.stage.paint();
      }
   }

   @Override
   public void onPointerPressed(int x, int y) {
      stage.pointerPressed(x, y);
   }

   @Override
   public void step() {
      ++frameCount;
      animTime += 33;
   }

   public void drawStars() {
      Renderer renderer = Renderer.instance;
      renderer.setBlendFunc(1, 771);
      renderer.setAlpha(75);
      Image centerSprite = sprites[0];
      int halfScreenWidth = screenWidth / 2;
      int halfScreenHeight = screenHeight / 2;
      int pivotX = centerSprite.getWidth() / 2 << 16;
      int pivotY = centerSprite.getHeight() / 2 << 16;
      matrix.setTransform(pivotX, pivotY, 131072, 131072);
      matrix.translate(halfScreenWidth << 16, halfScreenHeight << 16);
      centerSprite.draw(matrix);
      int offset = 0;

      for(int star = 0; star < 20; ++star) {
         int spriteIndex = starData[offset++];
         int scale = starData[offset++];
         int startX = starData[offset++];
         int startY = starData[offset++];
         int velocityX = starData[offset++];
         int velocityY = starData[offset++];
         // Ages run ahead of `lifetime` for the stars `onIdle` staggered, because their start
         // frame was moved into the past.
         int age = frameCount - starData[offset++];
         int lifetime = starData[offset++];
         int x = startX + velocityX * age;
         int y = startY + velocityY * age;
         // 4259840 is 65<<16, so this is 65 px times the scale, the same margin `initStar` used.
         int halfSize = FixedMath.mul(scale, 4259840);
         // A star past its lifetime keeps drawing while any part of it is still on screen. It is
         // respawned only once it is fully outside, and it is not drawn in that frame.
         if(age > lifetime) {
            int pixelX = x >> 16;
            int pixelY = y >> 16;
            int pixelHalfSize = halfSize >> 16;
            boolean visible = true;
            if(pixelX < -pixelHalfSize) {
               visible = false;
            } else if(pixelX > screenWidth + pixelHalfSize) {
               visible = false;
            } else if(pixelY < -pixelHalfSize) {
               visible = false;
            } else if(pixelY > screenHeight + pixelHalfSize) {
               visible = false;
            }

            if(!visible) {
               this.initStar(star);
               continue;
            }
         }

         matrix.setScale(scale);
         matrix.setTranslation(x - halfSize, y - halfSize);
         sprites[spriteIndex].draw(matrix);
      }

      // The vignette uses a different blend mode, and the mode is then set back to the one the
      // stars were drawn with.
      renderer.setBlendFunc(1, 1);
      vignette.draw(offscreen);
      renderer.setBlendFunc(1, 771);
   }

   public final void enterScreen() {
      playSound();
      // `background` is the listener captured at construction, and the sound starts before the
      // switch.
      GameManager.instance.switchScreen(this.background);
   }

   public static void playSound() {
      SoundEffect sound = (SoundEffect)EntityRegistry.getEntity(18);
      sound.playIfDue();
   }

   static {
      matrix = new Matrix();
   }
}
