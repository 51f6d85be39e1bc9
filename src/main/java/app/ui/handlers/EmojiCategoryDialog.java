/*
 * Shows a dialog of seven toggle buttons, one per emoji category, and keeps the shared preference
 * "EmojiCategories" in step with them. showDialog builds and shows the dialog, then reads the
 * stored string and checks each button whose prefix it contains. Every toggle click calls
 * saveCategories, which rebuilds the string from the checked buttons in a fixed order and commits
 * it at once. An empty selection falls back to the icon set's emojiPrefix, both when reading and
 * when saving. The Close button starts a member refresh for the parent row and then calls close,
 * which dismisses the dialog and drops the reference.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import app.util.ColourApplier;
import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class EmojiCategoryDialog {

    /**
     * Group settings taken from mainState; stays null when mainState has no settings or when no
     * main activity exists at construction.
     */
    public GroupPage category;
    /**
     * Colour applied to the dialog: the group's colour when settings exist, otherwise the icon
     * set's default hue; left null if no main activity existed at construction.
     */
    public Long categoryHue;

    public LinearLayout selectIconLayout;
    public TextView errorText;
    public ToggleButton categoryOneButton;
    public ToggleButton categoryTwoButton;
    public ToggleButton categoryArtButton;
    public ToggleButton categoryCareButton;
    public ToggleButton categoryBullyButton;
    public ToggleButton categoryActivityButton;
    public ToggleButton categoryCitizenButton;

    public StyledAlertDialog dialog;

    /**
     * Number of categories checked at the last saveCategories call; reset to zero at the start of
     * each call.
     */
    public int selectedCount              = 0;
    public String closeLabel      = null;

    public LevActivity_Main.MobilityGroup mainState = null;
    public LocalDatabase.MemberTable.MemberRow parent;

    public Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    public String title = null;
    public DateTimeHelper log;

    /**
     * Gathers the application services from the shared application context, then builds and shows
     * the dialog immediately; any exception from showDialog is logged rather than passed to the
     * caller.
     */
    public EmojiCategoryDialog(LocalDatabase.MemberTable.MemberRow parent, LevActivity_Main.MobilityGroup mainState) {
        context = AppContextHolder.appContext;
        final String methodTag = "Dialog_SelectEmojiCategory" + ".NEW: ";
        resources = context.getResources();
        app = ((Lev_ThisApplication) context.getApplicationContext());
        log = app.dateTimeHelper;
        this.mainState = mainState;
        this.parent = parent;

        // Without a main activity the refresh timer is left alone and category and categoryHue
        // stay null.
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            category = (this.mainState.settings == null) ? null : this.mainState.settings;
            categoryHue = (category != null) ? category.groupColour : Long.valueOf(app.iconSet.defaultHue);
        }
        try {
            log.log(String.format("%s %s", methodTag, "version 1.98 last modified 2018-04-15 19:47"));
            showDialog();
        } catch (Exception e) {
            app.logError(methodTag, e, null);
        }
    }

    /**
     * Dismisses and drops the dialog, then asks the runtime for a collection. A second call finds
     * dialog null, and the resulting exception is caught and logged.
     */
    public void close() {
        final String methodTag = String.format("%s.Close: ",
                "Dialog_SelectEmojiCategory");
        try {
            dialog.dismiss();
            dialog = null;
            log.log(methodTag + "calling Runtime.getRuntime().gc()");
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            app.logError(methodTag, e, null);
        }
    }

    public final void showDialog() {
        final String methodTag = "Dialog_SelectEmojiCategory" + ".showDialog: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        closeLabel = resources.getString(R.string.btn_close);
        // The title depends on connection state: the emoji category title when not connected, the
        // status category title when connected.
        title = resources.getString(!app.isConnected ? R.string.select_emoji_category_title
                : R.string.select_status_category_title);
        dialog = new StyledAlertDialog(app.mainActivity, R.layout.dialog_select_emoji_category);

        View theContentView = dialog.contentView;
        AlertDialog.Builder theBuilder = dialog.builder;
        theBuilder.setTitle(title);
        theBuilder.setView(theContentView);
        // Positive and negative buttons get no label and an empty listener; only the neutral Close
        // button acts.
        theBuilder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        theBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        theBuilder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface adialog, int which) {
                final String methodTag = String.format("%s.CloseClick: ",
                        "Dialog_SelectEmojiCategory");
                try {
                    app.logAction(methodTag, "action CloseClick",
                            ActionLog.defaultLevel);
                    log.log(methodTag);
                    // A refresher for the parent member row and main state is started before close
                    // dismisses the dialog.
                    new GroupMemberRefresher(parent, mainState, null);
                    close();
                } catch (Exception e) {
                    app.logError(methodTag, e, null);
                }
            }
        });
        // The dialog is created and shown before the content views, colour and button drawables
        // are touched below.
        dialog.dialog = theBuilder.create();
        dialog.show();

        selectIconLayout = theContentView.findViewById(R.id.llSelectIcon);
        ColourApplier.applyColour(categoryHue, dialog);
        // Android orders compound drawables left, top, right, bottom, so this swaps only the left
        // drawable for the rounded icon and keeps the other three as they were.
        dialog.neutralButton.setCompoundDrawablesWithIntrinsicBounds(app.iconSet.leftRound32, dialog.neutralButton.getCompoundDrawables()[1],
                dialog.neutralButton.getCompoundDrawables()[2], dialog.neutralButton.getCompoundDrawables()[3]);
        errorText = theContentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        GridLayout emojiCategoryGrid = theContentView.findViewById(R.id.gridSelectEmojiCategory);
        categoryOneButton = theContentView.findViewById(R.id.tbCategoryEmojiOne);
        categoryTwoButton = theContentView.findViewById(R.id.tbCategoryEmojiTwo);
        categoryArtButton = theContentView.findViewById(R.id.tbCategoryEmojiArt);
        categoryCareButton = theContentView.findViewById(R.id.tbCategoryEmojiCare);
        categoryBullyButton = theContentView.findViewById(R.id.tbCategoryEmojiBully);
        categoryActivityButton = theContentView.findViewById(R.id.tbCategoryEmojiActivity);
        categoryCitizenButton = theContentView.findViewById(R.id.tbCategoryEmojiCitizen);

        // Each button's tag holds the category prefix it stands for, the same string
        // renderCategories tests for and saveCategories writes.
        categoryOneButton.setTag(app.iconSet.prefixOne);
        categoryTwoButton.setTag(app.iconSet.prefixTwo);
        categoryArtButton.setTag(app.iconSet.prefixArt);
        categoryCareButton.setTag(app.iconSet.prefixCare);
        categoryBullyButton.setTag(app.iconSet.prefixBully);
        categoryActivityButton.setTag(app.iconSet.prefixActivity);
        categoryCitizenButton.setTag(app.iconSet.prefixCitizen);

        // All seven toggles behave alike: the button has already flipped its own state when this
        // runs, so saveCategories reads the new state of every button and stores the whole set.
        categoryOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryArtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryCareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryBullyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });
        categoryCitizenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton self = (ToggleButton) v;
                saveCategories();
            }
        });

        // A missing key yields the default prefix; an empty stored string is also replaced by it
        // and written back at once with commit.
        String oldCategories = app.prefs.getString("EmojiCategories", app.iconSet.emojiPrefix);
        if (oldCategories.length() == 0) {
            oldCategories = app.iconSet.emojiPrefix;
            app.prefs.edit().putString("EmojiCategories", oldCategories).commit();
        }
        renderCategories(oldCategories);

        String.format("%s.renderSelectEmojiFields: ", "Dialog_SelectEmojiCategory");
        // Only the positive button is left enabled; the negative one is disabled.
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }

    /**
     * Checks each toggle whose prefix occurs anywhere in the given string; matching is by
     * substring, not position, so the order of prefixes in the stored string does not matter.
     */
    public void renderCategories(String oldCategories) {
        final String methodTag = String.format("%s.renderEmojiCategories: ", "Dialog_SelectEmojiCategory");

        categoryOneButton.setChecked(oldCategories.contains(app.iconSet.prefixOne));
        categoryTwoButton.setChecked(oldCategories.contains(app.iconSet.prefixTwo));
        categoryArtButton.setChecked(oldCategories.contains(app.iconSet.prefixArt));
        categoryCareButton.setChecked(oldCategories.contains(app.iconSet.prefixCare));
        categoryBullyButton.setChecked(oldCategories.contains(app.iconSet.prefixBully));
        categoryActivityButton.setChecked(oldCategories.contains(app.iconSet.prefixActivity));
        categoryCitizenButton.setChecked(oldCategories.contains(app.iconSet.prefixCitizen));

    }

    /**
     * Rebuilds the stored string from the toggles in the fixed order One, Two, Art, Care, Bully,
     * Activity, Citizen. For example, with One and Art checked the result is prefixOne followed by
     * prefixArt, and selectedCount ends at 2.
     */
    public void saveCategories() {
        final String methodTag = String.format("%s.setEmojiCategories: ", "Dialog_SelectEmojiCategory");
        selectedCount = 0;
        String newCategories = "";
        StringBuilder sb = new StringBuilder("");
        String one = app.iconSet.prefixOne;
        String two = app.iconSet.prefixTwo;
        String art = app.iconSet.prefixArt;
        String care = app.iconSet.prefixCare;
        String bully = app.iconSet.prefixBully;
        String activity = app.iconSet.prefixActivity;
        String citizen = app.iconSet.prefixCitizen;
        if (categoryOneButton.isChecked()) {
            sb.append(one);
            ++selectedCount;
        }
        if (categoryTwoButton.isChecked()) {
            sb.append(two);
            ++selectedCount;
        }
        if (categoryArtButton.isChecked()) {
            sb.append(art);
            ++selectedCount;
        }
        if (categoryCareButton.isChecked()) {
            sb.append(care);
            ++selectedCount;
        }
        if (categoryBullyButton.isChecked()) {
            sb.append(bully);
            ++selectedCount;
        }
        if (categoryActivityButton.isChecked()) {
            sb.append(activity);
            ++selectedCount;
        }
        if (categoryCitizenButton.isChecked()) {
            sb.append(citizen);
            ++selectedCount;
        }
        newCategories = sb.toString();
        // With nothing checked, the default prefix is stored instead and the toggles are redrawn
        // from it, so the buttons on screen match what is saved.
        if (newCategories.length() == 0) {
            newCategories = app.iconSet.emojiPrefix;
            renderCategories(newCategories);
        }
        // commit writes the preference synchronously before returning.
        app.prefs.edit().putString("EmojiCategories", newCategories).commit();
    }
}
