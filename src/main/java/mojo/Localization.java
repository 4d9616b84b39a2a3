package mojo;

import java.util.HashMap;

/**
 * Translations of the English texts in the code. The optional asset "lang/<language>" holds an int
 * count, then that many pairs of strings (English text, translation).
 */
public final class Localization {

  private static final HashMap<String, String> table = new HashMap<String, String>();

  /**
   * Runs once the language is known. Without an asset for it the table stays empty and every text
   * stays English.
   */
  static void init() {
    DataReader reader = Platform.readAsset("lang/" + Platform.getLanguage());
    if(reader == null) return;
    int count = reader.readInt();
    for(int i = 0; i < count; i++) {
      String text = reader.readString();
      table.put(text, reader.readString());
    }
    reader.close();
  }

  public static String translate(String text) {
    String translation = table.get(text);
    return translation != null ? translation : text;
  }
}
