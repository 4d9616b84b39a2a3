package mojo;

/**
 * Receives events: widget clicks and value changes, and the messages a Resource passes on to its
 * listeners. source is the sender.
 */
public interface EventListener {
  void onEvent(int code, Object source, Object data);
}
