/*
 * Runnable that rebuilds the owner's emoji grid from the app's icon set. It first decides which of
 * six categories apply by checking whether the owner's categories contain each category key.
 * Categories 1 to 5 count only when the owner has a place record, and category 6 only when it has
 * a task record. It then sets the grid's column count from the total number of emojis. Finally it
 * adds one tile per emoji through the owner's addEmojiTile, logging the counts along the way.
 */
package app.ui.handlers;

import android.view.LayoutInflater;

public class EmojiGridRefresher implements Runnable
{
    private final GroupMemberRefresher owner;
    private final String tag;

    public EmojiGridRefresher(GroupMemberRefresher owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            // The grid is cleared first, so running this again does not stack duplicate tiles.
            owner.emojiGrid.removeAllViewsInLayout();
            LayoutInflater layoutInflater = LayoutInflater.from(owner.dialogHolder.context);

// check which categories are selected
            boolean hasCat1 = false;
            boolean hasCat2 = false;
            boolean hasCat3 = false;
            boolean hasCat4 = false;
            boolean hasCat5 = false;
            // Without a place record, flags 1 to 5 stay false and those categories add no tiles.
            if (owner.placeRc != null) {
                hasCat1 = owner.categories.contains(owner.app.iconSet.cat1Key);
                hasCat2 = owner.categories.contains(owner.app.iconSet.cat2Key);
                hasCat3 = owner.categories.contains(owner.app.iconSet.cat3Key);
                hasCat4 = owner.categories.contains(owner.app.iconSet.cat4Key);
                hasCat5 = owner.categories.contains(owner.app.iconSet.cat5Key);
            }
            boolean hasCat6 = false;
            // Category 6 depends on the task record instead, so place and task records enable
            // separate sets.
            if (owner.taskRc != null) {
                hasCat6 = owner.categories.contains(owner.app.iconSet.cat6Key);
            }

// calculate the gridColumns
            int gridCategoryCount = 0;
            int gridEmojiCount = 0;
            if (owner.placeRc != null) {
                if (hasCat1) {
                    gridCategoryCount++;
                    gridEmojiCount += owner.app.iconSet.cat1Emojis.size();
                }
                if (hasCat2) {
                    gridCategoryCount++;
                    gridEmojiCount += owner.app.iconSet.cat2Emojis.size();
                }
                if (hasCat3) {
                    gridCategoryCount++;
                    gridEmojiCount += owner.app.iconSet.cat3Emojis.size();
                }
                if (hasCat4) {
                    gridCategoryCount++;
                    gridEmojiCount += owner.app.iconSet.cat4Emojis.size();
                }
                if (hasCat5) {
                    gridCategoryCount++;
                    gridEmojiCount += owner.app.iconSet.cat5Emojis.size();
                }
            }
            if (owner.taskRc != null && hasCat6) {
                gridCategoryCount++;
                gridEmojiCount += owner.app.iconSet.cat6Emojis.size();
            }
            owner.logger.log(String.format(owner.app.locale, "%s CategoryCount=%d", tag, gridCategoryCount));
            owner.logger.log(String.format(owner.app.locale, "%s CategoryEmojiCount=%d", tag, gridEmojiCount));

            // Integer division followed by the check below rounds up. For example, 14 emojis give
            // 14/6=2, and because 2*6=12 is less than 14 the result becomes 3 columns; 12 emojis
            // give exactly 2, and 0 emojis give 0.
            int gridColumns = gridEmojiCount / 6;
            if (gridColumns * 6 < gridEmojiCount) gridColumns++;
            owner.logger.log(String.format(owner.app.locale, "%s gridColumns=%d", tag, gridColumns));
            owner.emojiGrid.setColumnCount(gridColumns);

            // The same flags drive both the count above and the additions below, so the column
            // count always matches the tiles added. Tiles go in category order 1 to 5, then 6.
            if (owner.placeRc != null) {

// add the place category rows
                if (hasCat1) for (String any1 : owner.app.iconSet.cat1Emojis) {
                    owner.addEmojiTile(any1, layoutInflater);
                }
                if (hasCat2) for (String any2 : owner.app.iconSet.cat2Emojis) {
                    owner.addEmojiTile(any2, layoutInflater);
                }
                if (hasCat3) for (String any3 : owner.app.iconSet.cat3Emojis) {
                    owner.addEmojiTile(any3, layoutInflater);
                }
                if (hasCat4) for (String any4 : owner.app.iconSet.cat4Emojis) {
                    owner.addEmojiTile(any4, layoutInflater);
                }
                if (hasCat5) for (String any5 : owner.app.iconSet.cat5Emojis) {
                    owner.addEmojiTile(any5, layoutInflater);
                }
            }
// add the Task row
            if (owner.taskRc != null && hasCat6) for (String any6 : owner.app.iconSet.cat6Emojis) {
                owner.addEmojiTile(any6, layoutInflater);
            }
            owner.logger.log(String.format(owner.app.locale, "%s gridSelectEmoji.getChildCount()=%d", tag, owner.emojiGrid.getChildCount()));

            owner.emojiGrid.invalidate();
        } catch (Exception exc) {
            owner.app.logError(tag, exc, null);
        }
    }

}
