/*
 * Rebuilds the story filter member dialog's list from a cursor of member rows, inflating one list
 * item per row. run clears the list, walks the cursor from its first row converting each row with
 * adapter.rowFromCursor, and shows for each a toggle, an icon padded by whether a photo exists,
 * and the name coloured by whether a device is attached, hiding the other text views. Tapping a
 * row's toggle sets or clears the filter member on owner.mapOwner, posts a refresh of that section
 * to the root view and dismisses the dialog. Failures are logged, not thrown.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Fills the story filter member list with the members read from a cursor.
 */
public class MemberListRunnable implements Runnable
{
    public final String logTag;
    /**
     * Upper bound on rows to add; the loop also stops earlier when the cursor runs out.
     */
    public final int count;
    public final Cursor cursor;
    public final LocalDatabase.MemberTable adapter;
    public final StoryFilterMemberDialog owner;

    public MemberListRunnable(StoryFilterMemberDialog Owner, int count, Cursor cursor, LocalDatabase.MemberTable adapter, String logTag) {
        owner = Owner;
        this.count = count;
        this.cursor = cursor;
        this.adapter = adapter;
        this.logTag = logTag;
    } //end constructor

    @Override
    public void run() {
        try
        {
            // Copy of count kept only for the final log line.
            int rc = count;
            LayoutInflater vi = LayoutInflater.from(owner.context);

            owner.memberList.removeAllViewsInLayout(); // clear the list

            // An empty cursor leaves the list cleared and logs nothing.
            if (cursor.moveToFirst())
            {
                for (int i = 0; i < count; i++)
                {
                    final LocalDatabase.MemberTable.MemberRow r = adapter.rowFromCursor(cursor);
                    // A row that cannot be read stops the run at once: rows added so far stay, and
                    // the final invalidation and log are skipped.
                    if (r == null)
                    {
                        owner.log.log(String.format("%s r=%d, rc == null",

                                logTag

                                , i));
                        return;
                    } //end if r == null

                    r.index = i;

                    // Inflated without a parent, so the item's root layout attributes are not
                    // applied; addView gives it the list's default layout params.
                    LinearLayout grid_device = (LinearLayout) vi.inflate(R.layout.list_item_member, null);
                    owner.memberList.addView(grid_device);

                    LinearLayout ll1 = grid_device.findViewById(R.id.llListItemMember);
                    ll1.setVisibility(View.VISIBLE);

                    RelativeLayout rl1 =
                            grid_device.findViewById(R.id.rlListItemMemberBtn);
                    rl1.setVisibility(View.VISIBLE);

                    final ToggleButton tb1 = grid_device.findViewById(R.id.tbListItemMemberBtn);
                    tb1.setVisibility(View.VISIBLE);
                    // Each listener captures its own row r and toggle tb1, so a tap on row i acts
                    // on that row's member.
                    tb1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View memberClick) {
                            owner.app.logAction(logTag,
                                    "pressed tbListItemMemberBtn", ActionLog.buttonPress, R.id.tbListItemMemberBtn);

                            ToggleButton tb = (ToggleButton) memberClick;
                            owner.rootView.invalidate();

                            // The toggle has already flipped when onClick runs: newly checked sets
                            // the filter member's id and name, newly unchecked clears both to
                            // null.
                            if (tb1.isChecked())
                            {
                                // Set the filter member
                                owner.mapOwner.memberId = r.memberId;
                                owner.mapOwner.memberName = r.name;
                            } //end if tb1.isChecked()

                            else
                            {
                                // Clear the filter member
                                owner.mapOwner.memberId = null;
                                owner.mapOwner.memberName = null;
                            } //end if NOT tb1.isChecked()

                            // Posted so the map section updates after this handler returns, with
                            // the dialog's dismiss below requested first.
                            owner.rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    owner.mapOwner.syncFilterToggles();
                                    owner.mapOwner.prepareStoryEventFilters();
                                    owner.mapOwner.openSection();
                                } //end void run()

                            });//endof rootView.post
                            owner.dialog.dismiss();
                        }//endof void onClick(View memberClick)
                    }); //endof OnClickListener of tb1

                    // member icon
                    ImageView imgLoc = grid_device.findViewById(R.id.imgMember);
                    imgLoc.setImageDrawable(owner.loadMemberIcon(r));
                    imgLoc.setVisibility(View.VISIBLE);

                    // Example: at density 2.0 a member without a photo gets 12 pixels of padding,
                    // one with a photo gets 2.
                    int scaledPadding = (int) ((r.photo == null ? 6 : 1) * owner.app.displayMetrics.density);

                    imgLoc.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);

                    TextView txtPriv = grid_device.findViewById(R.id.txtDevicePrivate);
                    txtPriv.setVisibility(View.GONE);

                    // member name:
                    TextView txtNum1 = grid_device.findViewById(R.id.txtMemberLabel);
                    txtNum1.setText(r.name);
                    // A null device shows the name in the icon set's offline colour, otherwise in
                    // its online colour.
                    txtNum1.setTextColor(
                            r.device == null ? owner.app.iconSet.offlineColour : owner.app.iconSet.onlineColour);

                    TextView txtAcc = grid_device.findViewById(R.id.txtDeviceIsOwnerOrMe);
                    txtAcc.setVisibility(View.GONE);

                    TextView txtText1 = grid_device.findViewById(R.id.txtDeviceDistanceFromMe);
                    txtText1.setVisibility(View.GONE);

                    TextView txtText2 = grid_device.findViewById(R.id.txtLocationPrivate);
                    txtText2.setVisibility(View.GONE);

                    // With count 5 and three rows in the cursor, moveToNext fails after the third
                    // and the loop stops with three items.
                    boolean isNext = cursor.moveToNext();

                    if (!isNext)
                        break; // there are no more members

                } // endfor i = 0; i < count; i++

                owner.memberList.setTag(null);

                for (int i = 0; i < count; i++)
                {
                    owner.memberList.getChildAt(i).invalidate();
                } //end for i ...

                owner.memberList.invalidate();

                // Logs the requested count beside the list's actual child count.
                owner.log.log(String.format(
                        "%s NoOfMapMembers=%d "
                                + "llListStoryFilterMember.getChildCount()=%d",

                        logTag,

                        rc,

                        owner.memberList.getChildCount()
                        ));

            } //endif cursor.moveToFirst()
        }//endof try block

        catch (Exception e)
        {
            // Catching here keeps an exception from escaping run; the list stays as far as it was
            // built.
            owner.app.logException(logTag, e, null);
        } //endof catch (Exception e)

    }//endof void run()
}
