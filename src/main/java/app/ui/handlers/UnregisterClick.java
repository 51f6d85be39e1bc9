/*
 * Click handler for the unregister button in the start screen's registration section: it unchecks
 * the toggle, logs the press and calls the section's unregisterClick.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

/* ************************************************
 * Handle registration section buttons           *
 **************************************************/
/* ******* Handler object class - unregister ******/

public class UnregisterClick implements View.OnClickListener
{ public final LevActivity_Start.StartSectionRegistration section;
  public final String   tag;

  @Override
  public void onClick(View v) 
  { section.unregisterToggle.setChecked(false);
    // The label is read after setChecked(false), so the log records the text the toggle shows when
    // unchecked.
    section.app.logButtonPress(tag, "pressed tbRegistrationUnregister" + section.unregisterToggle.getText().toString(), ActionLog.BUTTON_PRESS, R.id.tbRegistrationUnregister);
    section.unregisterClick();
  }
  public UnregisterClick(LevActivity_Start.StartSectionRegistration sectionvar, LevActivity_Start owner, String tagvar) 
  { section=sectionvar;
    tag=tagvar;
  }
}
