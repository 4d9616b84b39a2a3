/*
 * Checks the util helpers on values the game uses, from 16.16 fixed-point math to the byte readers
 * and writers behind assets and saves. Each test builds its input by hand, often with
 * DataOutputStream, and asserts exact results, allowing 2 units of rounding in the trigonometry.
 */
package mojo;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import mojo.util.*;
import org.junit.Test;

public class UtilTest {

  @Test
  public void fixedMathOnTheGameValues() {
    // 16.16 radians: pi = 205887.
    assertEquals(65536, FixedMath.sin(102943), 2);
    assertEquals(-65536, FixedMath.cos(205887), 2);
    assertEquals(102943, FixedMath.atan2(1 << 16, 0), 2);
    assertEquals(0, FixedMath.atan2(0, 0));
    // A drag across the screen does not overflow; a zero length divides to 0.
    assertEquals(500 << 16, FixedMath.length(300 << 16, -400 << 16));
    // -300 / 200 is -1.5, which is -3 << 15 in 16.16.
    assertEquals(-3 << 15, FixedMath.div(-300 << 16, 200 << 16));
    assertEquals(0, FixedMath.div(5 << 16, 0));
    assertEquals(20 << 16, FixedMath.sqrt(400 << 16));
  }

  @Test
  public void mathUtilRanges() {
    assertEquals(0, MathUtil.clamp(-4, 0, 255));
    assertEquals(255, MathUtil.clamp(300, 0, 255));
    // Not clamped; the 3-argument form takes a 16.16 fraction.
    assertEquals(25, MathUtil.lerp(10, 20, 15, 10));
    assertEquals(50, MathUtil.lerp(0, 100, 32768));
    boolean[] seen = new boolean[3];
    // Both ends are included: 300 draws hit -1, 0 and 1, shifted by 1 to index seen.
    for(int i = 0; i < 300; i++) seen[MathUtil.random(-1, 1) + 1] = true;
    assertArrayEquals(new boolean[] {true, true, true}, seen);
    assertEquals(32, MathUtil.nextPowerOfTwo(20));
  }

