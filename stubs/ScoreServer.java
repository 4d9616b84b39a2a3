/*
 * Stand-in for the online score server the game talks to (a game's server is not rebuilt here).
 * A small JDK HttpServer with the real logic of the protocol in mojo.net.ScoreClient: users by
 * device id with unique names, scores kept with their times, best-per-user ranking and the
 * daily / weekly / all-time filters. Data lives in memory. Run alone: java stubs/ScoreServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
  static final class User {
    String udid, name, model, os, lang;
  }

  static final class Score {
    User user;
    int mode, score;
    long time;
  }

  private final Map<String, Map<String, User>> users = new HashMap<>();
  private final List<Score> scores = new ArrayList<>();
  private final HttpServer server;
  /** Milliseconds added to the clock, so a test can age the scores. */
  public long clockOffset;

  public ScoreServer(String host, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ScoreServer s = new ScoreServer(args.length > 1 ? args[1] : "127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("score server on http://127.0.0.1:" + s.port());
  }

  private long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  private void handle(HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getRawQuery();
    if("POST".equals(ex.getRequestMethod())) query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> p = parse(query);
    String reply;
    synchronized(this) {
      reply = answer(ex.getRequestURI().getPath(), p);
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(200, out.length);
    try(OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private String answer(String path, Map<String, String> p) {
    String app = p.get("app"), udid = p.get("udid");
    if(app == null || udid == null) return "error missing app or udid\n";
    Map<String, User> appUsers = users.computeIfAbsent(app, k -> new HashMap<>());
    User me = appUsers.get(udid);
    switch(path) {
      case "/login":
        if(me == null) {
          me = new User();
          me.udid = udid;
          int n = appUsers.size() + 1;
          while(taken(appUsers, "Player" + n, null)) n++;
          me.name = "Player" + n;
          appUsers.put(udid, me);
        }
        return "ok\nname=" + enc(me.name) + "\nmodel=" + enc(me.model) + "\nos=" + enc(me.os) + "\nlang=" + enc(me.lang) + "\n";
      case "/submit": {
        if(me == null) return "error unknown user\n";
        int mode, score;
        try {
          mode = Integer.parseInt(p.get("mode"));
          score = Integer.parseInt(p.get("score"));
        } catch(RuntimeException e) {
          return "error bad number\n";
        }
        if(!md5Hex(app + udid + mode + score).equals(p.get("sig"))) return "error bad signature\n";
        Score s = new Score();
        s.user = me;
        s.mode = mode;
        s.score = score;
        s.time = now();
        scores.add(s);
        return "ok\n";
      }
      case "/scores":
        return table(appUsers, me, p);
      case "/user": {
        if(me == null) return "error unknown user\n";
        String name = p.get("name");
        if(name != null) {
          name = name.trim();
          if(name.isEmpty() || name.length() > 20) return "error name must be 1 to 20 characters\n";
          if(taken(appUsers, name, me)) return "taken\n";
          me.name = name;
        }
        if(p.containsKey("model")) me.model = p.get("model");
        if(p.containsKey("os")) me.os = p.get("os");
        if(p.containsKey("lang")) me.lang = p.get("lang");
        return "ok\n";
      }
      default:
        return "error unknown request\n";
    }
  }

  /** Each user's best score of the mode in the period, best first, the earlier one first on ties. */
  private String table(Map<String, User> appUsers, User me, Map<String, String> p) {
    int mode, period, count;
    try {
      mode = Integer.parseInt(p.get("mode"));
      period = Integer.parseInt(p.get("period"));
      count = Integer.parseInt(p.get("count"));
    } catch(RuntimeException e) {
      return "error bad number\n";
    }
    long now = now();
    long since = period == 1 ? now - 86400000L : period == 2 ? now - 7 * 86400000L : Long.MIN_VALUE;
    Map<User, Score> best = new HashMap<>();
    for(Score s : scores) {
      if(s.mode != mode || s.time < since || !appUsers.containsValue(s.user)) continue;
      Score b = best.get(s.user);
      if(b == null || s.score > b.score) best.put(s.user, s);
    }
    List<Score> rows = new ArrayList<>(best.values());
    rows.sort((x, y) -> x.score != y.score ? Integer.compare(y.score, x.score) : Long.compare(x.time, y.time));
    StringBuilder sb = new StringBuilder("ok\n");
    for(int i = 0; i < rows.size(); i++) {
      Score s = rows.get(i);
      if(i < count || s.user == me) sb.append(i).append('\t').append(s.score).append('\t').append((now - s.time) / 1000).append('\t').append(enc(s.user.name)).append('\n');
    }
    return sb.toString();
  }

  private static boolean taken(Map<String, User> appUsers, String name, User except) {
    for(User u : appUsers.values()) {
      if(u != except && u.name != null && u.name.trim().equalsIgnoreCase(name.trim())) return true;
    }
    return false;
  }

  static String md5Hex(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch(Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String enc(String s) {
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> p = new HashMap<>();
    if(query == null) return p;
    for(String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if(eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return p;
  }
}
