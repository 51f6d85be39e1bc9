/*
 * Click handler on the phones section header that toggles its detail area: a visible area is
 * hidden through refreshLayout, and a hidden one is opened after the other sections are closed and
 * refreshed.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class GroupPhonesToggleClick implements View.OnClickListener
 { public final GroupLayoutController.MessageSection section;
   public final String  tag;

   public GroupPhonesToggleClick(GroupLayoutController.MessageSection vsection, GroupLayoutController grid, String ATag)
    { section=vsection;
      tag  =ATag;
    }

   @Override
   public void onClick(View v) 
    { try
       { boolean isVisibleNow = section.detailLayout.getVisibility()==View.VISIBLE;
         section.grid.app.logButtonPress(tag, "pressed llGroupSectionPhones" + (isVisibleNow ?" HIDE":" SHOW"), ActionLog.BUTTON_PRESS, R.id.llGroupSectionPhones);
         if (isVisibleNow)
          { section.grid.refreshLayout();  // Hide
          }
         else // expand
          { section.grid.closeOtherSections();
            // The refresh runs after closing the others and before expand, so this section is
            // opened last; any exception in these steps is logged with the tag instead of leaving
            // the click handler.
            section.grid.refreshSections();
            section.expand();
          }
       }
      catch (Exception e)
       { section.grid.app.logException(tag, e, null); }
    }
 }
