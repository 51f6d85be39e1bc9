/*
 * Click handler that leaves the tip menu and hands off to the places bar. It clears the tip
 * toggle, sets the hint "tip" on the add-place button, dismisses the menu dialog and opens the
 * navigation drawer, then drives the add-place button on two timers.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

/* *************************************************
 * TipMenuState:                                 *
 * ************************************************/

public class AddPlaceClick implements View.OnClickListener
 { public final TipMenuState owner;
   public final String       tag;
   
   public AddPlaceClick(TipMenuState vowner, String ATag)
    { owner=vowner;
      tag  =ATag;
    }
   
   @Override
   public void onClick(View v) 
    { owner.app.logButtonPress(tag, "pressed tbAddPlace", ActionLog.BUTTON_PRESS, R.id.tbAddPlace);
      owner.placeTipToggle.setChecked(false);
      owner.filterTarget.placesBar.addPlaceButton.setHint("tip");
      owner.dialog.dismiss();
      owner.app.mainActivity.drawerLayout.openDrawer(owner.app.mainActivity.navView, true);
      owner.app.mainActivity.drawerLayout.invalidate();
      // Both runnables are posted at the same moment, so the add-place button is checked at 750 ms
      // and clicked at 1500 ms, after the drawer has been asked to open; the hint is already set
      // when that click's listener runs.
      owner.app.mainActivity.drawerLayout.postDelayed(
       new Runnable()
        { @Override public void run() { owner.filterTarget.placesBar.addPlaceButton.setChecked(true);       } },                   750);
      owner.app.mainActivity.drawerLayout.postDelayed(
       new Runnable()
        { @Override public void run() { owner.filterTarget.placesBar.addPlaceButton.performClick(); } }, 750+750);                                                              
    }
 }
