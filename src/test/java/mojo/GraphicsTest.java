package mojo;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class GraphicsTest {

  // Where GL puts the 16.16 point: x and y of m * (x, y, z, 1), divided by w.
  private static void assertMaps(int x, int y, Matrix m, int px, int py, int pz) {
    int[] v = m.toArray(new int[16]);
    long[] out = new long[4];
    for(int r = 0; r < 4; r++) out[r] = (long) v[r] * px + (long) v[4 + r] * py + (long) v[8 + r] * pz + ((long) v[12 + r] << 16);
    assertEquals(x, out[0] * 65536 / out[3], 700);
    assertEquals(y, out[1] * 65536 / out[3], 700);
  }

  @Test
  public void matricesMapPixelsAsTheScreensUseThem() {
    Matrix m = new Matrix();
    // A positive angle turns clockwise on the y-down screen.
    m.setRotation(102943);
    m.setTranslation(10 << 16, 0);
    assertMaps(10 << 16, 1 << 16, m, 1 << 16, 0, 0);
    // GameScreen's message: scaled about its pivot, which lands on the translation.
    m.setTransform(20 << 16, 10 << 16, 2 << 16, 2 << 16);
    m.translate(100 << 16, 50 << 16);
    assertMaps(102 << 16, 50 << 16, m, 21 << 16, 10 << 16, 0);
    // CarouselMenu's two projections show frame pixels 1:1.
    int w = 480 << 16, h = 320 << 16;
    Matrix perspective = new Matrix(), ortho = new Matrix(), model = new Matrix();
    perspective.perspective(w / 4, h / 4, h / 2, h / 2 * 3);
    model.preScale(65536, -65536, 65536);
    model.preTranslate(-w / 2, -h / 2, -h);
    perspective.multiply(perspective, model);
    ortho.ortho(-w / 2, w / 2, -h / 2, h / 2, -65536, 65536);
    model.identity();
    model.preScale(65536, -65536, 65536);
    model.preTranslate(-w / 2, -h / 2, 0);
    ortho.multiply(ortho, model);
    for(Matrix p : new Matrix[] {perspective, ortho}) {
      assertMaps(-65536, 65536, p, 0, 0, 0);
      assertMaps(65536, -65536, p, w, h, 0);
      assertMaps(32768, 0, p, 360 << 16, 160 << 16, 0);
    }
    // drawTile: the tile's bottom centre sits on (300, 190); it turns about the vertical.
    m.identity();
    m.rotate(60 * 205887 / 180);
    m.translate(300 << 16, 190 << 16, 0);
    m.scale(1 << 15, 1 << 15, 1 << 15);
    m.preTranslate(-32 << 16, -64 << 16, 0);
    assertMaps(300 << 16, 190 << 16, m, 32 << 16, 64 << 16, 0);
    assertMaps(292 << 16, 190 << 16, m, 0, 64 << 16, 0);
  }

  @Test
  public void atlasDefinesSheetsAndBoundsTestVisibility() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(1);
    out.writeUTF("page.png");
    out.writeInt(2);
    out.writeUTF("");
    out.writeInt(1);
    for(int s : new int[] {0, 1, 2, 3, 4, -5, -6}) out.writeShort(s);
    out.writeUTF("font");
    out.writeInt(2);
    for(int s : new int[] {0, 10, 0, 7, 9, 0, 0, 0, 17, 0, 5, 9, 0, 0}) out.writeShort(s);
    TextureAtlas.load(new DataReader(bytes.toByteArray(), 0, bytes.size()));
    assertArrayEquals(new short[] {10, 0, 7, 9, 17, 0, 5, 9}, SpriteSheet.get("font").getMetrics());
    SpriteSheet ship = SpriteSheet.get(0);
    assertArrayEquals(new short[] {1, 2, 3, 4}, ship.getMetrics());
    // A 20 px box just left of the screen shows only when turned 45 degrees.
    ship.left = ship.top = -10 << 16;
    ship.right = ship.bottom = 10 << 16;
    Matrix m = new Matrix();
    m.setTranslation(-12 << 16, 100 << 16);
    assertFalse(ship.overlaps(m, 0, 0, 480, 320));
    m.setRotation(51471);
    assertTrue(ship.overlaps(m, 0, 0, 480, 320));
  }
}
