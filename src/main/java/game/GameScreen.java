/*
 * Runs the in-game screen as a frame-driven state machine: step advances frameCounter, steps every
 * active entity, then moves the state field through drop-in, play, chapter results, reward panel,
 * checkpoint restart and the closing sequence. onActivate draws the entities, then the overlays:
 * score popups, the score counter, a centre message, a speech-bubble menu and the results banner.
 * Input callbacks forward to the scene Blob only in the playing state; otherwise they advance the
 * menu or banner. Entities join and leave through registerSprite and removeSprite, which keep a
 * handle pool and a collision grid in step, and syncSprites copies the pool into the array that
 * step and onActivate walk. A nonzero menuState halts step's state machine, and load must run
 * before loadState, getProgress or the first level advance, since they read levels.
 */
package game;

import mojo.SpriteSheet;
import mojo.TextBuffer;
import mojo.VertexBuffer;
import mojo.Platform;
import mojo.GlContext;
import mojo.Fonts;

public final class GameScreen extends Listener {

  /**
   * Set to the running screen by onIdle, so other code can reach it through the class.
   */
  static GameScreen instance;

  boolean levelActive;
  Blob scene;
  int score;
  int gameMode;

  /**
   * Values used by the code: 0 after leaving for another screen, 1 paused by onHide, 2 waiting for
   * the drop-in, 3 waiting for the fly-out, 4 playing a level, 5 waiting for the chapter menu, 6
   * showing results, 7 reward panel, 8 fade overlay, 9 closing sequence.
   */
  private int state;
  private int previousState;
  private int startTime;
  private int savedMusicState;
  int resumeLevel;
  private int checkpointScore;
  /**
   * Filled by load, one entry per level; levelIndex is -1 before the first advanceLevel so the
   * increment lands on 0.
   */
  private TimedEvent[] levels;
  private int levelIndex;
  int frameCounter;
  int playSeconds;

  /**
   * Static, so it is created and initialised only once, in the first resetLevel, and then shared.
   */
  private static ScrollingBackground audioPlayer;

  /**
   * Prefix sums of each level's getCount, built lazily by getProgress; totalCount is the last sum.
   */
  private int[] cumulativeCounts;
  private int totalCount;

  /**
   * Owns the handles stored in each Entity.active; sprites is a snapshot copied from it by
   * syncSprites whenever sortNeeded is set.
   */
  private mojo.util.HandleList spritePool;
  private boolean sortNeeded;
  private int activeSpriteCount;
  private Entity[] sprites;
  /**
   * Kept in step with spritePool by registerSprite and removeSprite; step calls findPairs on it
   * once per frame.
   */
  private CollisionGrid spriteList;

  private SpriteEntity menuCallback;
  private int menuIndex;
  private int lastMenuTime;
  private mojo.FontRenderer menuSprite;
  private mojo.Font menuFont;
  private String[] menuText;
  private int menuX, menuY;
  /**
   * Menu phases: 0 off, 1 load the next item or close, 3 grow in, 2 hold, 4 shrink out, then back
   * to 1.
   */
  private int menuState;
  private int menuStartTime;

  private Pulse fadeOverlay = new Pulse();
  private mojo.FontRenderer counterSprite;
  private mojo.Font counterFont;
  private int lastCounterValue;
  private final TextBuffer textBuffer = new TextBuffer(32);
  private final String[] counterTexts = new String[2];

  // Each slot holds x, y, points and the frame it expires at.
  private int[] slotData = new int[16];
  /**
   * One renderer per popup slot, created on first use and reused; bit n of activeSlotMask marks
   * slot n live.
   */
  private mojo.FontRenderer[] slotSprites = new mojo.FontRenderer[4];
  private int activeSlotMask;

  private mojo.FontRenderer messageSprite;
  /**
   * 0 hidden, 2 slide in from the top, 1 hold, 3 grow and fade out; times are counted in frames
   * from messageStartTime.
   */
  private int messageState;
  private int messageStartTime;
  private int messageFadeOutTime;
  private int messageHoldTime;
  private int messageFadeInTime;

  private static int pressedKeyMask;
  static int screenWidth;
  static int screenHeight;

  /**
   * Sheet ids the reward panel picks from at random in step.
   */
  private static final int[] rewardSpriteIds = { 16, 17, 19 };

  private Launcher rewardPanel;
  private int bonusCount;
  private SoundEffect bannerDrawer;
  /**
   * 0 no banner, 2 revealing lines one at a time, 1 waiting for a tap or key, 3 hiding lines from
   * the last one up.
   */
  private int fadeState;
  private int fadeStartTime;
  private int bannerStep;
  private int bannerCount;
  private mojo.Font bannerFont;
  private int textY;
  /**
   * Eight parallel slots; the crash results path can add up to eight lines, which fills them
   * exactly.
   */
  private final int[] bannerStyles = new int[8];
  private final String[] bannerLeftTexts = new String[8];
  private final String[] bannerRightTexts = new String[8];
  private final mojo.FontRenderer[] bannerLeftSprites = new mojo.FontRenderer[8];
  private final mojo.FontRenderer[] bannerRightSprites = new mojo.FontRenderer[8];
  private Ship finishSprite;
  private int sequenceStep;

  private static VertexBuffer quadBuffer;
  private static int quadVertexCount;

  /**
   * Indexed by the crash count clamped to 5 and added to the score: 0 crashes give 500, 2 give
   * 125, five or more give 0.
   */
  private static final int[] crashPenalties = { 500, 250, 125, 60, 25, 0 };

