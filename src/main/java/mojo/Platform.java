/*
 * Static bridge between the engine and the Android activity held in ActivityHolder. init, called
 * with the GL context, creates the renderer, resolves a device id and the language, and caches the
 * asset manager, preferences and system services that most other methods read, so those methods
 * need init to have run first. Small byte blobs are stored as private files named by an integer
 * key, and loading falls back to preference strings. Objects registered with a Disposer are
 * cleaned up through a phantom reference queue, and runnables posted from any thread run in
 * batches; processReferences and runPending drain these when called.
 */
package mojo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import mojo.layout.LayoutAlignment;
import mojo.layout.LayoutOptions;
import mojo.layout.LayoutTarget;
import mojo.layout.TextLayout;
import mojo.util.ObjectList;
import mojo.util.StringCodec;

public final class Platform {

  private static Renderer renderer;
  private static GlContext glState;
  private static AssetManager assets;
  private static SharedPreferences prefs;
  private static Vibrator vibrator;
  private static ConnectivityManager connectivity;
  /**
   * A bit set indexed by flag number; setFlag and clearFlag notify the controller only when a bit
   * actually changes.
   */
  private static int flags;
  /**
   * Created on first use and reused by every md5 call.
   */
  private static MessageDigest md5Digest;
  private static String language;
  private static String packageName;
  private static String osVersion;
  private static String udid;
  private static BitmapFactory.Options decodeOptions;

  /**
   * Volume limit for group 0, 100 by default; getVolume also answers 100 for unknown groups.
   */
  static int sizeLimit0 = 100;
  static int sizeLimit1 = 100;

  /**
   * Receives the phantom references of registered objects after those objects are collected.
   */
  private static final ReferenceQueue refQueue = new ReferenceQueue();
  /**
   * Maps each phantom reference to its Disposer; holding the reference here keeps it reachable
   * until it is enqueued and processed.
   */
  private static final HashMap finalizers = new HashMap();
  /**
   * Guarded by its own monitor; postRunnable fills it and runPending empties it.
   */
  private static ObjectList runnables = new ObjectList();

  public static int identityHash(Object obj) {
    return System.identityHashCode(obj);
  }

  public static String getUdid() {
    return udid;
  }

  public static String localize(String text) {
    return Localization.translate(text);
  }

  public static TextInput createTextInput(String title, String message, String text, int padX, int maxLength) {
    return ImageFactory.create(title, message, text, maxLength);
  }

  public static TextLayout newTextLayout(LayoutTarget target, LayoutAlignment alignment, LayoutOptions options) {
    // A null options argument is replaced by default LayoutOptions.
    if(options == null) options = new LayoutOptions();
    return new TextLayout(target, alignment, options);
  }

  /**
   * Type 0 gives a StreamingClip and type 1 a BufferedClip over the same descriptor; any other
   * type, or an asset that cannot be opened as a descriptor, gives null.
   */
  public static AudioClip openAsset(int type, String assetPath) {
    AssetFileDescriptor af = openAssetFd(assetPath);
    if(af == null) return null;
    switch(type) {
      case 0:
        return new StreamingClip(af);

      case 1:
        return new BufferedClip(af);

      default:
        return null;
    }
  }

  /**
   * Opens a fullscreen, untitled dialog on the activity that hosts a DialogHost, and clears
   * GameView.active once it is shown; the dismiss listener is attached after show.
   */
  public static DialogHost showDialog(final OutcomeHandler outcomeHandler) {
    Activity act = ActivityHolder.activity;
    Dialog dialog = new Dialog(act, android.R.style.Theme);
    Window w = dialog.getWindow();
    w.requestFeature(Window.FEATURE_NO_TITLE);
    w.setBackgroundDrawable(null);
    w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    final DialogHost dialogPlayer = new DialogHost(dialog, outcomeHandler);
    dialogPlayer.setEventListener(new DialogEventListener());
    dialog.setContentView(dialogPlayer.getView());
    dialog.show();

    GameView.active = false;

    dialog.setOnDismissListener(new DialogDismissListener());
    return dialogPlayer;
  }

