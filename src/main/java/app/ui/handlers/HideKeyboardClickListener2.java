/*
 * Click handler for SearchPlaceDialog. It uses the app's InputMethodManager to toggle the soft
 * keyboard, then hides the dialog's status text.
 */
package app.ui.handlers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class HideKeyboardClickListener2
    implements View.OnClickListener
{
    public final SearchPlaceDialog section;

    public HideKeyboardClickListener2(SearchPlaceDialog mySection) {
        section = mySection;
    }

    // toggle the soft keyboard when it is active and hide the status text
    @Override
    public void onClick(View v)
    {
        InputMethodManager imm = (InputMethodManager) section.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() with no argument reports whether any view is being served by the input
        // method. When none is, no toggle is sent, but the status text is still hidden.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        section.statusText.setVisibility(View.GONE);
    }
}