  private static mojo.Matrix tmpMatrix = new mojo.Matrix();
  private mojo.Matrix spriteMatrix = new mojo.Matrix();
  private mojo.Matrix messageMatrix = new mojo.Matrix();

  private static final String[] messageArgs = new String[1];

  int shotsFired;
  int hits;
  int happiness;
  int baddiesTotal;
  int baddiesKilled;
  int crashes;
  int lifetimeCrashes;
  int lifetimeKills;
  int lifetimeHappiness;
  int rewardsEarned;
  int highScore;

  /**
   * Renderer pairs are allocated together the first time a slot is used and reused by later
   * banners. A null text leaves the old renderer text in place, but onActivate skips drawing
   * because it checks the stored string.
   */
  private void addBannerLine(int style, String left, String right) {
    bannerStyles[bannerCount] = style;
    bannerLeftTexts[bannerCount] = left;
    bannerRightTexts[bannerCount] = right;
    mojo.FontRenderer leftSprite = bannerLeftSprites[bannerCount];
    mojo.FontRenderer rightSprite = bannerRightSprites[bannerCount];
    if (leftSprite == null) {
      leftSprite = bannerFont.newRenderer();
      rightSprite = bannerFont.newRenderer();
      bannerLeftSprites[bannerCount] = leftSprite;
      bannerRightSprites[bannerCount] = rightSprite;
    }
    if (left != null) {
      leftSprite.setText(left, 0);
    }
    if (right != null) {
      rightSprite.setText(right, 0);
    }
    bannerCount++;
  }

  /**
   * Ignored while a message is already showing. It starts directly in the hold phase with 15
   * frames, then fades out over 10; callers may overwrite these timings right after.
   */
  private void showMessage(String text) {
    if (messageState == 0) {
      if (messageSprite == null) {
        messageSprite = Fonts.get(16).newRenderer();
      }
      messageSprite.setText(text, 0);
      messageStartTime = frameCounter;
      messageState = 1;
      messageHoldTime = 15;
      messageFadeInTime = 10;
      messageFadeOutTime = 10;
    }
  }

  /**
   * Draws the shared fan buffer built in onIdle; scale and position are whole pixels shifted into
   * 16.16 fixed point, and mode 6 is the GL triangle fan.
   */
  static void drawQuad(int x, int y, int scale) {
    GlContext gl = Platform.getGlContext();
    tmpMatrix.setScale(scale << 16, scale << 16);
    tmpMatrix.setTranslation(x << 16, y << 16);
    gl.setMatrix(tmpMatrix);
    gl.bindVertices(quadBuffer, 0, mojo.VertexFormat.POSITION);
    gl.drawArrays(6, 0, quadVertexCount);
  }

  /**
   * The id must name a StringTable entity; one entry is chosen at random via
   * MathUtil.random(length - 1).
   */
  private static String lookupString(int id) {
    StringTable table = (StringTable) EntityRegistry.getEntity(id);
    String[] texts = table.entries;
    return texts[(mojo.util.MathUtil.random(texts.length - 1))];
  }

  /**
   * Grows the snapshot array when the pool outgrows it and copies the live entries; while
   * sortNeeded is clear the previous snapshot and count stay in use.
   */
  private void syncSprites() {
    if (sortNeeded) {
      int count = spritePool.size();
      if (sprites.length < count) {
        sprites = new Entity[count];
      }
      spritePool.copyTo(sprites, 0, count);
      activeSpriteCount = count;
    }
  }

