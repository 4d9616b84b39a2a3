/*
 * Draws every placeholder picture, sprite frame, glyph and sound with Java2D and javax.sound, and
 * packs the sprite frames and glyphs onto one page image. It then writes the binary tables that
 * index them with DataOutputStream, so every number is big-endian. main runs the steps in a fixed
 * order because they share static state. images() fills written, sprites() and glyphs() fill the
 * parallel sheets/anims/sheetNames lists, and pack() needs both to place frames and write
 * "atlases" and "sprites". fonts() uses the metrics glyphs() returns, and game() builds the
 * registry in type/body before writing it out.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.sampled.*;

/**
 * Writes everything in src/main/assets: the data tables (atlases, sprites, fonts, game, all
 * big-endian), the placeholder images, the glyph page and the sounds. Run from the project root:
 * java tools/MakeAssets.java
 */
public class MakeAssets {
  static final Path OUT = Paths.get("src/main/assets");
  /**
   * Loaded once in main; every text drawing derives its size and weight from it, so it must be set
   * before images() runs.
   */
  static Font face;

  // FILE ids (Resources.getName) 0..24, in id order.
  static final String[] FILES = {"menu_music.wav", "loading_music.wav", "click.wav", "hurt1.wav", "hurt2.wav", "hurt3.wav",
      "crash.wav", "quit.wav", "yum1.wav", "yum2.wav", "yum3.wav", "banner.wav", "blip1.wav", "blip2.wav", "blip3.wav",
      "explosion.wav", "pop.wav", "spark.wav", "repel.wav", "blast.wav", "carousel1.png", "carousel2.png", "splash1.png",
      "splash2.png", "background.png"};

