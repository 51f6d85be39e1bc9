/*
 * Click handler for the all-members timestamp toggle: it pushes the toggle's checked state into
 * the group controller, then resets both timestamp controls from controller.hasStories and redraws
 * the group page.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

/* *************************************************
 * All members group section:                      *
 * ************************************************/

/* class AllMembersTimestampClick *            *
 * ****  Constructor for handler class  **********/
public class AllMembersTimestampClick implements View.OnClickListener
 { public final GroupLayoutController.AllMembersSection section;
   public final String  tag;
 
   public AllMembersTimestampClick(GroupLayoutController.AllMembersSection vsection, GroupLayoutController grid, String ATag)
    { section=vsection;
      tag  =ATag;
    }
   
   @Override
   public void onClick(View v) 
    { section.grid.app.logButtonPress(tag, "pressed tbAllMembersShowAbsTimestamps", ActionLog.BUTTON_PRESS, R.id.tbAllMembersShowAbsTimestamps);
      section.grid.controller.setShowAbsTimestamps(section.showAbsTimestampsToggle.isChecked());
      // The menu button and this toggle are both set from hasStories, not from the click itself,
      // so both controls show whatever the controller holds after setShowAbsTimestamps.
      section.grid.groupMenuSection.absTimestampsButton.setChecked(section.grid.controller.hasStories);
      section.showAbsTimestampsToggle.setChecked(section.grid.controller.hasStories);
      section.grid.controller.redrawThisGroupPage(true);
    }
 }
