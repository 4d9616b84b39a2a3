package mojo.social;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import mojo.ActivityHolder;
import mojo.Platform;

/**
 * Shares a feed post through Android's share chooser: the caption as the subject, the
 * description and the link as the text.
 */
public final class Sharer {

  /** The payload holds caption, description and media[0].href. */
  public void share(String json) {
    // {*actor*} is a feed token for the poster's name; a plain share has no poster.
    json = json.replace("{*actor*}", Platform.localize("A player"));
    final Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    try {
      JSONObject post = new JSONObject(json);
      send.putExtra(Intent.EXTRA_SUBJECT, post.getString("caption"));
      send.putExtra(Intent.EXTRA_TEXT, post.getString("description") + "\n" + post.getJSONArray("media").getJSONObject(0).getString("href"));
    } catch(Exception e) {
      // The payload is put together without escaping, so a quote in a text breaks it.
      send.putExtra(Intent.EXTRA_TEXT, json);
    }
    final Activity activity = ActivityHolder.activity;
    activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send, null)));
  }
}
