/*
 * Loads the group's link rows off the UI thread and lists them on it. run queries the link table
 * for rows whose registering group is the page's group, collects them, and logs the count. It then
 * posts two tasks to the page's root view: ClearRootViewsTask first, then a task that adds each
 * link to one of the links section's three lists. Tasks posted to one view run in post order, so
 * the clearing happens before the links are drawn. Each link row's click calls showLinkDetail,
 * which builds a styled detail dialog for that link.
 */
package app.ui.handlers;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Reads the group's links from the local database on a background thread, then lists them in the
 * group links section on the UI thread: links this group subscribes to, links with a key and no
 * subscriber yet, and links that others subscribe to.
 */
public class MyGroupLinksLoader implements Runnable {
    public final GroupPage page;
    public final String tag;

    public MyGroupLinksLoader(GroupPage page, String tag) {
        this.page = page;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            LocalDatabase.GroupLinkTable links = page.app.localDatabase.groupLinkTable;
            // The group id is bound as a string argument to the single "=?" placeholder; no column
            // list or sort order is passed.
            Cursor rs = links.query(links.regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(page.groupId)}, null, null);
            // Final so the posted runnable can read it; it is filled completely before either post
            // and is not changed afterwards.
            final ArrayList<LocalDatabase.GroupLinkTable.LocatedGroupLink> rows = new ArrayList<>();
            while (rs.moveToNext()) {
                rows.add(links.rowFromCursor(rs));
            }
            rs.close();
            page.logger.log(String.format(page.app.locale, "%s links=%d", tag, rows.size()));
            // Must be posted before the rendering task, or the new link rows would be cleared.
            page.rootView.post(new ClearRootViewsTask(page, tag));
            page.rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupLayoutController.GroupLinksSection section = page.groupController.groupLinksSection;
                        for (final LocalDatabase.GroupLinkTable.LocatedGroupLink link : rows) {
                            LinearLayout list = section.subscribersList;
                            // Example for page group 7: subscriber 7 goes to subscriptions, a null
                            // subscriber goes to subscription keys, and subscriber 9 goes to
                            // subscribers.
                            if (page.groupId.equals(link.subscriberGroupId)) {
                                list = section.subscriptionsList;
                            } else if (link.subscriberGroupId == null) {
                                list = section.subscriptionKeysList;
                            }
                            page.renderGroupLink(list, link, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLinkDetail(link);
                                }
                            }, false);
                        }
                    } catch (Exception e) {
                        // An exception stops the loop, so links already added stay and the
                        // remaining ones are not shown.
                        page.app.logException(tag, e, null);
                    }
                }
            });
        } catch (Exception e) {
            page.app.logException(tag, e, null);
        }
    }

    // A link's row opens its detail in a dialog; the detail closes it after its actions.
    public void showLinkDetail(LocalDatabase.GroupLinkTable.LocatedGroupLink link) {
        try {
            GroupLinkDetailDialog detail = new GroupLinkDetailDialog(page, link);
            // The StyledAlertDialog is kept in detail.listener; the Close button's
            // DismissDialogListener receives the detail object.
            detail.listener = new StyledAlertDialog(page.app.mainActivity, R.layout.dialog_group_link_detail);
            detail.listener.builder.setTitle(link.linkName);
            detail.listener.builder.setView(detail.listener.contentView);
            detail.listener.builder.setNeutralButton(page.resources.getString(R.string.btn_close), new DismissDialogListener(detail));
            detail.listener.dialog = detail.listener.builder.create();
            detail.listener.applyStyle(detail.themeColour.intValue());
            // Rendering fills the content view after the dialog has been created and styled.
            detail.renderGroupLinkDetail(detail.listener.contentView, link);
        } catch (Exception e) {
            page.app.logException(tag, e, null);
        }
    }
}