  /**
   * For group 0 the current streaming clip is refreshed so the new limit applies at once; group 1
   * only stores the limit, and other groups are ignored.
   */
  public static void setVolume(int group, int limit) {
    switch(group) {
      case 0:
        sizeLimit0 = limit;
        if(StreamingClip.current != null) StreamingClip.current.refresh(); // notify the active player
        break;

      case 1:
        sizeLimit1 = limit;
        break;
    }
  }

  public static int getVolume(int group) {
    switch(group) {
      case 0: return sizeLimit0;
      case 1: return sizeLimit1;
    }
    return 100;
  }

  public static void vibrate(int millis) {
    vibrator.vibrate(millis);
  }

  public static long getUptimeMillis() {
    return SystemClock.uptimeMillis();
  }

  public static void collectGarbage() {
    System.gc();
  }

  /**
   * Writes the bytes to a private file named by the decimal key, replacing earlier contents. Any
   * failure is swallowed, so the caller cannot tell whether the data was saved.
   */
  public static void saveBytes(int key, byte[] bytes) {
    int len = bytes.length;
    try(FileOutputStream fos = ActivityHolder.activity.openFileOutput(String.valueOf(key), Context.MODE_PRIVATE)) {
      fos.write(bytes, 0, len);
      fos.flush();
    } catch(Exception e) {
    }
  }

  /**
   * Tries the file that saveBytes writes first; only when that is missing or unreadable does it
   * decode a preference string stored under the same key. Returns null when neither exists.
   */
  public static byte[] loadBytes(int key) {
    byte[] result = null;
    result = readFile(key);
    if(result == null) {
      // Fall back to data kept in the preferences
      String value = prefs.getString(String.valueOf(key), null);
      result = value != null ? StringCodec.decode(value) : null;
    }
    return result;
  }

  /**
   * x is then reachable only through a phantom reference, so processReferences calls y after x is
   * collected. If y holds x, x stays reachable through the static map and is never collected.
   */
  public static void register(Object x, Disposer y) {
    final PhantomReference reference = new PhantomReference(x, refQueue);
    finalizers.put(reference, y);
  }

  /**
   * Can be called from any thread; the runnable runs on whichever thread next calls runPending.
   */
  public static void postRunnable(Runnable data) {
    synchronized(runnables) {
      runnables.add(data);
    }
  }

  public static void copyBytes(byte[] src, int pos1, byte[] dest, int pos2, int len) {
    System.arraycopy(src, pos1, dest, pos2, len);
  }

  public static void flush() {
    GameView.controller.flush();
  }

  /**
   * Decodes an asset and uploads it to a new texture sized by nextPowerOfTwo in each dimension,
   * then returns an Image covering only the bitmap's own width and height at 0,0. Returns null
   * when decoding fails. The bitmap is recycled after upload and cannot be used again.
   */
  public static Image loadTexture(String path) {
    Bitmap bitmap = decodeBitmap(path);
    if(bitmap == null) return null;
    int width = bitmap.getWidth(), height = bitmap.getHeight();

    Texture texture = GlContext.createTexture(
        mojo.util.MathUtil.nextPowerOfTwo(width),
        mojo.util.MathUtil.nextPowerOfTwo(height),
        4);
    texture.setWrapS(GL10.GL_CLAMP_TO_EDGE);
    texture.setWrapT(GL10.GL_CLAMP_TO_EDGE);
    texture.setMinFilter(GL10.GL_LINEAR);
    texture.setMagFilter(GL10.GL_LINEAR);
    texture.upload(bitmap);
    bitmap.recycle();

    Image region = new Image();
    region.x = 0;
    region.y = 0;
    region.width = width;
    region.height = height;
    region.texture = texture;
    return region;
  }