  // IMAGE ids (Resources.getImage) 0..19: frame n of the sheet "images" is the whole picture IMAGES[n]. 3-6 are unused.
  static final String[] IMAGES = {"bubble.png", "share.png", "back.png", "back.png", "back.png", "back.png", "back.png",
      "yes.png", "back.png", "more.png", "open.png", "spinner.png", "tilt_on.png", "tilt_off.png", "vignette.png",
      "star1.png", "star2.png", "star3.png", "slider_bar.png", "slider_knob.png"};
  // Atlas pages: each picture once, then the page holding every sprite frame and glyph.
  static final List<String> PAGES = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(IMAGES)));
  /**
   * Filled by png(); pack() reads the size of each IMAGES picture from here, so images() has to
   * run before pack().
   */
  static final Map<String, BufferedImage> written = new HashMap<>();

  /**
   * GLYPHS then PUNCT gives 62 + 32 = 94 glyphs per size; this order is the glyph index used in
   * both glyphs() and fonts().
   */
  static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  static final String PUNCT = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
  static final int[] GLYPH_SIZES = {11, 15, 20};
  // Font id 0..16 -> glyph size index (0 small, 1 medium, 2 large).
  static final int[] FONT_SIZE = {0, 1, 0, 1, 0, 0, 0, 1, 2, 0, 1, 0, 0, 1, 1, 1, 2};

  /**
   * Parallel lists indexed by sheet id: the frames, the animation shorts (null marks the glyph
   * sheet) and the atlas name ("" for sprite sheets).
   */
  static List<List<BufferedImage>> sheets = new ArrayList<>();
  static List<int[]> anims = new ArrayList<>();
  static List<String> sheetNames = new ArrayList<>();
  /**
   * One slot per registry position, 154 in all; type[i] is written in the header and body[i] holds
   * the bytes of that position.
   */
  static int[] type = new int[154];
  static ByteArrayOutputStream[] body = new ByteArrayOutputStream[154];

  public static void main(String[] args) throws Exception {
    // Headless mode is set before any AWT class is touched, so drawing works without a display.
    System.setProperty("java.awt.headless", "true");
    // A fixed system font path; createFont throws if the file is absent, and nothing else is
    // written then.
    face = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
    Files.createDirectories(OUT);
    images();
    sprites();
    int[] fontMetrics = glyphs();
    pack();
    fonts(fontMetrics);
    game();
    sounds();
  }

  // ---- drawing helpers ----

  static BufferedImage img(int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Sets antialiasing for shapes and text plus a starting colour; callers such as glow and text
   * replace the colour or paint afterwards.
   */
  static Graphics2D g(BufferedImage b, int argb) {
    Graphics2D g = b.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(new Color(argb, true));
    return g;
  }

  /**
   * Copies one byte into red, green and blue under full alpha, e.g. 90 (0x5A) gives 0xFF5A5A5A.
   */
  static int grey(int level) {
    return 0xFF000000 | level * 0x010101;
  }

  static BufferedImage fill(int w, int h, int argb, Shape s) {
    BufferedImage b = img(w, h);
    Graphics2D g = g(b, argb);
    g.fill(s);
    g.dispose();
    return b;
  }

  static BufferedImage disc(int d, int argb) {
    return fill(d, d, argb, new Ellipse2D.Double(0, 0, d, d));
  }

  /**
   * The ellipse is inset by half the stroke width so the whole stroke stays inside d by d: d 64
   * and width 4 draw an ellipse at 2,2 of size 60.
   */
  static BufferedImage ring(int d, int width, int argb) {
    BufferedImage b = img(d, d);
    Graphics2D g = g(b, argb);
    g.setStroke(new BasicStroke(width));
    g.draw(new Ellipse2D.Double(width / 2.0, width / 2.0, d - width, d - width));
    g.dispose();
    return b;
  }

  /**
   * Puts the vertices on the circle of radius d/2 around the image centre, starting at angle turn.
   * Since y grows downward, turn π/2 puts the first vertex at the bottom middle, so a triangle
   * points down, and 4 sides with turn 0 give a diamond.
   */
  static Shape polygon(int d, int sides, double turn) {
    Path2D.Double p = new Path2D.Double();
    for(int i = 0; i < sides; i++) {
      double a = turn + i * 2 * Math.PI / sides;
      double x = d / 2.0 + d / 2.0 * Math.cos(a), y = d / 2.0 + d / 2.0 * Math.sin(a);
      if(i == 0) p.moveTo(x, y); else p.lineTo(x, y);
    }
    p.closePath();
    return p;
  }

  static void text(Graphics2D g, String s, float size, int argb, int cx, int cy) {
    g.setFont(face.deriveFont(Font.BOLD, size));
    g.setColor(new Color(argb, true));
    FontMetrics fm = g.getFontMetrics();
    // Centres horizontally by half the string width, and drops the baseline by half of ascent
    // minus descent so the letters sit around cy.
    g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
  }

  /**
   * A 12 px rounded rectangle with the word centred on it; the colour set by g() is overwritten by
   * text().
   */
  static BufferedImage button(int w, int h, int argb, String word, int textArgb, float size) {
    BufferedImage b = fill(w, h, argb, new RoundRectangle2D.Double(0, 0, w, h, 12, 12));
    Graphics2D g = g(b, argb);
    text(g, word, size, textArgb, w / 2, h / 2);
    g.dispose();
    return b;
  }

  static BufferedImage glow(int d, int rgb) {
    BufferedImage b = img(d, d);
    Graphics2D g = g(b, 0);
    // Radial gradient from the colour at full alpha in the middle to the same colour at alpha 0 at
    // radius d/2, since rgb carries no alpha byte.
    g.setPaint(new RadialGradientPaint(d / 2f, d / 2f, d / 2f, new float[] {0, 1},
        new Color[] {new Color(0xFF000000 | rgb, true), new Color(rgb, true)}));
    g.fillRect(0, 0, d, d);
    g.dispose();
    return b;
  }

  /**
   * Background, a disc of diameter h/2 centred horizontally at h/8 from the top, a big caption at
   * 3/4 height (size h/9) and a small one at 7/8 (size h/18); for 480 by 320 the big caption is
   * about 35.6 px.
   */
  static BufferedImage card(int w, int h, int bg, int fg, String big, String small) {
    BufferedImage b = fill(w, h, bg, new Rectangle(0, 0, w, h));
    Graphics2D g = g(b, fg);
    g.fill(new Ellipse2D.Double(w / 2 - h / 4, h / 8, h / 2, h / 2));
    text(g, big, h / 9f, 0xFFFFFFFF, w / 2, h * 3 / 4);
    text(g, small, h / 18f, 0xFFC0C0C0, w / 2, h * 7 / 8);
    g.dispose();
    return b;
  }

  static void png(String name, BufferedImage b) throws IOException {
    // Recorded before writing, so pack() can look up the picture by file name later.
    written.put(name, b);
    ImageIO.write(b, "png", OUT.resolve(name).toFile());
  }

  // ---- IMAGE pages 0..19 and the picture files 20..24 ----

  static void images() throws IOException {
    // A 138 px tall rounded body with a triangle below it reaching to 170, the full image height.
    BufferedImage bubble = img(200, 170);
    Graphics2D g = g(bubble, 0xFFFFF4D8);
    g.fill(new RoundRectangle2D.Double(0, 0, 200, 138, 30, 30));
    g.fill(new Polygon(new int[] {82, 118, 100}, new int[] {136, 136, 170}, 3));
    g.dispose();
    png("bubble.png", bubble);
    png("share.png", button(64, 40, 0xFF2F6FD0, "SHARE", 0xFFFFFFFF, 12));
    png("back.png", button(64, 40, 0xFF707070, "BACK", 0xFFFFFFFF, 12));
    png("yes.png", button(64, 40, 0xFF2FA040, "YES", 0xFFFFFFFF, 13));
    png("more.png", button(64, 40, 0xFF8040C0, "MORE", 0xFFFFFFFF, 12));
    png("open.png", button(64, 40, 0xFFD08020, "OPEN", 0xFFFFFFFF, 12));
    // Graded spokes, so a 30 degree turn shows.
    BufferedImage spinner = img(24, 24);
    g = g(spinner, 0);
    g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    for(int i = 0; i < 12; i++) {
      // Alpha rises by 20 per spoke, from 20 to 240, with spokes π/6 apart, so each spoke is a
      // distinct shade.
      g.setColor(new Color(255, 255, 255, 20 + i * 20));
      double a = i * Math.PI / 6;
      g.draw(new Line2D.Double(12 + 5 * Math.cos(a), 12 + 5 * Math.sin(a), 12 + 11 * Math.cos(a), 12 + 11 * Math.sin(a)));
    }
    g.dispose();
    png("spinner.png", spinner);
    png("tilt_on.png", button(64, 32, 0xFF40D040, "ON", 0xFF000000, 14));
    png("tilt_off.png", button(64, 32, 0xFF404040, "OFF", 0xFFA0A0A0, 14));
    // Drawn additively at twice the size: black adds nothing, the blue rim brightens the edges.
    BufferedImage vignette = fill(240, 160, 0xFF000000, new Rectangle(0, 0, 240, 160));
    g = g(vignette, 0);
    // Sixteen nested one-pixel rectangles whose blue falls from 96 at the outer edge to 6 at the
    // innermost, over the black fill.
    for(int i = 0; i < 16; i++) {
      g.setColor(new Color(0, 0, (16 - i) * 6));
      g.drawRect(i, i, 239 - 2 * i, 159 - 2 * i);
    }
    g.dispose();
    png("vignette.png", vignette);
    png("star1.png", glow(130, 0xA0C0FF));
    png("star2.png", glow(130, 0xFFE080));
    png("star3.png", glow(130, 0xFF90C0));
    png("slider_bar.png", fill(32, 8, 0xFF606080, new RoundRectangle2D.Double(0, 0, 32, 8, 6, 6)));
    BufferedImage knob = disc(24, 0xFFFFE060);
    g = g(knob, 0xFF806000);
    g.setStroke(new BasicStroke(2));
    g.draw(new Ellipse2D.Double(1, 1, 22, 22));
    g.dispose();
    png("slider_knob.png", knob);

    png("carousel1.png", card(128, 128, 0xFF204060, 0xFF40C0A0, "ENTRY 1", "carousel picture"));
    png("carousel2.png", card(128, 128, 0xFF503020, 0xFFE09040, "ENTRY 2", "carousel picture"));
    png("splash1.png", card(480, 320, 0xFF101830, 0xFF3050A0, "STUDIO CARD", "placeholder splash 1"));
    png("splash2.png", card(480, 320, 0xFF102010, 0xFF308040, "TITLE CARD", "loading..."));
    // Dark tile with a few dots away from the edges, so it repeats without seams.
    BufferedImage back = fill(256, 256, 0xFF080818, new Rectangle(0, 0, 256, 256));
    g = g(back, 0xFF303060);
    // The modulo keeps every dot between 10 and 239 plus at most 5 px, so none touches the 256 px
    // tile border.
    for(int i = 0; i < 12; i++) g.fillOval(10 + i * 53 % 230, 10 + i * 97 % 230, 3 + i % 3, 3 + i % 3);
    g.dispose();
    png("background.png", back);
  }

  // ---- sprite sheets: id = order of definition ----

  static void sheet(int[] anim, BufferedImage... frames) {
    // The sheet id is its position in these lists, so calls must stay in id order.
    sheets.add(new ArrayList<>(Arrays.asList(frames)));
    anims.add(anim);
    sheetNames.add("");
  }

  /**
   * One animation record of three values: first frame 0, last frame n-1, then 0; once() differs
   * only in writing 1 there.
   */
  static int[] loop(int frames) {
    return new int[] {0, frames - 1, 0};
  }

  static int[] once(int frames) {
    return new int[] {0, frames - 1, 1};
  }

  // A frame per step, each drawn by f(step) and getting dimmer.
  interface Frame { BufferedImage at(int step, int level); }

  static BufferedImage[] fade(int count, int from, int to, Frame f) {
    BufferedImage[] out = new BufferedImage[count];
    // Spreads the level linearly from from to to: fade(12, 255, 90) gives 255 at step 0 and 90 at
    // step 11. Math.max keeps a count of 1 from dividing by zero.
    for(int i = 0; i < count; i++) out[i] = f.at(i, from + (to - from) * i / Math.max(1, count - 1));
    return out;
  }

  /**
   * The first character picks both eyes ('o' filled, '-' line, 'x' cross, anything else an open
   * ring); the second picks the mouth.
   */
  static BufferedImage face(String look) {
    BufferedImage b = img(64, 64);
    Graphics2D g = g(b, 0xFFFFFFFF);
    g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    for(int x : new int[] {22, 42}) {
      switch(look.charAt(0)) {
        case 'o': g.fillOval(x - 3, 23, 7, 7); break;
        case '-': g.drawLine(x - 4, 26, x + 4, 26); break;
        case 'x': g.drawLine(x - 4, 22, x + 4, 30); g.drawLine(x - 4, 30, x + 4, 22); break;
        default: g.drawOval(x - 6, 20, 12, 12);
      }
    }
    switch(look.charAt(1)) {
      case '-': g.drawLine(24, 45, 40, 45); break;
      case ')': g.drawArc(22, 34, 20, 14, 180, 180); break;
      case '(': g.drawArc(22, 42, 20, 14, 0, 180); break;
      case 'o': g.drawOval(28, 41, 8, 8); break;
      default: g.drawOval(25, 38, 14, 14);
    }
    g.dispose();
    return b;
  }

  static void sprites() {
    // Each sheet() call takes the next id, so the trailing numbers are the ids these frames get.
    sheet(loop(1), fill(28, 28, 0xFFFF3030, polygon(28, 3, Math.PI / 2)));           // 0 ship kind 0, baddie: red triangle
    sheet(loop(1), fill(12, 12, 0xFFFF9020, polygon(12, 3, Math.PI / 2)));           // 1 kind 1, fragment: orange triangle
    sheet(new int[] {0, 0, 0, 1, 1, 0}, fill(32, 32, 0xFFC040FF, polygon(32, 4, 0)), // 2 kind 2, charger; cell 1 charging
        fill(32, 32, 0xFFFFB0FF, polygon(32, 4, 0)));
    sheet(loop(1), disc(20, 0xFF4080FF));                                             // 3 kind 3, drifter: blue disc
    sheet(loop(1), disc(40, 0xFF30B0A0));                                             // 4 kind 4, big: teal disc
    sheet(loop(1), fill(28, 28, 0xFFFF0060, new Rectangle(0, 0, 28, 28)));          // 5 kind 5, untouchable: red square
    sheet(loop(1), disc(16, 0xFF40FF40));                                             // 6 green piece
    sheet(loop(1), disc(64, 0xFFFFC040), ring(64, 4, 0xFFFFFFFF));                   // 7 finish: base, spinning ring
    sheet(loop(1), disc(40, 0xFFC0C0C0));                                             // 8 Hunter normal (tinted)
    sheet(once(12), fade(12, 255, 90, (i, l) -> ring(20 + i * 60 / 11, 3, grey(l)))); // 9 Hunter alert: repel ring
    sheet(once(8), fade(8, 255, 60, (i, l) -> disc(40, grey(l))));                   // 10 Hunter attack: blast
    sheet(once(4), fade(4, 255, 160, (i, l) -> disc(16 - i * 4, grey(l))));          // 11 spark
    sheet(once(6), fade(6, 255, 90, (i, l) -> disc(16 + i * 32 / 5, grey(l))));      // 12 explosion
    sheet(once(4), fade(4, 255, 90, (i, l) -> ring(48 + i * 16, 4, grey(l))));       // 13 pop
    sheet(once(4), fade(4, 200, 50, (i, l) -> disc(12, grey(l))));                   // 14 trail
    String[] looks = {"o-", "-(", "o)", "xo", "--", "Oo", "OO"};
    BufferedImage[] faces = new BufferedImage[7];
    for(int i = 0; i < 7; i++) faces[i] = face(looks[i]);
    sheet(loop(1), faces);                                                            // 15 blob face, frames 0..6
    // Creatures are narrower than 60 px, so the reward creature stops low enough for its lines to show.
    sheet(loop(1), disc(48, 0xFFFF80C0));                                             // 16 creature: pink disc
    sheet(loop(1), fill(48, 48, 0xFFFFA040, new RoundRectangle2D.Double(0, 0, 48, 48, 22, 22))); // 17 creature: orange
    BufferedImage spare = disc(4, 0xFF808080);
    sheet(loop(1), spare);                                                            // 18 spare
    sheet(loop(1), fill(48, 48, 0xFFA080FF, polygon(48, 8, Math.PI / 8)));           // 19 creature: violet octagon
    sheet(loop(1), spare);                                                            // 20 spare
    sheet(loop(1), spare);                                                            // 21 spare
    // 22 blob body: cell n = damage level n, blue when whole, red when broken.
    BufferedImage[] body = new BufferedImage[6];
    int[] cells = new int[18];
    for(int i = 0; i < 6; i++) {
      // Red rises while green and blue fall with each damage step: cell 0 is 0x3090E0, cell 5 is
      // 0xBC402C.
      body[i] = disc(96, 0xFF000000 | (0x30 + i * 0x1C) << 16 | (0x90 - i * 0x10) << 8 | (0xE0 - i * 0x24));
      cells[i * 3] = i;
      cells[i * 3 + 1] = i;
    }
    // Six animation records, each {i, i, 0}, one per damage cell.
    sheet(cells, body);
  }

  // Glyph frames of the "font" sheet (id 23): GLYPHS then PUNCT for each size. Returns per size: height, space width.
  static int[] glyphs() {
    // Each size renders all 94 characters with the glyph's ascent as baseline and a cell height of
    // ascent plus descent; metrics holds that height and the space width at s*2 and s*2+1.
    List<BufferedImage> frames = new ArrayList<>();
    int[] metrics = new int[GLYPH_SIZES.length * 2];
    Graphics2D probe = g(img(1, 1), 0);
    for(int s = 0; s < GLYPH_SIZES.length; s++) {
      Font f = face.deriveFont((float) GLYPH_SIZES[s]);
      FontMetrics fm = probe.getFontMetrics(f);
      int h = fm.getAscent() + fm.getDescent();
      metrics[s * 2] = h;
      metrics[s * 2 + 1] = fm.charWidth(' ');
      for(char c : (GLYPHS + PUNCT).toCharArray()) {
        // A BufferedImage cannot be zero pixels wide, so a character with no advance still gets a
        // 1 px frame.
        BufferedImage b = img(Math.max(1, fm.charWidth(c)), h);
        Graphics2D g = g(b, 0xFFFFFFFF);
        g.setFont(f);
        g.drawString(String.valueOf(c), 0, fm.getAscent());
        g.dispose();
        frames.add(b);
      }
    }
    sheets.add(frames);
    anims.add(null);
    sheetNames.add("font");
    return metrics;
  }

  // Shelf-packs every frame onto one 512 wide page, then writes sprites.png, "atlases" and "sprites".
  static void pack() throws IOException {
    // all lists frames sheet by sheet in the same order as the loop below, so the running index f
    // matches px/py.
    List<BufferedImage> all = new ArrayList<>();
    for(List<BufferedImage> s : sheets) all.addAll(s);
    Integer[] order = new Integer[all.size()];
    for(int i = 0; i < order.length; i++) order[i] = i;
    // Tallest first; object sort is stable, so equal heights keep sheet order.
    Arrays.sort(order, (a, b) -> all.get(b).getHeight() - all.get(a).getHeight());
    int[] px = new int[order.length], py = new int[order.length];
    int x = 0, y = 0, row = 0;
    for(int i : order) {
      BufferedImage b = all.get(i);
      // Shelf packing with a 1 px gap on both axes: widths 200, 300 and 20 land at x 0 and 201,
      // then 20 would reach 522 > 512, so it starts a new row at y = tallest in the row + 1.
      if(x + b.getWidth() > 512) {
        x = 0;
        y += row + 1;
        row = 0;
      }
      px[i] = x;
      py[i] = y;
      x += b.getWidth() + 1;
      row = Math.max(row, b.getHeight());
    }
    // Height ends at the last row's top plus its tallest frame; the width stays 512 whatever the
    // frames are.
    BufferedImage page = img(512, y + row);
    Graphics2D g = page.createGraphics();
    for(int i = 0; i < order.length; i++) g.drawImage(all.get(i), px[i], py[i], null);
    g.dispose();
    png("sprites.png", page);
    // The page comes after the distinct IMAGES pictures, so it is always the last page index, the
    // one every sprite and glyph frame names below.
    PAGES.add("sprites.png");

    DataOutputStream atlas = open("atlases");
    atlas.writeInt(PAGES.size());
    for(String p : PAGES) atlas.writeUTF(p);
    // One more than the frame sheets, for the "images" sheet appended after the loop.
    atlas.writeInt(sheets.size() + 1);
    DataOutputStream spr = open("sprites");
    // Counts only the sprite sheets: the glyph sheet is the one entry with null animation and is
    // skipped below.
    spr.writeInt(sheets.size() - 1);
    int f = 0;
    for(int s = 0; s < sheets.size(); s++) {
      atlas.writeUTF(sheetNames.get(s));
      atlas.writeInt(sheets.get(s).size());
      boolean glyph = anims.get(s) == null;
      int half = 0, halfH = 0;
      for(BufferedImage b : sheets.get(s)) {
        int w = b.getWidth(), h = b.getHeight();
        // Seven shorts per frame: page, x, y, width, height, then minus half the size for sprite
        // frames, or 0, 0 for glyphs.
        shorts(atlas, PAGES.size() - 1, px[f], py[f], w, h, glyph ? 0 : -w / 2, glyph ? 0 : -h / 2);
        half = Math.max(half, w / 2);
        halfH = Math.max(halfH, h / 2);
        f++;
      }
      if(glyph) continue;
      spr.writeInt(s);
      // Bounds are the largest half width and half height over the sheet's frames, followed by the
      // animation records.
      shorts(spr, -half, -halfH, half, halfH);
      int[] a = anims.get(s);
      spr.writeInt(a.length / 3);
      shorts(spr, a);
    }
    // Sheet 24, "images": IMAGE n is its frame n, the whole of its own page.
    atlas.writeUTF("images");
    atlas.writeInt(IMAGES.length);
    // One frame per IMAGES entry covering its whole page; repeated names such as back.png point at
    // the same page.
    for(String name : IMAGES) {
      BufferedImage b = written.get(name);
      shorts(atlas, PAGES.indexOf(name), 0, 0, b.getWidth(), b.getHeight(), 0, 0);
    }
    atlas.close();
    spr.close();
  }

  static DataOutputStream open(String name) throws IOException {
    return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(OUT.resolve(name))));
  }

  static void shorts(DataOutputStream o, int... v) throws IOException {
    for(int s : v) o.writeShort(s);
  }

  static void ints(DataOutputStream o, int... v) throws IOException {
    for(int i : v) o.writeInt(i);
  }

  static void strings(DataOutputStream o, String... v) throws IOException {
    o.writeInt(v.length);
    for(String s : v) o.writeUTF(s);
  }

  // ---- "fonts": 17 BitmapFont records over the three glyph sizes ----

  static void fonts(int[] metrics) throws IOException {
    // One record per FONT_SIZE entry, named font0 to font16, sharing the glyph frames of their
    // size.
    DataOutputStream o = open("fonts");
    int glyphCount = GLYPHS.length() + PUNCT.length();
    o.writeInt(FONT_SIZE.length);
    for(int id = 0; id < FONT_SIZE.length; id++) {
      int s = FONT_SIZE[id];
      o.writeUTF("font" + id);
      o.writeBoolean(true);   // numbers
      o.writeBoolean(false);  // accents
      o.writeBoolean(true);   // uppercase
      o.writeBoolean(true);   // lowercase
      o.writeUTF(PUNCT);
      // ascent = glyph cell height, baseline = 0, descent = line gap, spacing, space width, offsetX, offsetY
      shorts(o, metrics[s * 2], 0, 2, 0, metrics[s * 2 + 1], 0, 0);
      o.writeBoolean(false);
      o.writeInt(glyphCount);
      // Glyph i of size s is frame s*94 + i of the font sheet, e.g. font 8 (size 2) starts at
      // frame 188.
      for(int i = 0; i < glyphCount; i++) shorts(o, 0, s * glyphCount + i);
    }
    o.close();
  }

  // ---- "game": the registry ----

  static DataOutputStream at(int pos, int t) {
    // Replaces any earlier body at that position, so writing a position twice keeps only the last.
    type[pos] = t;
    body[pos] = new ByteArrayOutputStream();
    return new DataOutputStream(body[pos]);
  }

  static void particle(int pos, int rgb, int sheet, int sound) throws IOException {
    // Four ints after the fixed 100: colour, sheet, then sound.
    ints(at(pos, 13), 100, rgb, sheet, sound);
  }

  static void ship(int pos, int t, int kind, int sheet, int power, int radius, int effect, int chance, int... children)
      throws IOException {
    DataOutputStream o = at(pos, t);
    // The children count precedes the children, e.g. ship(7, ...) ends with 2, 8, 8.
    ints(o, kind, sheet, power, radius, effect, chance, children.length);
    ints(o, children);
  }

  // Records of five shorts: speed (px/s), frames, fire every n frames, chance %, spawner.
  static void emitter(int pos, int... records) throws IOException {
    DataOutputStream o = at(pos, 14);
    // The record count is records.length / 5, so a trailing partial record would be written but
    // not counted.
    o.writeInt(records.length / 5);
    shorts(o, records);
  }

  // A level: frames before and after its ships, intro lines, whether it ends a chapter, emitter.
  static void level(DataOutputStream o, boolean endsChapter, int emitter, String... intro) throws IOException {
    // The fixed 15 is written first, then the intro lines with their count, the chapter flag and
    // the emitter position.
    o.writeInt(15);
    strings(o, intro);
    o.writeBoolean(endsChapter);
    o.writeInt(emitter);
  }

  static void game() throws IOException {
    // Position 0 holds the help text; o is reused below for later positions.
    DataOutputStream o = at(0, 7);
    String[] help = {"0Help - version", "1How to play",
        "2Smash baddies before they hit the blob, and let it eat green pieces.",
        "2Tap away from the blob to push ships off. Hold until the orb turns yellow, then let go to blast them.",
        "2Hold or drag the blob to move it. Double-tap it for the menu. Tilt the device when Tilting is on.",
        "2Modes: JOURNEY has levels, checkpoints and an ending. SURVIVAL lasts until the blob breaks.",
        "1Credits", "2Placeholder art and sounds. Link: http://example.com/credits"};
    o.writeInt(help.length);
    for(String line : help) {
      // The leading digit becomes a byte and the rest a UTF string: "1How to play" gives 1 then
      // "How to play".
      o.writeByte(line.charAt(0) - '0');
      o.writeUTF(line.substring(1));
    }
    particle(1, 0xFFE080, 11, 29);
    particle(2, 0xFF8040, 12, 3);
    particle(4, 0xFFFFFF, 13, 23);
    particle(145, 0x80FF80, 14, 29);
    // Sound effects: registry position, FILE id.
    int[] sounds = {3, 15, 5, 18, 6, 19, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 16, 24, 7, 25, 8, 26, 9, 27, 10, 28, 11,
        29, 17, 30, 12, 31, 13, 32, 14};
    // Pairs are read two at a time; each position gets a byte 1 and the FILE id.
    for(int i = 0; i < sounds.length; i += 2) {
      o = at(sounds[i], 10);
      o.writeByte(1);
      o.writeInt(sounds[i + 1]);
    }
    ship(7, 15, 0, 0, 100, 14, 2, 30, 8, 8);
    ship(8, 15, 1, 1, 100, 6, 2, 10);
    ship(9, 15, 2, 2, 100, 16, 2, 50, 8, 8, 8);
    ship(10, 15, 3, 3, 100, 10, 2, 50);
    ship(11, 15, 4, 4, 100, 20, 2, 100, 7, 8, 8);
    ship(16, 15, 5, 5, 100, 14, 2, 0);
    ship(82, 15, 3, 6, 100, 8, 1, 0);
    ship(14, 16, 3, 7, 600, 32, 2, 0);
    ints(at(12, 12), 20, 8, 9, 5, 10, 6);
    // Spawners: 33 baddie, 34 charger, 35 harmless mix, 36 untouchable.
    ints(at(33, 9), 1, 1, 7);
    ints(at(34, 9), 1, 1, 9);
    ints(at(35, 9), 2, 3, 10, 1, 11);
    ints(at(36, 9), 1, 1, 16);
    // JOURNEY: levels 1 and 2 deal at most 4 each and the damage adds up, so an idle blob breaks in
    // level 2 (surely when held in place), then passes level 2 from its checkpoint; level 3 deals at most 4.
    emitter(40, 90, 4, 1, 100, 33, 60, 30, 15, 100, 35);
    emitter(41, 60, 30, 15, 100, 35, 90, 2, 1, 100, 34);
    emitter(42, 60, 30, 15, 100, 35, 90, 1, 1, 100, 36, 90, 2, 1, 100, 33);
    // SURVIVAL: damage keeps adding up, and level 3 sends ships that cannot be blasted for an hour
    // (four records of 27000 frames), so a run ends only when the blob breaks.
    emitter(43, 90, 3, 1, 100, 33, 60, 30, 15, 100, 35);
    emitter(44, 90, 2, 1, 100, 34, 60, 20, 10, 100, 35);
    // 27000 still fits a signed short; four records of 27000 frames are 108000 frames, 3600 s at
    // 30 frames a second.
    emitter(45, 90, 27000, 10, 100, 36, 90, 27000, 10, 100, 36, 90, 27000, 10, 100, 36, 90, 27000, 10, 100, 36);
    o = at(13, 17);
    ints(o, 0, 3);
    level(o, false, 40, "Level 1: ships come from the edges. Tap near them to push them away.");
    level(o, true, 41, "Level 2: purple chargers hit hard. Hold, then let go to blast them.");
    level(o, true, 42, "Level 3: the last level. Red squares cannot be blasted.");
    o = at(15, 17);
    ints(o, 1, 3);
    level(o, false, 43, "Survival: keep the blob whole as long as you can.");
    level(o, false, 44);
    level(o, false, 45);
    o = at(17, 19);
    ints(o, 0, 2);
    o.writeUTF("http://example.com/entry-one");
    o.writeUTF("carousel entry one");
    o.writeInt(20);
    o.writeUTF("Entry one: a sample link.|Press OPEN to visit it.");
    o.writeUTF("http://example.org/entry-two");
    o.writeUTF("carousel entry two");
    o.writeInt(21);
    o.writeUTF("Entry two: another sample link.|Drag or use left and right to browse.");
    at(146, 8).writeUTF("Start a new game? The current run will be lost.");
    strings(at(148, 18), "Ending, line 1: every level is done!", "Ending, line 2: here comes the finish object.");
    strings(at(149, 18), "Share description, start: journey $1% done.", "Share description, halfway: journey $1% done.",
        "Share description, finished: journey $1% done.");
    strings(at(150, 18), "Share caption: $1 plays a blob game.", "Share caption: $1 shares a blob score.");
    strings(at(151, 18), "Reward, first line: oh no, the blob broke!", "Reward, first line: that blob is in pieces.");
    strings(at(152, 18), "Reward, second line: back to the last checkpoint.");
    strings(at(153, 18), "Level complete: well done!", "Level complete: on to the next one.");

    DataOutputStream out = open("game");
    // Layout: the position count, all 154 types, then every body back to back with no lengths, so
    // a reader must know each type's size.
    out.writeInt(type.length);
    // Free positions are empty spawners: one int, never fetched.
    for(int i = 0; i < type.length; i++) {
      // Fills each unset position before its type is written, so the header and the bodies always
      // cover all 154 positions.
      if(body[i] == null) ints(at(i, 9), 0);
      out.writeInt(type[i]);
    }
    for(ByteArrayOutputStream b : body) b.writeTo(out);
    out.close();
  }

  // ---- sounds: 8 kHz, 8-bit mono WAV ----

  static void wav(int file, double[] samples) throws IOException {
    byte[] b = new byte[samples.length];
    // Clamps to -1..1 and maps onto unsigned bytes around 128 at amplitude 100: 1 gives 228, -1
    // gives 28.
    for(int i = 0; i < b.length; i++) b[i] = (byte) (128 + Math.round(100 * Math.max(-1, Math.min(1, samples[i]))));
    // 8000 Hz, 8-bit, mono, unsigned, little-endian, matching the bytes built above.
    AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length), AudioFileFormat.Type.WAVE,
        OUT.resolve(FILES[file]).toFile());
  }

  /**
   * A fixed seed makes the noisy sounds come out identical on every run, as long as the tone()
   * calls keep their order.
   */
  static Random noise = new Random(1);

  // A sweep from f0 to f1 Hz with a falling envelope; mix is the share of noise.
  static double[] tone(double secs, double f0, double f1, double mix) {
    // 8000 samples per second, truncated: 0.04 s gives 320 samples.
    double[] s = new double[(int) (8000 * secs)];
    double phase = 0;
    for(int i = 0; i < s.length; i++) {
      double t = (double) i / s.length;
      // The phase is accumulated at the swept frequency, so the wave stays continuous while the
      // pitch slides from f0 to f1.
      phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / 8000;
      // A linear fade to silence over the sound, with a 40-sample (5 ms) ramp at the start to
      // avoid a click.
      s[i] = ((1 - mix) * Math.sin(phase) + mix * (noise.nextDouble() * 2 - 1)) * (1 - t) * Math.min(1, i / 40.0);
    }
    return s;
  }

  static double[] melody(double secs, double... notes) {
    double[] s = new double[0];
    for(double n : notes) {
      double[] t = tone(secs, n, n, 0);
      // Appends each note's samples after the previous ones, so the length is notes times secs:
      // eight notes of 0.25 s make 16000 samples.
      double[] joined = Arrays.copyOf(s, s.length + t.length);
      System.arraycopy(t, 0, joined, s.length, t.length);
      s = joined;
    }
    return s;
  }

  static void sounds() throws IOException {
    wav(0, melody(0.25, 262, 330, 392, 330, 294, 349, 440, 349));
    wav(1, melody(0.2, 392, 494, 587, 784));
    wav(2, tone(0.04, 1000, 1000, 0));
    for(int i = 0; i < 3; i++) {
      wav(3 + i, tone(0.2, 320 + 40 * i, 150, 0));
      wav(8 + i, tone(0.15, 400 + 60 * i, 800 + 60 * i, 0));
      wav(12 + i, tone(0.05, 1200 + 200 * i, 1200 + 200 * i, 0));
    }
    wav(6, tone(0.2, 120, 60, 0.7));
    wav(7, tone(0.15, 600, 300, 0));
    wav(11, tone(0.08, 880, 880, 0));
    wav(15, tone(0.3, 100, 40, 0.9));
    wav(16, tone(0.1, 200, 800, 0));
    wav(17, tone(0.06, 3000, 2000, 0.6));
    wav(18, tone(0.25, 200, 600, 0.5));
    wav(19, tone(0.4, 150, 50, 0.8));
  }
}
