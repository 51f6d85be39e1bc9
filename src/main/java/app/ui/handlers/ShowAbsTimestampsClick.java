/*
 * Click handler for the absolute-timestamps choice in the sort style dialog: it closes the
 * drawers, switches the main view to absolute timestamps, syncs four toggles to
 * mainView.hasStories, triggers a refresh and dismisses the dialog.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

/* *************************************************
 * SortStyleDialog:                              *
 * ************************************************/

public class ShowAbsTimestampsClick implements View.OnClickListener
 { public final SortStyleDialog owner;
   public final String   tag;
   
   public ShowAbsTimestampsClick(SortStyleDialog vowner, String ATag)
    { owner=vowner;
      tag  =ATag;
    }
   
   @Override
   public void onClick(View v) 
    { owner.app.logButtonPress(tag, "pressed tbShowAbsTimestamps", ActionLog.BUTTON_PRESS, R.id.tbShowAbsTimestamps);
      owner.app.mainActivity.drawerLayout.closeDrawers();
      owner.mainView.setShowAbsTimestamps(Boolean.TRUE);
      // The ago toggle gets the inverse of hasStories and the three absolute-timestamp controls
      // get hasStories itself, so the two toggles in this dialog are never both checked.
      owner.showAgoToggle.setChecked(!owner.mainView.hasStories);
      owner.showAbsToggle.setChecked( owner.mainView.hasStories);
      owner.mainView.groupController.allMembersSection.showAbsTimestampsToggle.setChecked(owner.mainView.hasStories);
      owner.mainView.groupController.groupMenuSection.absTimestampsButton.setChecked(owner.mainView.hasStories);
      // The refresh is started by simulating a click on the refresh toggle.
      owner.mainView.refreshToggle.performClick();
      owner.showAbsToggle.setHint(null);
      owner.dialog.dismiss();
    }
 }