  /**
   * Returns null on any failure, and the stream is closed in every case. The decode options come
   * from BitmapFormat.preferred on first use and are reused after that.
   */
  static Bitmap decodeBitmap(String path) {
    InputStream is = null;
    try {
      is = assets.open(path, AssetManager.ACCESS_STREAMING);
      if(decodeOptions == null) decodeOptions = BitmapFormat.preferred.toOptions();
      return BitmapFactory.decodeStream(is, null, decodeOptions);
    } catch(Exception e) {
    } finally {
      if(is != null) {
        try {
          is.close();
        } catch(Exception e) {
        }
      }
    }
    return null;
  }

  public static void copyChars(char[] src, int pos1, char[] dest, int pos2, int len) {
    System.arraycopy(src, pos1, dest, pos2, len);
  }

  public static void copyInts(int[] src, int pos1, int[] dest, int pos2, int len) {
    System.arraycopy(src, pos1, dest, pos2, len);
  }

  public static void copyObjects(Object[] src, int pos1, Object[] dest, int pos2, int len) {
    System.arraycopy(src, pos1, dest, pos2, len);
  }

  /**
   * Example: with flags 0b0101, isFlagSet(2) is true and isFlagSet(1) is false.
   */
  public static boolean isFlagSet(int idx) {
    return (flags & (1 << idx)) != 0;
  }

  /**
   * Hashes len bytes starting at pos and returns the 16-byte digest; digest() resets the shared
   * MessageDigest, so one call's input never carries into the next. Returns null when MD5 is
   * unavailable.
   */
  public static byte[] md5(byte[] bytes, int pos, int len) {
    if(md5Digest == null) {
      try {
        md5Digest = MessageDigest.getInstance("MD5");
      } catch(Exception e) {
        return null;
      }
    }
    md5Digest.update(bytes, pos, len);
    return md5Digest.digest();
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static Renderer getRenderer() {
    return renderer;
  }

  public static GlContext getGlContext() {
    return glState;
  }

  public static int getViewWidth() {
    return GameView.viewWidth;
  }

  public static int getViewHeight() {
    return GameView.viewHeight;
  }

  public static int getFrameWidth() {
    return GameView.frameWidth;
  }

  public static int getFrameHeight() {
    return GameView.frameHeight;
  }

  /**
   * Example: with flags 0b0001, setFlag(0) changes nothing and sends no callback, while setFlag(2)
   * gives 0b0101 and calls onFlagSet(2).
   */
  public static void setFlag(int idx) {
    int newFlags = flags | (1 << idx);
    if(flags != newFlags) {
      flags = newFlags;
      GameView.controller.onFlagSet(idx);
    }
  }

  /**
   * Hands the parsed URI to whichever activity handles a view intent.
   */
  public static void openUrl(String url) {
    Uri uriUrl = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uriUrl);
    ActivityHolder.activity.startActivity(intent);
  }

  public static void clearFlag(int idx) {
    int newFlags = flags & ~(1 << idx);
    if(flags != newFlags) {
      flags = newFlags;
      GameView.controller.onFlagCleared(idx);
    }
  }

  public static void print(String what) {
    System.out.println(what);
  }

  /**
   * Throws java.lang.Error, which catch(Exception) blocks do not catch.
   */
  public static void fail(String what) {
    throw new Error(what);
  }

  /**
   * Returns false when there is no active network.
   */
  public static boolean isOnline() {
    NetworkInfo ni = connectivity.getActiveNetworkInfo();
    return ni == null ? false : ni.isConnected();
  }

  public static String getLanguage() {
    return language;
  }

  /**
   * Built once as "Android " followed by the release string, then cached.
   */
  public static String getOsVersion() {
    if(osVersion == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("Android ");
      sb.append(Build.VERSION.RELEASE);
      osVersion = sb.toString();
    }
    return osVersion.toString();
  }