  @Test
  public void dataReaderReadsTheH1Layout() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] {9, (byte) 200, 1, -1, -2});
    out.writeInt(0x80FF0000);
    out.writeInt(0x10002);
    out.writeInt(2);
    out.writeUTF("Café");
    out.writeUTF("");
    byte[] data = bytes.toByteArray();
    // Reading starts at offset 1, so the leading 9 is never read.
    DataReader in = new DataReader(data, 1, data.length - 1);
    // readByte is unsigned: the byte 200 comes back as 200, not -56.
    assertEquals(200, in.readByte());
    assertTrue(in.readBoolean());
    // The bytes -1 and -2 form 0xFFFE, read as the signed short -2.
    assertEquals(-2, in.readShort());
    assertEquals(0x80FF0000, in.readColor());
    short[] shorts = new short[3];
    // 0x10002 splits into the shorts 1 and 2, stored from index 1 so index 0 stays 0.
    in.readShorts(shorts, 1, 2);
    assertArrayEquals(new short[] {0, 1, 2}, shorts);
    // readArray takes an int count, here 2, then that many writeUTF strings, the empty one
    // included.
    assertArrayEquals(new String[] {"Café", ""}, in.readArray());
    // Past the end of an asset is a bad file: it throws.
    assertThrows(RuntimeException.class, in::readInt);
  }

  @Test
  public void dataBufferRoundTripAndShortSave() {
    // Capacity 2 is far less than what is written, so the buffer has to grow.
    DataBuffer out = new DataBuffer(2);
    // Only the low 8 bits are kept: 300 - 256 = 44.
    out.writeByte(300);
    out.writeInt(-7);
    out.writeBoolean(true);
    out.writeInts(new int[] {5, 65536}, 0, 2);
    byte[] saved = out.toByteArray();
    byte[] stored = new byte[saved.length + 3];
    System.arraycopy(saved, 0, stored, 3, saved.length);
    DataBuffer in = new DataBuffer();
    // Reading starts at offset 3 of the larger array, as with a save stored after other bytes.
    in.wrap(stored, 3, saved.length);
    assertEquals(44, in.readByte());
    assertEquals(-7, in.readInt());
    assertTrue(in.readBoolean());
    int[] ints = new int[3];
    in.readInts(ints, 0, 3);
    // Past the end of a save: defaults.
    assertArrayEquals(new int[] {5, 65536, 0}, ints);
    out.reset();
    assertEquals(0, out.toByteArray().length);
  }

  @Test
  public void textBufferPadsAndAppends() {
    TextBuffer buffer = new TextBuffer(2);
    // Pads to 6 digits with '0'; 1234567 is longer than 6 and keeps all seven digits.
    buffer.appendPadded(42, '0', 6);
    buffer.append("|").appendPadded(1234567, '0', 6);
    buffer.appendChar('+');
    Numbers.append(buffer, -7);
    assertEquals("000042|1234567+-7", buffer.toString());
  }

  @Test
  public void handleListKeepsOrderAndHandles() {
    HandleList list = new HandleList(1);
    int a = list.add("a"), b = list.add("b"), c = list.add("c");
    assertTrue(a >= 1);
    list.remove(a);
    // add(h, x) inserts x just after handle h: [b, c] becomes [b, c, d], then [b, e, c, d];
    // removing c leaves [b, e, d], remove(0) names no handle, and f is appended.
    list.add(c, "d");
    list.add(b, "e");
    list.remove(c);
    list.remove(0);
    list.add("f");
    Object[] out = new Object[5];
    // Copying starts at out[1], leaving out[0] null.
    list.copyTo(out, 1, list.size());
    assertArrayEquals(new Object[] {null, "b", "e", "d", "f"}, out);
  }

  @Test
  public void platformCopiesAndHashesFromTheGivenOffsets() throws Exception {
    byte[] bytes = new byte[4];
    // Arguments are source, source offset, destination, destination offset and count, so 2 and 3
    // land at indices 2 and 3.
    Platform.copyBytes(new byte[] {1, 2, 3}, 1, bytes, 2, 2);
    assertArrayEquals(new byte[] {0, 0, 2, 3}, bytes);
    int[] ints = new int[4];
    Platform.copyInts(new int[] {1, 2, 3}, 1, ints, 2, 2);
    assertArrayEquals(new int[] {0, 0, 2, 3}, ints);
    Object[] objects = new Object[3];
    Platform.copyObjects(new Object[] {"a", "b"}, 1, objects, 1, 1);
    assertArrayEquals(new Object[] {null, "b", null}, objects);
    byte[] signed = "xxabc".getBytes("UTF-8");
    // Only the 3 bytes from offset 2, abc, are hashed.
    assertArrayEquals(java.security.MessageDigest.getInstance("MD5").digest("abc".getBytes("UTF-8")), Platform.md5(signed, 2, 3));
  }

  @Test
  public void versionsAreEqualByValue() {
    assertFalse(Version.DEFAULT.equals(null));
    assertFalse(Version.DEFAULT.equals("0.4.2"));
    // Two new Versions are equal and hash alike, so the set keeps one.
    assertEquals(1, new HashSet<>(Arrays.asList(new Version(), new Version())).size());
  }

  @Test
  public void aRunnablePostedWhileRunningRuns() {
    List<String> ran = new ArrayList<>();
    Platform.postRunnable(() -> Platform.postRunnable(() -> ran.add("posted")));
    // The outer runnable posts the inner one while it runs; after two passes the inner has run
    // exactly once.
    Platform.runPending();
    Platform.runPending();
    assertEquals("[posted]", ran.toString());
  }

  @Test
  public void aListenerMayRemoveItselfWhileTold() {
    Resource sender = new Resource();
    List<String> told = new ArrayList<>();
    sender.addListener(new EventListener() {
      public void onEvent(int code, Object source, Object data) {
        told.add("once " + code + (source == sender) + data);
        // Removing itself mid-dispatch does not stop the other listener hearing code 1, and it
        // hears nothing of code 2.
        sender.removeListener(this);
      }
    });
    sender.addListener((code, source, data) -> told.add("always " + code));
    sender.handleMessage(1, "x");
    sender.handleMessage(2, null);
    // Sorted because the test fixes no order in which listeners are told; "once 1truex" is code 1,
    // source equal to sender, data x.
    Collections.sort(told);
    assertEquals("[always 1, always 2, once 1truex]", told.toString());
  }
}
