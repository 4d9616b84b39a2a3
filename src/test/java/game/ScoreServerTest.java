/*
 * Drives a local score server over HTTP the way the game's client does: each test logs devices in,
 * edits profiles or posts MD5-signed scores, and compares the plain-text replies. Setting
 * server.clockOffset before a submit backdates that score, which is how the tie order and the day,
 * week and all-time filters are reached. Every reply starts with a status line, and leaderboard
 * rows are rank, score, age in seconds and name, separated by tabs.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.After;
import org.junit.Test;
import stubs.ScoreServer;

/** The score server stand-in's rules: unique names, signed scores, ranking and the period filters. */
public class ScoreServerTest {
  /**
   * Milliseconds in a day, the unit of clockOffset; a score at -2 * DAY shows in the tables as
   * 172800 seconds old.
   */
  private static final long DAY = 86400000L;
  private final ScoreServer server;

  public ScoreServerTest() throws Exception {
    // Port 0 lets the system pick a free port, which server.port() reports; JUnit builds a new
    // instance, and so a new server, for every test.
    server = new ScoreServer("127.0.0.1", 0);
  }

  @After
  public void stop() {
    // Stopped after each test so no server outlives its test.
    server.stop();
  }

  /** A request as the game's client sends it, for the device udid. */
  static String call(int port, String udid, String path, String more) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setDoOutput(true);
    // setDoOutput turns this into a POST with a form body; more must begin with '&' to add fields
    // after udid.
    c.getOutputStream().write(("app=YOUR_APP_ID&udid=" + udid + more).getBytes(StandardCharsets.UTF_8));
    // Reading the reply is what sends the request; an error status makes getInputStream throw,
    // which fails the test.
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  static String submit(int port, String udid, int score) throws Exception {
    // The signature is the MD5 of app id, udid, mode 0 and score run together: udid a with score
    // 50 hashes "YOUR_APP_IDa050". BigInteger(1, ...) reads the digest as positive and %032x keeps
    // its leading zeros.
    byte[] md5 = MessageDigest.getInstance("MD5").digest(("YOUR_APP_ID" + udid + 0 + score).getBytes(StandardCharsets.UTF_8));
    return call(port, udid, "/submit", "&mode=0&score=" + score + "&sig=" + String.format("%032x", new BigInteger(1, md5)));
  }

  private String call(String udid, String path, String more) throws Exception {
    return call(server.port(), udid, path, more);
  }

  private String table(String udid, int period, int count) throws Exception {
    // Period 1 keeps the last day, 2 the last week and 3 every score, as the period test shows;
    // count caps the top rows.
    return call(udid, "/scores", "&mode=0&period=" + period + "&count=" + count);
  }

  @Test
  public void namesAreUniqueAndMissingFieldsStay() throws Exception {
    assertEquals("ok\nname=Player1\nmodel=\nos=\nlang=\n", call("a", "/login", ""));
    call("b", "/login", "");
    // Form decoding turns each + into a space and the name is stored trimmed as Bob; fields left
    // out keep their values, as the later login shows.
    assertEquals("ok\n", call("a", "/user", "&name=+Bob+&model=Phone"));
    // Names are compared without regard to case.
    assertEquals("taken\n", call("b", "/user", "&name=bOB"));
    assertEquals("error name must be 1 to 20 characters\n", call("b", "/user", "&name=123456789012345678901"));
    assertEquals("ok\n", call("a", "/user", "&os=14"));
    assertEquals("ok\nname=Bob\nmodel=Phone\nos=14\nlang=\n", call("a", "/login", ""));
    assertEquals("ok\nname=Player2\nmodel=\nos=\nlang=\n", call("b", "/login", ""));
  }

  @Test
  public void ranksEachPlayersBestAndShowsTheCallerOutsideTheTop() throws Exception {
    for(String udid : new String[] {"a", "b", "c", "d"}) call(udid, "/login", "");
    assertEquals("error bad signature\n", call("a", "/submit", "&mode=0&score=99&sig=0"));
    // Scores posted now are dated 10 s earlier, so b's 80 wins the tie with c's later 80 and shows
    // an age of 10.
    server.clockOffset = -10000;
    submit(server.port(), "a", 50);
    submit(server.port(), "b", 80);
    server.clockOffset = 0;
    submit(server.port(), "c", 80);
    // a's later 30 does not replace its best of 50, which takes rank 2.
    submit(server.port(), "a", 30);
    submit(server.port(), "d", 10);
    // Ties go to the earlier score; d's own row comes after the top two, with its rank.
    assertEquals("ok\n0\t80\t10\tPlayer2\n1\t80\t0\tPlayer3\n3\t10\t0\tPlayer4\n", table("d", 3, 2));
  }

  @Test
  public void periodsKeepTheLastDayWeekOrAll() throws Exception {
    for(String udid : new String[] {"a", "b", "c"}) call(udid, "/login", "");
    // a's 100 is eight days old, outside the week; b's 60 is two days old, outside the day.
    server.clockOffset = -8 * DAY;
    submit(server.port(), "a", 100);
    server.clockOffset = -2 * DAY;
    submit(server.port(), "b", 60);
    server.clockOffset = 0;
    submit(server.port(), "c", 20);
    assertEquals("ok\n0\t20\t0\tPlayer3\n", table("c", 1, 10));
    assertEquals("ok\n0\t60\t172800\tPlayer2\n1\t20\t0\tPlayer3\n", table("c", 2, 10));
    assertEquals("ok\n0\t100\t691200\tPlayer1\n1\t60\t172800\tPlayer2\n2\t20\t0\tPlayer3\n", table("c", 3, 10));
  }
}
