package mojo;

import android.content.DialogInterface;

/**
 * The game runs again once its dialog is gone.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

  @Override
  public void onDismiss(DialogInterface dialog) {
    GameView.active = true;
  }
}
