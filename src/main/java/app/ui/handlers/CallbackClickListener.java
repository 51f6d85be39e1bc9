/*
 * Dialog button listener that ignores the pressed button and its interface, dismissing the
 * ViewModeDialog's own dialog instead.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class CallbackClickListener implements DialogInterface.OnClickListener {
  public final ViewModeDialog callbacks;

  public CallbackClickListener(ViewModeDialog callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  public void onClick(DialogInterface iface, int i) {
    callbacks.dialog.dismiss();
  }
}
