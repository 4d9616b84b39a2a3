/*
 * Builds a text dialog's views from what the OutcomeHandler supplies, and reports the result back
 * to it. setEventListener must run before getView, because the buttons and the text field attach
 * the listener field as it stands when they are made. getView must run before finish, because
 * finish reads the text field that getView creates. finish gives the handler one outcome with the
 * current text, then dismisses the dialog.
 */
package mojo;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text dialog: title, optional message, one line of text, OK and Cancel. It reports its result
 * once, to the OutcomeHandler, then closes.
 */
public final class DialogHost {

  private final Dialog dialog;
  private final OutcomeHandler handler;
  private DialogEventListener listener;
  private EditText edit;
  private boolean finished;

  DialogHost(Dialog dialog, OutcomeHandler handler) {
    this.dialog = dialog;
    this.handler = handler;
  }

  /** BACK must reach the listener, so the dialog may not cancel itself. */
  void setEventListener(DialogEventListener listener) {
    this.listener = listener;
    // The back link lets DialogEventListener call finish on this host.
    listener.host = this;
    dialog.setOnKeyListener(listener);
    dialog.setCancelable(false);
  }

  View getView() {
    Context context = dialog.getContext();
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(24, 24, 24, 24);
    // The window has no background of its own.
    layout.setBackgroundColor(0xff202020);

    TextView title = new TextView(context);
    title.setText(handler.getTitle());
    title.setTextSize(22);
    layout.addView(title);

    TextView message = new TextView(context);
    message.setText(handler.getMessage());
    // GONE hides the message line and takes its space out of the layout when the handler has no
    // message.
    if(handler.getMessage() == null) message.setVisibility(View.GONE);
    layout.addView(message);

    edit = new EditText(context);
    edit.setSingleLine(true);
    edit.setText(handler.getText());
    // The length filter limits what the user can type to the handler's maximum.
    edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(handler.getMaxLength())});
    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    edit.setOnEditorActionListener(listener);
    layout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout buttons = new LinearLayout(context);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    buttons.setGravity(Gravity.CENTER);
    // DialogEventListener.onClick accepts only for the button1 id, so any other button counts as a
    // cancel.
    buttons.addView(button(context, android.R.id.button1, "OK"));
    buttons.addView(button(context, android.R.id.button2, "Cancel"));
    layout.addView(buttons);

    edit.requestFocus();
    // The keyboard opens with the dialog, focused on the text field.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    return layout;
  }

  private Button button(Context context, int id, String label) {
    Button button = new Button(context);
    button.setId(id);
    button.setText(Platform.localize(label));
    button.setOnClickListener(listener);
    return button;
  }

  /** Runs once: OK followed by BACK still gives one outcome. */
  void finish(boolean accepted) {
    if(finished) return;
    finished = true;
    // The text is reported even when the dialog is cancelled; the accepted flag tells the two
    // cases apart.
    handler.onOutcome(accepted, edit.getText().toString());
    dialog.dismiss();
  }
}