  /**
   * The first call allocates the pool, snapshot and grid. Later calls send message 2 to every
   * entity, drop it from the grid and clear the pool. The scene is then registered first,
   * per-level counters are zeroed and the screen enters state 2 with the Blob dropping in.
   * Lifetime totals and score are left alone.
   */
  private void resetLevel() {
    levelActive = true;
    sortNeeded = true;
    if (spritePool == null) {
      spritePool = new mojo.util.HandleList(256);
      sprites = new Entity[256];
      spriteList = new CollisionGrid();
    } else {
      syncSprites();
      int count = activeSpriteCount;
      Entity[] list = sprites;
      for (int i = 0; i < count; i++) {
        Entity sprite = list[i];
        sprite.active = 0;
        sprite.handleMessage(2, null);
        spriteList.remove(sprite);
      }
      // Set again because syncSprites above may have consumed the earlier flag, and the pool is
      // about to change.
      sortNeeded = true;
      spritePool.clear();
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
      }
    }
    screenWidth = Platform.getFrameWidth();
    screenHeight = Platform.getFrameHeight();
    if (audioPlayer == null) {
      audioPlayer = new ScrollingBackground();
      audioPlayer.init();
    }
    if (scene == null) {
      scene = new Blob();
    }
    registerSprite(scene);
    messageState = 0;
    activeSlotMask = 0;
    counterFont = Fonts.get(12);
    counterSprite = counterFont.newRenderer();
    // No real score equals -1, so the next onActivate rebuilds the counter text.
    lastCounterValue = -1;
    counterSprite.setColor(-2139062144);
    menuState = 0;
    fadeState = 0;
    savedMusicState = 2;
    audioPlayer.setFade(2);
    shotsFired = 0;
    hits = 0;
    happiness = 0;
    baddiesTotal = 0;
    baddiesKilled = 0;
    crashes = 0;
    state = 2;
    scene.dropIn();
  }

  /**
   * Past the last level it starts the closing sequence (state 9) with the win text as menu items.
   * Otherwise it resets the next level, enters play and records it as the checkpoint to resume
   * from.
   */
  private void advanceLevel() {
    levelIndex++;
    if (levelIndex >= levels.length) {
      state = 9;
      sequenceStep = 0;
      scene.clearTrail();
      scene.idle();
      StringTable winTable = (StringTable) EntityRegistry.getEntity(148);
      showMenuItems(winTable.entries);
      audioPlayer.setFade(2);
    } else {
      levels[levelIndex].onReset();
      state = 4;
      resumeLevel = levelIndex;
      checkpointScore = score;
    }
  }

  private void startFade() {
    fadeStartTime = frameCounter;
    fadeState = 3;
  }

  @Override
  public final void onKey(int key) {
    // Key 19 quits from any state; key 14 either skips to the next menu item or, once every
    // results line is shown, starts hiding the banner.
    if (key == 19) {
      quitToMenu();
    } else if (menuState != 0 && key == 14) {
      menuState = 1;
    } else if (state == 6 && fadeState == 1 && key == 14) {
      MenuFactory.tickSound(18);
      startFade();
    } else {
      // One bit per key, so keys must be below 32. onKeyReleased clears the bit.
      pressedKeyMask |= 1 << key;
    }
  }

  @Override
  public final void onTilt(int x, int y, int z) {
    // Tilt only steers while playing, and only when GameManager.vibrationOn is set.
    if (GameManager.vibrationOn && state == 4) {
      scene.tilt(x, y);
    }
  }

  /**
   * The score always gains dx + dy while playing. A popup showing "+dx" appears only when dy is
   * positive and a slot is free.
   */
  public final void addScore(int dx, int dy, int x, int y) {
    if (state != 4) return;
    int total = dx + dy;
    if (total == 0) return;
    score = total + score;
    if (dy > 0) {
      // The lowest clear bit of the mask is the first free slot; with mask 0b0101 this gives slot
      // 1 at base 4, and with all four bits set it gives 4, so no popup is shown.
      int freeSlot = mojo.util.Bits.lowestSetBit(~activeSlotMask);
      if (freeSlot >= 4) return;
      int base = freeSlot * 4;
      int[] data = slotData;
      int idx = base + 1;
      data[base] = x;
      data[idx] = y;
      data[idx + 1] = dx;
      // The popup lives 15 frames; onActivate clears its bit once frameCounter passes this.
      data[idx + 2] = frameCounter + 15;
      activeSlotMask |= 1 << freeSlot;
      TextBuffer buf = textBuffer;
      buf.clear();
      buf.appendChar('+');
      mojo.Numbers.append(buf, dx);
      mojo.FontRenderer slotSprite = slotSprites[freeSlot];
      if (slotSprite == null) {
        slotSprite = Fonts.get(15).newRenderer();
        slotSprites[freeSlot] = slotSprite;
      }
      slotSprite.setText(buf, 0);
    }
  }

  /**
   * The menu is drawn at the callback's position plus (x, y - 100). Setting menuState to 1 makes
   * the next onActivate load item 0; lastMenuTime is pushed 1000 frames back so the first item's
   * tick sound is never throttled.
   */
  public final void showMenu(SpriteEntity callback, int x, int y, String[] items) {
    menuCallback = callback;
    menuX = x;
    menuY = y - 100;
    menuFont = Fonts.get(13);
    if (menuSprite == null) {
      menuSprite = menuFont.newRenderer();
    }
    menuText = items;
    menuIndex = 0;
    menuState = 1;
    lastMenuTime = frameCounter - 1000;
    if (menuCallback == scene) {
      scene.bounceBack();
    }
  }

  /**
   * Writes a byte and then 13 ints; loadState must read them back in this exact order and width.
   */
  public final void saveState(mojo.util.DataBuffer state) {
    state.writeByte(resumeLevel);
    state.writeInt(checkpointScore);
    state.writeInt(shotsFired);
    state.writeInt(hits);
    state.writeInt(happiness);
    state.writeInt(baddiesTotal);
    state.writeInt(baddiesKilled);
    state.writeInt(crashes);
    state.writeInt(checkpointBonus);
    state.writeInt(lifetimeKills);
    state.writeInt(lifetimeHappiness);
    state.writeInt(rewardsEarned);
    state.writeInt(playSeconds);
    state.writeInt(highScore);
  }

  @Override
  public final void load(mojo.DataReader reader) {
    gameMode = reader.readInt();
    int count = reader.readIndex();
    levels = new TimedEvent[count];
    for (int i = 0; i < count; i++) {
      TimedEvent level = new TimedEvent();
      level.load(reader);
      levels[i] = level;
    }
  }

  public final void showMenuItems(String[] items) {
    // Anchors the menu on the scene, so it also bounces the Blob back and resumes it when the
    // items run out.
    showMenu(scene, 0, -50, items);
  }

  private int checkpointBonus;

  @Override
  public final void onHidden() {
    // startTime comes from onIdle; whole seconds are added to playSeconds and any remainder under
    // a second is dropped.
    int elapsed = (int) Platform.getUptimeMillis() - startTime;
    playSeconds = playSeconds + (elapsed / 1000);
    Platform.setFlag(3);
    if (GameManager.vibrationOn) {
      Platform.clearFlag(2);
    }
  }

  @Override
  public final void onKeyReleased(int key) {
    // Clears the bit set by onKey; a key of 32 or more would alias a lower bit because int shifts
    // wrap.
    pressedKeyMask &= ~(1 << key);
  }

  @Override
  public final void onPointerPressed(int x, int y) {
    // Any press during a menu skips to the next item; otherwise the press goes to the Blob, the
    // results banner or the ending text, depending on state.
    if (menuState != 0) {
      menuState = 1;
    } else {
      switch (state) {
        case 4:
          scene.onPress(x, y);
          break;
        case 6:
          if (fadeState == 1) {
            MenuFactory.tickSound(18);
            startFade();
          }
          break;
        case 9:
          if (sequenceStep == 6) {
            // Ends the "THE END" hold, so the message moves to its fade-out on a following frame.
            messageHoldTime = 0;
          }
          break;
      }
    }
  }

  /**
   * The pool handle becomes sprite.active, and step only steps entities whose active is nonzero.
   * onReset and message 1 run before the sprite joins the grid; the new sprite reaches the
   * iteration array at the next syncSprites.
   */
  public final void registerSprite(Entity sprite) {
    sortNeeded = true;
    sprite.active = spritePool.add(sprite);
    sprite.onReset();
    sprite.handleMessage(1, null);
    spriteList.insert(sprite);
  }

  /**
   * Mirrors saveState. levelIndex is set one below resumeLevel so the advanceLevel after the
   * drop-in lands on it; levelActive is false when every level was already done.
   */
  public final void loadState(mojo.util.DataBuffer state) {
    resumeLevel = state.readByte();
    checkpointScore = state.readInt();
    shotsFired = state.readInt();
    hits = state.readInt();
    happiness = state.readInt();
    baddiesTotal = state.readInt();
    baddiesKilled = state.readInt();
    crashes = state.readInt();
    checkpointBonus = state.readInt();
    lifetimeKills = state.readInt();
    lifetimeHappiness = state.readInt();
    rewardsEarned = state.readInt();
    playSeconds = state.readInt();
    highScore = state.readInt();
    score = checkpointScore;
    levelIndex = resumeLevel - 1;
    resetLevel();
    levelActive = resumeLevel < levels.length;
  }

  @Override
  public final void onIdle() {
    GameScreen.instance = this;
    startTime = (int) Platform.getUptimeMillis();
    if (quadBuffer == null) {
      int[] verts = new int[20];
      verts[0] = 0;
      verts[1] = 0;
      verts[2] = 65536;
      verts[3] = 0;
      // idx reaches 4 here: the centre pair and the first rim pair are already written.
      int idx = 1 + 1; // index after triangle-fan first pair
      idx = idx + 1;
      idx = idx + 1; // idx = 4 (sub-vertex start)
      int angle = 51471;
      // Seven more rim points at equal angle steps fill ints 4 to 17, and the last pair repeats
      // the first rim point to close the fan: 1 centre plus 9 rim points gives 10 vertices in 20
      // ints.
      for (int i = 1; i < 8; i++) {
        int cos = mojo.FixedMath.cos(angle);
        int sin = mojo.FixedMath.sin(angle);
        int next = idx + 1;
        verts[idx] = cos;
        idx = next + 1;
        verts[next] = sin;
        angle += 51471;
      }
      verts[idx] = 65536;
      verts[idx + 1] = 0;
      // Size is in bytes, four per int.
      quadBuffer = Platform.getGlContext().createVertexBuffer(verts.length * 4, 35044);
      quadBuffer.upload(verts, 0, 0, verts.length);
      quadVertexCount = 10;
    }
    Platform.clearFlag(3);
    if (GameManager.vibrationOn) {
      Platform.setFlag(2);
    }
  }

  /**
   * Returns the percent of all level counts reached by the end of levelNo, clamped to 1..100. With
   * counts 10, 20 and 30, the sums are 10, 30 and 60, so level 1 gives 30 * 100 / 60 = 50. The
   * sums are cached on first call.
   */
  public final int getProgress(int levelNo) {
    int running = 0;
    if (cumulativeCounts == null) {
      cumulativeCounts = new int[levels.length];
      for (int i = 0; i < levels.length; i++) {
        running += levels[i].getCount();
        cumulativeCounts[i] = running;
      }
      totalCount = running;
    }
    return mojo.util.MathUtil.clamp((cumulativeCounts[levelNo] * 100) / totalCount, 1, 100);
  }

  @Override
  public final void onPointerReleased(int x, int y) {
    if (state == 4) {
      scene.onRelease(x, y);
    }
  }

  /**
   * The entity stays in the current snapshot until the next syncSprites; zeroing active makes step
   * skip it meanwhile.
   */
  public final void removeSprite(Entity sprite) {
    sortNeeded = true;
    spritePool.remove(sprite.active);
    sprite.active = 0;
    sprite.handleMessage(2, null);
    spriteList.remove(sprite);
  }

  @Override
  public final void onActivate() {
    // Entities draw in two passes with different blend functions (onFinish first, then
    // onActivate), and the overlays after them share a third blend function.
    GlContext gl = GlContext.current;
    gl.setBlendFunc(1, 0);
    audioPlayer.onActivate();
    syncSprites();
    int count = activeSpriteCount;
    gl.setColor(0xFF000000);
    gl.bindTexture(0, null);
    for (int i = 0; i < count; i++) {
      sprites[i].onFinish();
    }
    gl.setBlendFunc(1, 1);
    for (int i = 0; i < count; i++) {
      sprites[i].onActivate();
    }
    gl.setBlendFunc(1, 771);
    // The first loop only clears expired bits and walks a copy of the mask, so clearing bits in
    // the field does not disturb the walk.
    if (activeSlotMask != 0) {
      int mask = activeSlotMask;
      int slot = mojo.util.Bits.lowestSetBit(mask);
      while (mask != 0) {
        int expiry = slotData[slot * 4 + 3];
        if (frameCounter > expiry) {
          activeSlotMask &= ~(1 << slot);
        }
        mask &= mask - 1; slot = mojo.util.Bits.lowestSetBit(mask);
      }
    }
    if (activeSlotMask != 0) {
      int mask = activeSlotMask;
      int slot = mojo.util.Bits.lowestSetBit(mask);
      while (mask != 0) {
        int base = slot * 4;
        int[] data = slotData;
        int idx = base + 1;
        int sx = data[base];
        int sy = data[idx];
        int expiry = slotData[idx + 1 + 1];
        // Scale runs between 4.0 and 1.0 in 16.16 as the remaining frames count down from 15. The
        // width and height are scaled the same way so the text stays centred on (sx, sy).
        int scale = mojo.util.MathUtil.lerp(262144, 65536, expiry - frameCounter, 15);
        mojo.FontRenderer slotSprite = slotSprites[slot];
        int w = slotSprite.getWidth() * scale / 65536;
        int h = slotSprite.getHeight() * scale / 65536;
        spriteMatrix.setScale(scale);
        spriteMatrix.setTranslation(((sx - w / 2) << 16), ((sy - h / 2) << 16));
        slotSprite.draw(spriteMatrix);
        mask &= mask - 1; slot = mojo.util.Bits.lowestSetBit(mask);
      }
    }
    if (lastCounterValue != score) {
      lastCounterValue = score;
      TextBuffer buf = textBuffer;
      buf.clear();
      // Zero-padded to six digits; the text is rebuilt only when the score changes.
      buf.appendPadded(score, '0', 6);
      counterSprite.setText(buf, 0);
    }
    counterSprite.draw(4, 4, 5);
    drawMessage:
    if (messageState != 0) {
      int cx = screenWidth / 2 << 16;
      int cy = screenHeight / 2 << 16;
      int scale;
      int alpha;
      int elapsed = frameCounter - messageStartTime;
      switch (messageState) {
        // While still holding, this case falls through to default and draws at full size. When the
        // hold ends, it switches to fade-out and still draws this frame at full size.
        case 1:
          if (elapsed >= messageHoldTime) {
            messageState = 3;
            messageStartTime = frameCounter;
            scale = 65536;
            alpha = 255;
            break;
          }
        default:
          scale = 65536;
          alpha = 255;
          break;
        case 2:
          if (elapsed >= messageFadeInTime) {
            messageState = 1;
          }
          // Slides the message down from the top edge to the screen centre while alpha rises from
          // 0.
          cy = mojo.util.MathUtil.lerp(0, screenHeight / 2, elapsed, messageFadeInTime) << 16;
          alpha = mojo.util.MathUtil.lerp(0, 255, elapsed, messageFadeInTime);
          scale = 65536;
          break;
        case 3:
          if (elapsed > messageFadeOutTime) {
            messageState = 0;
            break drawMessage;
          }
          // Alpha starts at 300 and is clamped to 255 below, so the text stays fully opaque early
          // in the fade-out while it grows to three times its size.
          alpha = mojo.util.MathUtil.lerp(300, 80, elapsed, messageFadeOutTime);
          scale = mojo.util.MathUtil.lerp(65536, 196608, elapsed, messageFadeOutTime);
          break;
      }
      alpha = Math.min(255, alpha);
      int halfW = messageSprite.getWidth() / 2 << 16;
      int halfH = messageSprite.getHeight() / 2 << 16;
      messageMatrix.setTransform(halfW, halfH, scale, scale);
      messageMatrix.translate(cx, cy);
      // The same value goes into all four bytes, giving white text premultiplied by alpha.
      messageSprite.setColor(alpha << 24 | alpha << 16 | alpha << 8 | alpha);
      messageSprite.draw(messageMatrix);
    }
    drawMenu:
    if (menuState != 0) {
      int elapsed = frameCounter - menuStartTime;
      int scale;
      int alpha;
      switch (menuState) {
        case 1:
          // When all items are shown the menu closes, and a scene-anchored menu resumes the Blob;
          // a skip via menuState 1 lands here too.
          if (menuIndex >= menuText.length) {
            menuState = 0;
            if (menuCallback == scene) {
              scene.resume();
            }
            break drawMenu;
          }
          String text = menuFont.wrapText(170, menuText[menuIndex]);
          menuSprite.setText(text, 16);
          menuStartTime = frameCounter;
          menuState = 3;
          menuIndex++;
          // The speech sound plays at most once per 50 frames, picking from a small range of sound
          // ids.
          if (menuCallback == scene && frameCounter - lastMenuTime > 50) {
            lastMenuTime = frameCounter;
            MenuFactory.tickSound(mojo.util.MathUtil.random(2) + 30);
          }
          break drawMenu;
        case 2:
          // After 3000 frames the item starts to shrink on its own. Before that it falls through
          // to default and holds at full size.
          if (elapsed >= 3000) {
            menuStartTime = frameCounter;
            menuState = 4;
            scale = 65536;
            alpha = 255;
            break;
          }
        default:
          scale = 65536;
          alpha = 255;
          break;
        case 3:
          scale = mojo.util.MathUtil.lerp(16384, 65536, elapsed, 8);
          alpha = mojo.util.MathUtil.lerp(0, 255, elapsed, 8);
          if (elapsed >= 8) {
            menuStartTime = frameCounter;
            menuState = 2;
          }
          break;
        case 4:
          scale = mojo.util.MathUtil.lerp(65536, 16384, elapsed, 8);
          alpha = mojo.util.MathUtil.lerp(255, 0, elapsed, 8);
          if (elapsed >= 8) {
            menuStartTime = frameCounter;
            menuState = 1;
            break drawMenu;
          }
      }
      // Follows the callback entity, reading c and f of its transform shifted down from 16.16
      // fixed point.
      int px = (menuCallback.transform.c >> 16) + menuX;
      int py = (menuCallback.transform.f >> 16) + menuY;
      mojo.Image bubble = mojo.util.Resources.getImage(0);
      // The bubble is anchored at its horizontal centre and 69 pixels down, so it scales about
      // that point.
      spriteMatrix.setTransform(bubble.getWidth() / 2 << 16, 69 << 16, scale, scale);
      spriteMatrix.translate(px << 16, py << 16);
      bubble.draw(spriteMatrix);
      spriteMatrix.setTransform(menuSprite.getWidth() / 2 << 16, menuSprite.getHeight() / 2 << 16, scale, scale);
      spriteMatrix.translate(px << 16, py << 16);
      menuSprite.setColor(alpha << 24);
      menuSprite.draw(spriteMatrix);
    }
    if (fadeState != 0) {
      int elapsed = frameCounter - fadeStartTime;
      int alpha;
      switch (fadeState) {
        case 1:
          // A very long wait after which the banner hides itself; until then this falls through to
          // draw at full alpha.
          if (elapsed >= 1000000) {
            startFade();
            alpha = 255;
            break;
          }
        default:
          alpha = 255;
          break;
        case 2:
          // Every 15 frames the next line starts fading in and plays the banner sound; after the
          // last line the banner waits in state 1.
          if (elapsed >= 15) {
            fadeStartTime = frameCounter;
            bannerStep++;
            if (bannerStep >= bannerCount) {
              fadeState = 1;
            } else {
              bannerDrawer.playIfDue();
            }
            elapsed = 0;
          }
          alpha = mojo.util.MathUtil.lerp(0, 255, elapsed, 15);
          break;
        case 3:
          // Hides one line every 4 frames, last line first; when none are left it clears fadeState
          // and returns, since the banner is the last thing drawn.
          if (elapsed >= 4) {
            fadeStartTime = frameCounter;
            bannerStep--;
            if (bannerStep < 0) {
              fadeState = 0;
              return;
            }
            elapsed = 0;
          }
          alpha = mojo.util.MathUtil.lerp(255, 0, elapsed, 4);
          break;
      }
      int y = textY;
      // Two columns 400 pixels apart, centred on the screen; left text is drawn at the left edge
      // and right text at the right edge.
      int left = (screenWidth - 400) / 2;
      int rightCol = (screenWidth + 400) / 2;
      int lineHeight = bannerFont.getHeight();
      for (int i = 0; i < bannerCount; i++) {
        int style = bannerStyles[i];
        String leftText = bannerLeftTexts[i];
        String rightText = bannerRightTexts[i];
        // Style 1 adds an 8 pixel gap above its line; style 2 is drawn green, others white.
        if (style == 1) {
          y += 8;
        }
        int color = style == 2 ? 0xFF00 : 0xFFFFFF;
        int bannerAlpha = i == bannerStep ? alpha : 255;
        // Colour channels are premultiplied by alpha; white at alpha 128 gives 0x80808080.
        int argb = (bannerAlpha << 24) | (((color >> 16) & 0xFF) * bannerAlpha / 255) << 16 | (((color >> 8) & 0xFF) * bannerAlpha / 255) << 8 | ((color & 0xFF) * bannerAlpha / 255);
        if (leftText != null) {
          mojo.FontRenderer leftSprite = bannerLeftSprites[i];
          leftSprite.setColor(argb);
          leftSprite.draw(left, y, 5);
        }
        if (rightText != null) {
          mojo.FontRenderer rightSprite = bannerRightSprites[i];
          rightSprite.setColor(argb);
          rightSprite.draw(rightCol, y, 6);
        }
        y += lineHeight;
        // Lines after the one being revealed or hidden are not drawn.
        if (i == bannerStep) {
          break;
        }
      }
    }
  }

  @Override
  public final void onPointerDragged(int x, int y) {
    if (state == 4) {
      scene.onDrag(x, y);
    }
  }

  @Override
  public final void step() {
    // State 1 is the pause from onHide; frameCounter stops too.
    if (state == 1) return;
    frameCounter++;
    // Collision pairs are found before entities step, so this frame's steps see this frame's
    // contacts.
    spriteList.findPairs();
    audioPlayer.step();
    syncSprites();
    int count = activeSpriteCount;
    Entity[] list = sprites;
    for (int i = 0; i < count; i++) {
      Entity sprite = list[i];
      if (sprite.active != 0) {
        sprite.step();
      }
    }
    // While a menu is up, entities still step but the state machine waits.
    if (menuState != 0) return;
    Blob blob = scene;
    switch (state) {
      case 2:
        if (!blob.isMoving()) {
          blob.activate();
          audioPlayer.setFade(1);
          advanceLevel();
        }
        break;
      case 3:
        if (!blob.isFlying()) {
          state = 6;
          bannerFont = Fonts.get(14);
          bannerDrawer = (SoundEffect) EntityRegistry.getEntity(28);
          bannerCount = 0;
          // Ten points per kill above half the total: 8 of 10 kills gives (8 - 5) * 10 = 30, and
          // fewer than half gives 0.
          int bonus = Math.max(0, baddiesKilled - baddiesTotal / 2) * 10;
          addBannerLine(1, Platform.localize("Baddies"), baddiesKilled + "/" + baddiesTotal);
          if (bonus > 0) addBannerLine(2, null, "+" + bonus);
          // Max guards a zero shot count. The accuracy bonus is nonzero only if hits exceed shots:
          // 6 of 8 gives 75%, and the bonus is 0.
          int accuracy = hits * 100 / Math.max(1, shotsFired);
          addBannerLine(1, Platform.localize("Accuracy"), accuracy + "%");
          int accuracyBonus = Math.max(0, accuracy - 100);
          if (accuracyBonus > 0) addBannerLine(2, null, "+" + accuracyBonus);
          addBannerLine(1, Platform.localize("Crashes"), String.valueOf(crashes));
          int crashIdx = Math.min(crashPenalties.length - 1, crashes);
          int crashPenalty = crashPenalties[crashIdx];
          if (crashPenalty > 0) addBannerLine(2, null, "+" + crashPenalty);
          // With 2 crashes, crashPenalties[2] adds 125.
          score = bonus + accuracyBonus + crashPenalty + score;
          addBannerLine(1, Platform.localize("New Score"), String.valueOf(score));
          int progress = getProgress(levelIndex);
          addBannerLine(1, Platform.localize("Game Progress"), progress + "%");
          int lineHeight = bannerFont.getHeight();
          int totalHeight = lineHeight * bannerCount + 40;
          textY = (screenHeight - totalHeight) / 2;
          fadeState = 2;
          fadeStartTime = frameCounter;
          bannerStep = 0;
          // Per-level tallies roll into lifetime totals and are zeroed for the next chapter; the
          // new score becomes the checkpoint before settings are saved.
          lifetimeCrashes += crashes;
          lifetimeKills += baddiesKilled;
          lifetimeHappiness += happiness;
          highScore = Math.max(highScore, score);
          shotsFired = 0;
          hits = 0;
          baddiesTotal = 0;
          baddiesKilled = 0;
          crashes = 0;
          happiness = 0;
          bannerDrawer.playIfDue();
          checkpointScore = score;
          GameManager.saveSettings();
        }
        break;
      case 4:
        TimedEvent level = levels[levelIndex];
        // isActive false ends the level: mode 0 gets a reward panel, other modes the happiness
        // results.
        if (!blob.isActive()) {
          blob.clearTrail();
          level.stopIfActive();
          if (gameMode == 0) {
            state = 7;
            // Picks one of the reward sheets and two random captions. bonusCount blocks the
            // checkpoint message when the results later finish, until a chapter end resets it.
            int pick = mojo.util.MathUtil.random(0, rewardSpriteIds.length - 1);
            rewardPanel = new Launcher();
            SpriteSheet asset = SpriteSheet.get(rewardSpriteIds[pick]);
            rewardPanel.setSheet(asset);
            counterTexts[0] = lookupString(151);
            counterTexts[1] = lookupString(152);
            rewardPanel.launch(counterTexts);
            registerSprite(rewardPanel);
            bonusCount++;
            rewardsEarned++;
          } else {
            state = 6;
            bannerFont = Fonts.get(14);
            bannerDrawer = (SoundEffect) EntityRegistry.getEntity(28);
            bannerCount = 0;
            int bonus = Math.max(0, baddiesKilled - baddiesTotal / 2) * 10;
            addBannerLine(1, Platform.localize("Baddies"), baddiesKilled + "/" + baddiesTotal);
            if (bonus > 0) addBannerLine(2, null, "+" + bonus);
            int accuracy = hits * 100 / Math.max(1, shotsFired);
            addBannerLine(1, Platform.localize("Accuracy"), accuracy + "%");
            int accuracyBonus = Math.max(0, accuracy - 100);
            if (accuracyBonus > 0) addBannerLine(2, null, "+" + accuracyBonus);
            addBannerLine(1, Platform.localize("Happiness"), String.valueOf(happiness));
            // Each happiness point adds 5 to the score.
            int happinessBonus = happiness * 5;
            if (happinessBonus > 0) addBannerLine(2, null, "+" + happinessBonus);
            score = bonus + accuracyBonus + happinessBonus + score;
            addBannerLine(1, Platform.localize("Total Score"), String.valueOf(score));
            int lineHeight = bannerFont.getHeight();
            int totalHeight = lineHeight * bannerCount + 32;
            // These results carry no progress line, so the block is centred with a smaller margin
            // and lifted 8 pixels.
            textY = (screenHeight - totalHeight) / 2 - 8;
            fadeState = 2;
            fadeStartTime = frameCounter;
            bannerStep = 0;
            bannerDrawer.playIfDue();
          }
        } else if (blob.isPlaying()) {
          level.step();
          if (level.isFinished()) {
            blob.clearTrail();
            // endsChapter decides whether completion stops at a menu and the state-5 results;
            // otherwise the next level starts at once.
            if (level.endsChapter) {
              bonusCount = 0;
              String msg = lookupString(153);
              Blob menuScene = scene;
              messageArgs[0] = msg;
              showMenu(menuScene, 0, -50, messageArgs);
              // State 5 waits for this menu to close. The checkpoint moves to the next level, so a
              // later restart resumes after this chapter.
              state = 5;
              resumeLevel = levelIndex + 1;
              checkpointScore = score;
            } else {
              advanceLevel();
            }
          }
        }
        break;
      case 5:
        if (menuState == 0) {
          // The Blob flies out; state 3 builds the results once it stops flying.
          state = 3;
          blob.dropOut();
          audioPlayer.setFade(2);
        }
        break;
      case 6:
        // Acts only after the banner is fully hidden. Mode 1 reports the score and leaves; other
        // modes drop the Blob back in for the next level.
        if (fadeState == 0) {
          if (gameMode == 1) {
            state = 0;
            levelActive = false;
            ScoreScreen.instance.returnScreen = ModeMenu.instance;
            ScoreScreen.instance.onScore(0, score);
            if (Platform.isOnline()) {
              GameManager.instance.switchScreen(ScoreScreen.instance);
            } else {
              GameManager.instance.switchScreen(ModeMenu.instance);
            }
          } else {
            state = 2;
            blob.dropIn();
            if (levelIndex > 0 && bonusCount == 0) {
              showMessage(Platform.localize("CHECKPOINT"));
            }
          }
        }
        break;
      case 7:
        if (!rewardPanel.isActive()) {
          state = 8;
          // Registered as an entity so step and onActivate drive the 40 frame fade.
          fadeOverlay.start(0, 255, 40);
          registerSprite(fadeOverlay);
        }
        break;
      case 8:
        if (fadeOverlay.isDone()) {
          removeSprite(fadeOverlay);
          // On the second visit the fade-in has finished. The first visit restarts from the
          // checkpoint: resetLevel unregisters everything and sets state 2, so the state is forced
          // back to 8 and the overlay is registered again to fade back in over 30 frames.
          if (blob.isActive()) {
            state = 2;
          } else {
            levelIndex = resumeLevel - 1;
            score = checkpointScore;
            resetLevel();
            state = 8;
            fadeOverlay.start(255, 0, 30);
            registerSprite(fadeOverlay);
          }
        }
        break;
      case 9:
        switch (sequenceStep) {
          case 0:
            if (menuState == 0) {
              sequenceStep = 1;
              // Spawns the finish ship at the horizontal centre, 128 pixels above the top, then
              // registers it by hand under the scene's handle instead of through registerSprite.
              finishSprite = (Ship) EntityRegistry.getEntity(14);
              int cx = screenWidth / 2 << 16;
              finishSprite.spawn(new ParticleEmitter(), cx, -8388608, 0, 32768, 0);
              Entity parent = scene;
              Entity sp = finishSprite;
              sortNeeded = true;
              sp.active = spritePool.add(parent.active, sp);
              sp.onReset();
              sp.handleMessage(1, null);
              spriteList.insert(sp);
              finishSprite.setCollision(0, 0);
            }
            break;
          case 1:
            int halfH = screenHeight / 2 << 16;
            // posY is compared in 16.16, so the ship stops at the vertical centre and the Blob
            // launches from just below it.
            if (finishSprite.posY >= halfH) {
              finishSprite.stopMoving();
              sequenceStep = 3;
              scene.launch(finishSprite.posX, finishSprite.posY + 8, 32768);
            }
            break;
          case 2:
            if (menuState == 0) {
              sequenceStep = 3;
              scene.launch(finishSprite.posX, finishSprite.posY, 32768);
            }
            break;
          case 3:
            if (!blob.isMoving()) {
              sequenceStep = 4;
              blob.fallOut();
            }
            break;
          case 4:
            if (!blob.isActive()) {
              sequenceStep = 5;
              // messageHoldTime is reused here as a 50-frame countdown before the final message;
              // showMessage accepts the new message only once messageState is back to 0.
              messageHoldTime = 50;
            }
            break;
          case 5:
            messageHoldTime--;
            if (messageHoldTime < 0) {
              sequenceStep = 6;
              showMessage(Platform.localize("THE END"));
              // Overrides the showMessage defaults: slide in over 30 frames, hold up to 3600.
              // onPointerPressed cuts the hold to 0.
              messageState = 2;
              messageHoldTime = 3600;
              messageFadeInTime = 30;
              messageFadeOutTime = 20;
            }
            break;
          case 6:
            if (messageState == 0) {
              state = 0;
              levelActive = false;
              GameManager.instance.switchScreen(ModeMenu.instance);
            }
            break;
        }
        break;
    }
  }

  @Override
  public final void onPointerMoved(int x, int y) {
    if (state == 4) {
      scene.nudge(x, y);
    }
  }

  /**
   * Leaves the state as it is; the switch presumably triggers onHide, which records it as a pause.
   */
  public final void quitToMenu() {
    scene.clearTrail();
    MenuFactory.tickSound(24);
    GameManager.instance.switchScreen(MainMenu.instance);
  }

  /**
   * Starts a fresh game from level 0. highScore and lifetimeCrashes are kept.
   */
  public final void restartLevel() {
    resumeLevel = 0;
    checkpointScore = 0;
    score = 0;
    levelIndex = -1;
    resetLevel();
    playSeconds = 0;
    lifetimeKills = 0;
    lifetimeHappiness = 0;
    rewardsEarned = 0;
  }

  public final boolean isMenuActive() {
    return menuState != 0;
  }

  @Override
  public final void onHide() {
    // onShown restores this state only if nothing changed state meanwhile.
    previousState = state;
    state = 1;
    // The music fade is saved here and restored by onShown; pausing also makes step return early,
    // freezing frameCounter and every timer derived from it.
    savedMusicState = audioPlayer.getFade();
    if (gameMode == 1) {
      // In mode 1 the score so far still counts toward the high score when the screen is hidden.
      highScore = Math.max(highScore, score);
    }
  }

  @Override
  public final void onShown() {
    if (state == 1) {
      state = previousState;
    }
    audioPlayer.setFade(savedMusicState);
  }
}
