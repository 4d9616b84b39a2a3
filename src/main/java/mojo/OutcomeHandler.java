package mojo;

/**
 * What a text dialog shows, and where its result goes. onOutcome is called on the UI thread.
 */
public interface OutcomeHandler {

  String getTitle();

  /** Null shows no message line. */
  String getMessage();

  String getText();

  int getMaxLength();

  void onOutcome(boolean accepted, String text);
}
