package mojo.util;

import mojo.Image;
import mojo.Images;
import mojo.SpriteSheet;

/**
 * Two separate id spaces: file ids name asset files (music, sounds, pictures loaded on their own),
 * image ids name pictures in the atlas.
 */
public final class Resources {

  // Asset file name by file id. The splash pictures are asked for before any data asset is read,
  // so the table lives here and not in the data.
  private static final String[] names = {
    "menu_music.wav", // 0
    "loading_music.wav",
    "click.wav",
    "hurt1.wav",
    "hurt2.wav",
    "hurt3.wav", // 5
    "crash.wav",
    "quit.wav",
    "yum1.wav",
    "yum2.wav",
    "yum3.wav", // 10
    "banner.wav",
    "blip1.wav",
    "blip2.wav",
    "blip3.wav",
    "explosion.wav", // 15
    "pop.wav",
    "spark.wav",
    "repel.wav",
    "blast.wav",
    "carousel1.png", // 20
    "carousel2.png",
    "splash1.png",
    "splash2.png",
    "background.png",
  };

  private static Image[] images;

  public static String getName(int id) {
    return names[id];
  }

  /**
   * Image id n is frame n of the atlas sheet named "images". The regions are made on first use,
   * once the atlas is loaded.
   */
  public static Image getImage(int id) {
    if(images == null) {
      SpriteSheet sheet = SpriteSheet.get("images");
      short[] metrics = sheet.getMetrics();
      Image[] regions = new Image[metrics.length / 4];
      for(int i = 0; i < regions.length; i++) {
        regions[i] = Images.crop(sheet.getRegion(i), metrics[i * 4], metrics[i * 4 + 1], metrics[i * 4 + 2], metrics[i * 4 + 3]);
      }
      images = regions;
    }
    return images[id];
  }
}
