/*
 * Runs the sort dialog's main-view selection only when checkAccess with argument 3 passes, then
 * always dismisses the dialog.
 */
package app.ui.handlers;

import android.view.View;

public class ActionClickListener3 implements View.OnClickListener {
  public final SortStyleDialog owner;

  public ActionClickListener3(SortStyleDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View source) {
    if (owner.app.mainActivity.checkAccess(owner.mainView, 3)) {
      owner.mainView.applySelection();
    }
    owner.dialog.dismiss();
  }
}
