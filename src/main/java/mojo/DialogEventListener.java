package mojo;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * OK and the keyboard's Done accept the dialog; Cancel and BACK cancel it.
 */
public final class DialogEventListener implements View.OnClickListener, TextView.OnEditorActionListener, DialogInterface.OnKeyListener {

  DialogHost host;

  @Override
  public void onClick(View view) {
    host.finish(view.getId() == android.R.id.button1);
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    host.finish(true);
    return true;
  }

  /** Other keys are left to the text field. */
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if(keyCode != KeyEvent.KEYCODE_BACK) return false;
    if(event.getAction() == KeyEvent.ACTION_UP) host.finish(false);
    return true;
  }
}
