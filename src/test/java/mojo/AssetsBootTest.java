package mojo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

@RunWith(RobolectricTestRunner.class)
public class AssetsBootTest {

  @Test
  public void realAssetsLoadTextMeasuresAndWrapsTexturesUpload() throws Exception {
    new Driver().boot();
    // In LoadingScreen's order: the "font" sheet comes with the atlases.
    TextureAtlas.load(Platform.readAsset("atlases"));
    TextureAtlas.finishLoading();
    Font.loadAll("fonts");
    SpriteSheet.loadAll("sprites");
    // Sheet 2 is 32 px square with animations (0, 0) and (1, 1).
    SpriteSheet charger = SpriteSheet.get(2);
    assertArrayEquals(new int[] {-16 << 16, 32 << 16, 1, 1},
        new int[] {charger.left, charger.width, charger.getFirstFrame(1), charger.getLastFrame(1)});
    assertEquals(17, Font.all.length);
    Font font = Fonts.get(13);
    int space = font.spaceWidth;
    // A space adds spaceWidth; a char the font lacks adds nothing.
    assertTrue(space > 0 && font.measureText("W", 0, 1) > font.measureText("i", 0, 1));
    assertEquals(font.measureText("Hi", 0, 2) + space, font.measureText("H i", 0, 3));
    assertEquals(font.measure(new TextBuffer().append("Hi")), font.measureText("H\u0001i", 0, 3));
    // Wrapping keeps '\n', drops extra blanks, and ends a line where the next word would reach the width.
    String text = "Tap  the blob\nto drop it and drag hunters into the ships before they get away";
    String[] lines = font.wrapText(120, text).split("\n");
    assertEquals(text.replaceAll("\\s+", " "), String.join(" ", lines));
    assertEquals("Tap the blob", lines[0]);
    assertEquals("the blob", font.wrapText(120, text, 5, 8));
    for(int i = 1; i < lines.length; i++) {
      String next = lines[i] + (i + 1 < lines.length ? " " + lines[i + 1].split(" ")[0] : "");
      assertTrue(font.measureText(lines[i], 0, lines[i].length()) + space < 120);
      assertTrue(i + 1 == lines.length || font.measureText(next, 0, next.length()) + space >= 120);
    }
    // Centred lines: the block is as wide as its widest line.
    FontRenderer block = font.newRenderer();
    block.setText("i\nWWWW", 16);
    assertEquals(font.measureText("WWWW", 0, 4), block.getWidth());

    // Upload: premultiplied RGBA through glTexImage2D, in rows of the texture's width.
    ByteBuffer[] uploaded = new ByteBuffer[1];
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
      if(method.getName().equals("glTexImage2D")) {
        assertArrayEquals(new Object[] {4, 4, GL10.GL_RGBA}, new Object[] {args[3], args[4], args[6]});
        uploaded[0] = (ByteBuffer) args[8];
      }
      return null;
    });
    new Texture(gl, 4, 4).upload(Bitmap.createBitmap(new int[] {0xFF102030, 0x00FFFFFF, 0x80FF0000, 0xFF0000FF}, 2, 2,
        Bitmap.Config.ARGB_8888));
    int[] bytes = new int[24];
    for(int i = 0; i < 24; i++) bytes[i] = uploaded[0].get(i) & 255;
    assertArrayEquals(new int[] {16, 32, 48, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 128, 0, 0, 255, 255}, bytes);
  }
}
