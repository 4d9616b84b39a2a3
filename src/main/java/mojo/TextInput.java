package mojo;

/**
 * The game's handle to an open text dialog. It is active until the dialog closes; the result
 * changes only on the game thread, so a tick sees it all at once.
 */
public final class TextInput implements OutcomeHandler {

  private final String title;
  private final String message;
  private final int maxLength;
  private String text;
  private boolean cancelled;
  private boolean active = true;

  TextInput(String title, String message, String text, int maxLength) {
    this.title = title;
    this.message = message;
    this.text = text;
    this.maxLength = maxLength;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /** The initial text, and the edited text once the dialog was accepted. */
  @Override
  public String getText() {
    return text;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public int getMaxLength() {
    return maxLength;
  }

  @Override
  public void onOutcome(final boolean accepted, final String edited) {
    Platform.postRunnable(() -> {
      if(accepted) text = edited;
      cancelled = !accepted;
      active = false;
    });
  }
}
