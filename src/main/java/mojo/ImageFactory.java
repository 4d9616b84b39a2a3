package mojo;

/**
 * Opens the name editor. The dialog must be built on the UI thread, while the caller is the game
 * thread, so the handle comes back at once and is active until the dialog closes.
 */
public final class ImageFactory {

  public static TextInput create(String title, String message, String text, int maxLength) {
    final TextInput input = new TextInput(title, message, text, maxLength);
    ActivityHolder.activity.runOnUiThread(() -> Platform.showDialog(input));
    return input;
  }
}
