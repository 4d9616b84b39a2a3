package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * How images are decoded: 4 bytes a pixel, matching the textures GlContext.createTexture makes.
 */
public final class BitmapFormat {

  public static final BitmapFormat preferred = new BitmapFormat();

  private BitmapFormat() {
  }

  public BitmapFactory.Options toOptions() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    return options;
  }
}
