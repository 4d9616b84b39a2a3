package mojo;

import mojo.util.ObjectList;

/**
 * Base of everything the registry creates. It reads its record from the "game" data and passes
 * messages on to its listeners.
 */
public class Resource implements EventListener {

  // Made on the first addListener; most resources never get a listener.
  private ObjectList listeners;

  /**
   * The registry calls this for every entry in table order, all on one reader. The default hands
   * the reader to readState.
   */
  public void load(DataReader reader) {
    readState(reader);
  }

  /**
   * Reads this resource's record. The default reads nothing.
   */
  public void readState(DataReader reader) {
  }

  /**
   * A listener added twice is told twice.
   */
  public void addListener(EventListener listener) {
    if(listeners == null) listeners = new ObjectList();
    listeners.add(listener);
  }

  public void removeListener(EventListener listener) {
    if(listeners != null) listeners.remove(listener);
  }

  /**
   * Tells every listener, with this resource as the source.
   */
  public void handleMessage(int code, Object data) {
    if(listeners == null) return;
    // From the last to the first, so a listener may remove itself while it is told.
    for(int i = listeners.size() - 1; i >= 0; i--) {
      ((EventListener) listeners.get(i)).onEvent(code, this, data);
    }
  }

  public void onEvent(int code, Object source, Object data) {
  }

  /**
   * Replaces each text with its translation and returns the same array.
   */
  protected final String[] resolveStrings(String[] texts) {
    for(int i = 0; i < texts.length; i++) texts[i] = Platform.localize(texts[i]);
    return texts;
  }
}