  /**
   * Must run before most other methods, which read the renderer, assets, prefs and service fields
   * set here directly.
   */
  static void init(GL10 gl) {
    glState = new GlContext();
    glState.init(gl);
    renderer = new Renderer(glState);
    new Bootstrap();

    final Activity act = ActivityHolder.activity;
    final ContentResolver resolver = act.getContentResolver();
    // The device id comes from a custom system setting, then from ANDROID_ID, then from a random
    // UUID; a newly found id is written back to the setting so later runs reuse it.
    udid = Settings.System.getString(resolver, "net.hexage.udid");
    if(udid == null) {
      udid = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
      if(udid == null) {
        udid = UUID.randomUUID().toString();
      }
      // Android 6 and later refuse custom system settings; ANDROID_ID still gives a stable id there.
      try {
        Settings.System.putString(resolver, "net.hexage.udid", udid);
      } catch(Exception e) {
      }
    }

    // The default locale's language code, read once here.
    language = Locale.getDefault().getLanguage();

    final PackageManager pm = act.getPackageManager();
    packageName = act.getPackageName();
    try {
      pm.getPackageInfo(packageName, 0);
    } catch(Exception e) {
    }
    assets = act.getAssets();
    act.getResources();
    vibrator = (Vibrator) act.getSystemService(act.VIBRATOR_SERVICE);
    // Activity-private preferences back the fallback in loadBytes.
    prefs = act.getPreferences(Context.MODE_PRIVATE);
    // After this, the hardware volume keys control the music stream while this activity is in
    // front.
    act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    act.getSystemService(act.AUDIO_SERVICE);
    connectivity = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);

    Localization.init();
  }

  /**
   * Reads the whole file into an array of its length, looping because read may return fewer bytes.
   * If the stream ends early, the remaining bytes stay zero. Any exception gives null.
   */
  private static byte[] readFile(int key) {
    try {
      String filename = String.valueOf(key);
      File file = ActivityHolder.activity.getFileStreamPath(filename);
      if(file.exists()) {
        FileInputStream fis = ActivityHolder.activity.openFileInput(filename);
        int length = (int) file.length();
        byte[] array = new byte[length];

        int pos = 0;
        while(length > 0) {
          int read = fis.read(array, pos, length);
          if(read == -1) {
            break;
          }
          length -= read;
          pos += read;
        }
        fis.close();
        return array;
      }
    } catch(Exception e) {
    }
    return null;
  }

  /**
   * Returns null when the asset cannot be opened as a file descriptor.
   */
  private static AssetFileDescriptor openAssetFd(String assetPath) {
    AssetFileDescriptor afd;
    try {
      afd = assets.openFd(assetPath);
    } catch(Exception ex) {
      afd = null;
    }
    return afd;
  }

  /**
   * Reads the asset into memory in a buffer sized by available() and wraps it in a DataReader; any
   * exception gives null.
   */
  public static DataReader readAsset(String assetPath) {
    DataReader file = null;
    try {
      InputStream in = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
      int length = in.available();
      byte[] data = new byte[length];
      int pos = 0, remainLen = length;
      while(remainLen > 0) {
        int readLen = in.read(data, pos, remainLen);
        if(readLen == -1) {
          break;
        }
        remainLen -= readLen;
        pos += readLen;
      }

      in.close();
      file = new DataReader(data, 0, length);
    } catch(Exception e) {
    }
    return file;
  }

  /**
   * Drains every enqueued reference: removes its Disposer from the map, calls dispose on the
   * calling thread, then clears the reference.
   */
  static void processReferences() {
    Reference reference;
    while((reference = refQueue.poll()) != null) {
      Disposer finalizer = (Disposer) finalizers.remove(reference);
      finalizer.dispose();
      reference.clear();
    }
  }

  /**
   * The unlocked isEmpty test skips the lock when nothing is pending. Other threads calling
   * postRunnable wait until the pass ends, while Java monitors are reentrant, so a runnable that
   * posts from this thread does not block.
   */
  static void runPending() {
    if(!runnables.isEmpty()) {
      synchronized(runnables) {
        // A runnable posted by one that runs here is run in this pass too, before the clear.
        for(int i = 0; i < runnables.size(); i++) {
          Runnable r = (Runnable) runnables.get(i);
          r.run();
        }
        runnables.clear();
      }
    }
  }

}
