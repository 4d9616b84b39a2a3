package mojo.net;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import mojo.ActivityHolder;
import mojo.EventListener;
import mojo.Platform;

/**
 * Talks to the score server over plain HTTP. Each request runs on its own worker thread, and its
 * result reaches the listener on the game thread through Platform.postRunnable, with this client
 * as the source. Odd event codes are failures: 1 login, 3 submit, 5 fetch, 7 update, 9 name
 * taken; even codes are the successes 2, 4, 6 and 10.
 */
public final class ScoreClient {

  /** Overrides the manifest's score_server_url when set. */
  public static String serverUrl;

  private final String appId;
  private EventListener listener;
  private boolean loggedIn;

  public ScoreClient(String appId) {
    this.appId = appId;
  }

  public void setListener(EventListener listener) {
    this.listener = listener;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  /** Success carries the UserRecord; a missing or empty field stays null. */
  public void login() {
    final String base = address();
    final String parameters = parameters();
    new Thread(() -> {
      String[] reply = request(base, "POST", "/login", parameters);
      if(reply == null || !reply[0].equals("ok")) {
        post(1, null);
        return;
      }
      final UserRecord user = new UserRecord();
      for(int i = 1; i < reply.length; i++) {
        int equals = reply[i].indexOf('=');
        if(equals <= 0 || equals == reply[i].length() - 1) continue;
        String key = reply[i].substring(0, equals);
        String value = decode(reply[i].substring(equals + 1));
        if(key.equals("name")) user.name = value;
        if(key.equals("model")) user.deviceModel = value;
        if(key.equals("os")) user.osVersion = value;
        if(key.equals("lang")) user.language = value;
      }
      // Set before the event, because the listener asks isLoggedIn again at once.
      Platform.postRunnable(() -> {
        loggedIn = true;
        listener.onEvent(2, this, user);
      });
    }).start();
  }

  /** The signature is the MD5 of app, device id, mode and score, taken here on the game thread. */
  public void submitScore(int mode, int score) {
    final String base = address();
    String udid = Platform.getUdid();
    byte[] signed = (appId + udid + mode + score).getBytes(StandardCharsets.UTF_8);
    byte[] digest = Platform.md5(signed, 0, signed.length);
    StringBuilder signature = new StringBuilder();
    for(int i = 0; i < digest.length; i++) signature.append(Integer.toHexString(0x100 | (digest[i] & 0xff)).substring(1));
    final String parameters = parameters() + "&mode=" + mode + "&score=" + score + "&sig=" + signature;
    new Thread(() -> {
      String[] reply = request(base, "POST", "/submit", parameters);
      if(reply == null || !reply[0].equals("ok")) post(3, null);
      else post(4, null);
    }).start();
  }

  /** Success carries a ScoreEntry array, possibly empty. Rows are rank, score, age and name. */
  public void fetchScores(int period, int mode, int count) {
    final String base = address();
    final String parameters = parameters() + "&mode=" + mode + "&period=" + period + "&count=" + count;
    new Thread(() -> {
      String[] reply = request(base, "GET", "/scores", parameters);
      if(reply == null || !reply[0].equals("ok")) {
        post(5, null);
        return;
      }
      ArrayList<ScoreEntry> entries = new ArrayList<>();
      try {
        for(int i = 1; i < reply.length; i++) {
          String[] cells = reply[i].split("\t", 4);
          if(cells.length < 4) continue;
          ScoreEntry entry = new ScoreEntry();
          entry.rank = Integer.parseInt(cells[0]);
          entry.score = Integer.parseInt(cells[1]);
          entry.age = Integer.parseInt(cells[2]);
          entry.name = decode(cells[3]);
          entries.add(entry);
        }
      } catch(Exception e) {
        post(5, null);
        return;
      }
      post(6, entries.toArray(new ScoreEntry[entries.size()]));
    }).start();
  }

  /** Sends the fields as they are now; null fields are left out and stay unchanged on the server. */
  public void updateUser(UserRecord user) {
    final String base = address();
    final UserRecord sent = new UserRecord();
    sent.copyFrom(user);
    StringBuilder parameters = new StringBuilder(parameters());
    if(sent.name != null) parameters.append("&name=").append(encode(sent.name));
    if(sent.deviceModel != null) parameters.append("&model=").append(encode(sent.deviceModel));
    if(sent.osVersion != null) parameters.append("&os=").append(encode(sent.osVersion));
    if(sent.language != null) parameters.append("&lang=").append(encode(sent.language));
    final String body = parameters.toString();
    new Thread(() -> {
      String[] reply = request(base, "POST", "/user", body);
      if(reply != null && reply[0].equals("taken")) post(9, null);
      else if(reply != null && reply[0].equals("ok")) post(10, sent);
      else post(7, null);
    }).start();
  }

  private void post(final int code, final Object payload) {
    Platform.postRunnable(() -> listener.onEvent(code, this, payload));
  }

  private String parameters() {
    return "app=" + encode(appId) + "&udid=" + encode(Platform.getUdid());
  }

  /** The server is named in the manifest, so a build can point at any machine. Null when missing. */
  private static String address() {
    if(serverUrl != null) return serverUrl;
    try {
      PackageManager packages = ActivityHolder.activity.getPackageManager();
      ApplicationInfo info = packages.getApplicationInfo(ActivityHolder.activity.getPackageName(), PackageManager.GET_META_DATA);
      Bundle data = info.metaData;
      return data == null ? null : data.getString("score_server_url");
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Returns the reply's lines, the first being ok, taken or an error. Null for anything that is
   * not a 200 reply, including a missing server address.
   */
  private static String[] request(String base, String method, String path, String parameters) {
    if(base == null) return null;
    HttpURLConnection connection = null;
    try {
      boolean post = method.equals("POST");
      connection = (HttpURLConnection) new URL(post ? base + path : base + path + "?" + parameters).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod(method);
      if(post) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(parameters.getBytes(StandardCharsets.UTF_8));
        out.close();
      }
      if(connection.getResponseCode() != 200) return null;
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
      in.close();
      return new String(body.toByteArray(), StandardCharsets.UTF_8).split("\n");
    } catch(Exception e) {
      Platform.print("score server: " + e);
      return null;
    } finally {
      if(connection != null) connection.disconnect();
    }
  }

  /** Form encoding, as the server decodes it. */
  private static String encode(String text) {
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch(Exception e) {
      return "";
    }
  }

  /** A malformed value is kept as it came. */
  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch(Exception e) {
      return text;
    }
  }

}
