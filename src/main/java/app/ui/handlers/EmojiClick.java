/*
 * Click handler for the emoji button in the my-device section; when the device and its member
 * record both exist, it starts a GroupMemberRefresher for that record.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;

import com.torrenia.mobility.trustedlocationaid.R;

public class EmojiClick implements View.OnClickListener
 { public final GroupLayoutController.MyDeviceSection section;
   public final String  tag;

   public EmojiClick(GroupLayoutController.MyDeviceSection vsection, GroupLayoutController grid, String ATag)
    { section=vsection;
      tag  =ATag;
    }

   @Override
   public void onClick(View v) 
    { section.grid.app.logButtonPress(tag, "pressed tbEmoji", ActionLog.BUTTON_PRESS, R.id.tbEmoji);
      // The toggle is unchecked at once so it acts as a push button; a missing device or member
      // record is only logged, and the refresher object is not kept.
      section.emojiToggle.setChecked(false);
      if (section.grid.deviceInfo==null)
       { section.grid.logger.log(String.format("%s MyDevice == null",tag)); }
      else if (section.grid.deviceInfo.memberRecord==null)
       { section.grid.logger.log(String.format("%s MyDevice.rc == null",tag)); }
      else 
       { new GroupMemberRefresher( section.grid.deviceInfo.memberRecord, section.host, null); }
    }
 }
