/*
 * Click handler for the web add-member button in the battery section. It unchecks the button and
 * looks up the member row for the controller's group member id. It turns that row into a located
 * device through createGroupInfo and opens an EditMemberDialog on it.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class WebAddMemberClick implements View.OnClickListener
 { public final GroupLayoutController.BatterySection section;
   public final String  tag;

   public WebAddMemberClick(GroupLayoutController.BatterySection vsection, GroupLayoutController grid, String ATag)
    { section=vsection;
      tag  =ATag;
    }

   @Override
   public void onClick(View v) 
    { section.grid.app.logButtonPress(tag, "pressed tbWebAddMember", ActionLog.BUTTON_PRESS, R.id.tbWebAddMember);
      section.addButton.setChecked(false);
      LocalDatabase.MemberTable              list = section.grid.app.localDatabase.memberTable;
      Lev_ThisApplication.LocatedDevice                  ld   = section.grid.deviceInfo;
      LocalDatabase.MemberTable.MemberRow rc   = list.findMember(section.grid.controller.myGroup.memberId);
      Lev_ThisApplication.LocatedDevice            d =section.grid.createGroupInfo(rc);
      
      // The EditMemberDialog is not kept, so any showing of it starts from its constructor.
      new EditMemberDialog
           (section.grid.controller
           , d  // memberInfo
           , 3
           );
    }
 }
