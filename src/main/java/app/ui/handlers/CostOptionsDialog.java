/*
 * Shows a dialog where the user adjusts a group's paid options: update interval, member and place
 * limits, three optional features and the number of days. Each click recomputes the daily token
 * cost, the price and the new expiry. The constructor captures the application, logger, host group
 * and a style hue. showDialog must run next, because it builds the dialog, finds every view and
 * wires the listeners, and renderCosts reads those view fields. Each option handler writes
 * host.costClass directly and then calls renderCosts, which reads the values back and stores
 * tokensPerDay, expiryMillis and expiryDate in the same object. Save opens a yes/no confirmation
 * built from the group page.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.sql.Timestamp;

public class CostOptionsDialog
{
    private static final String gcoTag = "Dialog_GroupCostOptions";
    private static final String version = "version 1.65 last modified 2017-02-21 12:45";

    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public AppCompatActivity activity;
    public LevActivity_Main.MobilityGroup host = null;
    public DateTimeHelper logger;

    public LinearLayout costOptionsLayout;
    public StyledAlertDialog dialogHelper;
    public GroupPage groupPage;
    /**
     * Hue passed to applyStyle. It is the group page's groupColour, or the icon set's default hue
     * when the host has no settings page. It stays null if no main activity existed at
     * construction.
     */
    public Long selectedMinutes;
    /**
     * UTC time taken once when showDialog runs. It is the base for both the unused credit and
     * every new expiry, so re-rendering many times gives the same expiry for the same options.
     */
    public long startMillis;
    public Timestamp newExpiry;
    public long newExpiryMillis;
    /**
     * Days, as a fraction, left before the current expiry. It is negative once that expiry has
     * passed.
     */
    public float unusedCredit = 0;
    /**
     * Remaining days times the old tokens per day, truncated, so it is a token amount. Zero or
     * negative means no credit is carried into the new expiry.
     */
    public int unusedCreditDays = 0;
    /**
     * Credit tokens divided by the new daily cost, giving the extra days added to the new expiry.
     */
    public float unusedCreditRatio = 0;
    public TextView errorText;
    public String saveLabel = null;
    public String cancelLabel = null;
    public TextView oldExpiryText;
    public TextView newExpiryText;
    public TextView costOptionsLabel;
    public RadioButton radio0Days;
    public RadioButton radio30Days;
    public RadioButton radio365Days;
    public TableLayout costOptionsTable;
    public TextView currentOptionsText;

    public RadioGroup updateMinsGroup;
    public RadioButton radio1Min;
    public RadioButton radio5Min;
    public RadioButton radio15Min;
    public RadioButton radio60Min;

    public TextView maxMembersLabel; //"txtMaxMembersLabel";
    public TextView maxPlacesLabel; //"txtMaxPlacesLabel";
    public TextView maxMembersText; //"txtMaxMembers";
    public TextView maxMembersMinus5; //"txtMaxMembersMinus5";
    public TextView maxMembersPlus5; //"txtMaxMembersPlus5";
    public TextView maxPlacesText; //"txtMaxPlaces";
    public TextView maxPlacesMinus5; //"txtMaxPlacesMinus5";
    public TextView maxPlacesPlus5; //"txtMaxPlacesPlus5";

    public CheckBox option1Check; //"cbOption1";
    public CheckBox option2Check; //"cbOption2";
    public CheckBox option3Check; //"cbOption3";
    public TableRow option1Row; //"trOption1";
    public TableRow option2Row; //"trOption2";
    public TableRow option3Row; //"trOption3";

    public TextView itemisedTokens; //"txtItemisedTokens"
    public TextView tokensMemberPlaces; //"txtTokensMemberPlaces";
    public TextView tokensOption1; //"txtTokensOption1";
    public TextView tokensOption2; //"txtTokensOption2";
    public TextView tokensOption3; //"txtTokensOption3";
    public TextView totalTokens; //"txtTotalTokens";
    public TextView gbp30Days; //"txtGBP30days";

    /**
     * The refresh timer restart and the hue lookup happen only when the application has a main
     * activity; host.settings is read only on that path. host must be non-null because expiry and
     * cost data are read from it later.
     */
    public CostOptionsDialog(LevActivity_Main.MobilityGroup hostIn)
    {
        String m = gcoTag + ".NEW: ";

        this.context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        host = hostIn;
        LevActivity_Main mainActivity = app.mainActivity;
        if (mainActivity != null)
        {
            mainActivity.restartRefreshTimer();
            groupPage = host.settings;
            if (groupPage != null)
                selectedMinutes = groupPage.groupColour;
            else
                //noinspection UnnecessaryBoxing
                selectedMinutes = Long.valueOf(app.iconSet.defaultHue);
        }
        logger.log(String.format("%s %s", m, version));
    }

    /**
     * Builds the dialog, looks up each view by id, attaches the click handlers and then renders
     * the current options. Any exception along the way is logged and the method returns, leaving
     * the dialog in whatever state it reached.
     */
    public void showDialog(AppCompatActivity activity)
    {
        String m = gcoTag + ".showDialog: ";
        try {
            this.context = AppContextHolder.appContext;
            resources = context.getResources();
            this.activity = activity;

            // buttons
            saveLabel = resources.getString(R.string.btn_save);
            cancelLabel = resources.getString(R.string.btn_cancel);

            // dialog
            dialogHelper = new StyledAlertDialog(activity, R.layout.dialog_group_cost_options);
            View contentView = dialogHelper.contentView;
            AlertDialog.Builder builder = dialogHelper.builder;
            String titleText = resources.getString(R.string.iabopt_title);
            builder.setTitle(titleText);
            builder.setView(contentView);
            // Save does not apply anything here. It builds a confirmation whose confirm and cancel
            // actions are the group page's saveConfirmed and saveCancelled runnables.
            builder.setPositiveButton(saveLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String m = String.format("%s.SaveClick: ", gcoTag);
                    app.logAction(m, "action SaveClick", ActionLog.ACTION);
                    GroupPage page = host.settings;
                    String mp = String.format("%s.SetGroupParameters: ", "TabPageGroup");
                    try {
                        String message = String.format("%s\n%s.", page.resources.getString(R.string.yesno_save_cost_options), page.group.groupName);
                        String costsText = String.format("%s", page.formatGroupCosts(page.group.costClass));
                        String summaryText = String.format("%s", page.formatGroupSummary(page.group.costClass));
                        String confirmText = page.resources.getString(R.string.btn_confirm);
                        String cancelText = page.resources.getString(R.string.btn_cancel);
                        Runnable onConfirm = page.saveConfirmed;
                        Runnable onCancel = page.saveCancelled;
                        // The yes/no dialog receives this dialog's activity. The cost dialog is
                        // dismissed right after it is created, so only the confirmation stays on
                        // screen.
                        new YesNoDialog(message, null, costsText, summaryText, confirmText, null, cancelText, onConfirm, onCancel, null, CostOptionsDialog.this.activity, null);
                    }
                    catch (Exception e) { app.logException(mp, e, null); }
                    dialogHelper.dismiss();
                }
            });
            // The negative button is given a null label; its handler only dismisses.
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialogHelper.dismiss();
                }
            });
            builder.setNeutralButton(cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialogHelper.dismiss();
                }
            });
            // The created dialog is stored on the helper before show, which acts on that stored
            // dialog.
            dialogHelper.dialog = builder.create();

            dialogHelper.show();

            costOptionsLayout = contentView.findViewById(R.id.llGroupCostOptions);
            // The Long hue is unboxed here, so a null selectedMinutes throws inside the try and is
            // only logged.
            dialogHelper.applyStyle(selectedMinutes.intValue());

            errorText = contentView.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);
            oldExpiryText = contentView.findViewById(R.id.txtOldExpiry);
            // The old expiry is formatted as year, short month name and day, for example 2024 Mar
            // 05.
            String textOld = String.format("%s %s", resources.getString(R.string.iab_old_expiry), logger.formatTimestamp(host.expiryRecord.expiryDate, "yyyy MMM dd"));
            oldExpiryText.setText(textOld);
            oldExpiryText.setVisibility(View.GONE);
            startMillis = logger.nowUtcMillis();
            // The millisecond difference is stored as a float, so unusedCredit keeps fractions of
            // a day. Example: expiry 2.5 days ahead gives 216,000,000 ms, which is 2.5 days; with
            // 12 tokens per day that gives unusedCreditDays = 30.
            float timeLeft = host.expiryRecord.expiryMillis - startMillis;
            unusedCredit = timeLeft / 86400000L; // milliseconds per day
            unusedCreditDays = (int) (unusedCredit * host.expiryRecord.tokensPerDay); // round down
            newExpiryText = contentView.findViewById(R.id.txtNewExpiry);
            newExpiryText.setVisibility(View.GONE);
            String costOptionsFor = String.format("%s %s", resources.getString(R.string.iabopt_cost_options_for_group), host.groupName);
            costOptionsLabel = contentView.findViewById(R.id.txtCostOptionsLabel);
            costOptionsLabel.setText(costOptionsFor);
            costOptionsLabel.setVisibility(View.GONE);

            // day count
            radio0Days = contentView.findViewById(R.id.rb0Days);
            // The three day buttons only re-render; renderCosts reads which one is checked to pick
            // the number of days.
            radio0Days.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    renderCosts();
                }
            });
            // The 0-day choice stays hidden until the user taps the current-options summary.
            radio0Days.setVisibility(View.GONE);
            radio30Days = contentView.findViewById(R.id.rb30Days);
            radio30Days.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    renderCosts();
                }
            });
            radio365Days = contentView.findViewById(R.id.rb365Days);
            radio365Days.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    renderCosts();
                }
            });

            // cost options table
            costOptionsTable = contentView.findViewById(R.id.tlCostOptions);
            costOptionsTable.setVisibility(View.GONE);
            currentOptionsText = contentView.findViewById(R.id.txtCurrentOptions);
            currentOptionsText.setVisibility(View.VISIBLE);
            // Tapping the summary swaps it for the full table, reveals the 0-day choice and
            // renders the costs.
            currentOptionsText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    currentOptionsText.setVisibility(View.GONE);
                    costOptionsTable.setVisibility(View.VISIBLE);
                    radio0Days.setVisibility(View.VISIBLE);
                    renderCosts();
                }
            });

            // update interval
            updateMinsGroup = contentView.findViewById(R.id.rgUpdateMins);
            radio1Min = contentView.findViewById(R.id.rb1min);
            radio1Min.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Each interval button stores its minutes in firstLimit. renderCosts then
                    // re-checks the matching radio from that value, so the stored value is the
                    // source of truth.
                    host.costClass.firstLimit = 1;
                    renderCosts();
                }
            });
            radio5Min = contentView.findViewById(R.id.rb5min);
            radio5Min.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.firstLimit = 5;
                    renderCosts();
                }
            });
            radio15Min = contentView.findViewById(R.id.rb15min);
            radio15Min.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.firstLimit = 15;
                    renderCosts();
                }
            });
            radio60Min = contentView.findViewById(R.id.rb60min);
            radio60Min.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.firstLimit = 60;
                    renderCosts();
                }
            });

            // max members and places
            option1Row = contentView.findViewById(R.id.trOption1);
            option2Row = contentView.findViewById(R.id.trOption2);
            option3Row = contentView.findViewById(R.id.trOption3);
            option1Row.setVisibility(View.GONE);
            option2Row.setVisibility(View.GONE);
            option3Row.setVisibility(View.GONE);
            maxMembersText = contentView.findViewById(R.id.txtMaxMembers);
            maxMembersLabel = contentView.findViewById(R.id.txtMaxMembersLabel);
            maxMembersMinus5 = contentView.findViewById(R.id.txtMaxMembersMinus5);
            maxMembersMinus5.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The value drops by 5 only when it is above 5 and at least fourthLimit + 5,
                    // so it never reaches zero or goes below fourthLimit, the count shown in the
                    // label. Example: 10 with fourthLimit 4 becomes 5; 5 stays 5.
                    if (host.costClass.marginTop > 5 && host.costClass.marginTop >= host.costClass.fourthLimit + 5)
                        host.costClass.marginTop -= 5;
                    renderCosts();
                }
            });
            maxMembersPlus5 = contentView.findViewById(R.id.txtMaxMembersPlus5);
            maxMembersPlus5.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // There is no upper bound on increasing.
                    host.costClass.marginTop += 5;
                    renderCosts();
                }
            });
            maxPlacesText = contentView.findViewById(R.id.txtMaxPlaces);
            maxPlacesLabel = contentView.findViewById(R.id.txtMaxPlacesLabel);
            maxPlacesMinus5 = contentView.findViewById(R.id.txtMaxPlacesMinus5);
            maxPlacesMinus5.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Same floor rule as members, against fifthLimit: the value stays above zero
                    // and never drops below fifthLimit.
                    if (host.costClass.marginRight > 5 && host.costClass.marginRight >= host.costClass.fifthLimit + 5)
                        host.costClass.marginRight -= 5;
                    renderCosts();
                }
            });
            maxPlacesPlus5 = contentView.findViewById(R.id.txtMaxPlacesPlus5);
            maxPlacesPlus5.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.marginRight += 5;
                    renderCosts();
                }
            });
            option1Check = contentView.findViewById(R.id.cbOption1);
            option1Check.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Each option checkbox is stored as 0 or 1. renderCosts multiplies that flag
                    // by the option's token price, so an unchecked option costs nothing.
                    host.costClass.offsetX = option1Check.isChecked() ? 1 : 0;
                    renderCosts();
                }
            });
            option2Check = contentView.findViewById(R.id.cbOption2);
            option2Check.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.offsetY = option2Check.isChecked() ? 1 : 0;
                    renderCosts();
                }
            });
            option3Check = contentView.findViewById(R.id.cbOption3);
            option3Check.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    host.costClass.flags = option3Check.isChecked() ? 1 : 0;
                    renderCosts();
                }
            });
            tokensMemberPlaces = contentView.findViewById(R.id.txtTokensMemberPlaces);
            TextView tokensBasic = contentView.findViewById(R.id.txtTokensBasic); // doesn't need a reference
            tokensOption1 = contentView.findViewById(R.id.txtTokensOption1);
            tokensOption2 = contentView.findViewById(R.id.txtTokensOption2);
            tokensOption3 = contentView.findViewById(R.id.txtTokensOption3);
            totalTokens = contentView.findViewById(R.id.txtTotalTokens);
            gbp30Days = contentView.findViewById(R.id.txtGBP30days);
            itemisedTokens = contentView.findViewById(R.id.txtItemisedTokens);
            // The itemised sum line is hidden and only updated by renderCosts.
            itemisedTokens.setVisibility(View.GONE);

            // initial rendering - to current cost options
            currentOptionsText.setVisibility(View.GONE);
            costOptionsTable.setVisibility(View.VISIBLE);
            radio0Days.setVisibility(View.GONE);
            renderCosts();

            dialogHelper.show();
        }
        catch (Exception e) { app.logException(m, e, null); }
    }

    /**
     * Recomputes every figure from host.costClass and the checked day button, then writes the
     * results back to costClass and the views. Only the button handlers, the tap on the summary
     * and the end of showDialog call it, and each of them runs after all view fields have been
     * assigned.
     */
    public void renderCosts()
    {
        String m = String.format("%s.renderCosts: ", gcoTag);

        // When no day button is checked, the default of 30 days applies.
        int nDays = 30;
        if (radio0Days.isChecked())
            nDays = 0;
        else if (radio30Days.isChecked())
            nDays = 30;
        else if (radio365Days.isChecked())
            nDays = 365;

        // update interval
        int nMins = host.costClass.firstLimit;
        logger.log(String.format("%s nMins = %s", m, nMins));
        // Clearing first means an interval other than 1, 5, 15 or 60 leaves no button checked.
        updateMinsGroup.clearCheck();
        if (nMins == 1)
            updateMinsGroup.check(radio1Min.getId());
        if (nMins == 5)
            updateMinsGroup.check(radio5Min.getId());
        if (nMins == 15)
            updateMinsGroup.check(radio15Min.getId());
        if (nMins == 60)
            updateMinsGroup.check(radio60Min.getId());

        // option token costs
        int s2 = host.costClass.offsetX * host.costClass.maxHeight;
        int s3 = host.costClass.offsetY * host.costClass.padding;
        int s4 = host.costClass.flags * host.costClass.height;

        // Basic daily tokens are maxX plus the costs of the enabled options.
        int tokensBasic = host.costClass.maxX + s2 + s3 + s4;
        // The int product is divided by 5 as a float and truncated. Example: columns 1, 10 members
        // and 20 places give 200 / 5 = 40.
        int tokensMembersPlaces = (int) (host.costClass.columns * host.costClass.marginTop * host.costClass.marginRight / 5.0F);
        // Each of the three terms is truncated separately. Example: gravity 2 with 10 members
        // gives 4, and colorIndex 1 with 20 places gives 4; adding the 40 from above makes 48.
        int tokensDays = (int) (host.costClass.gravity * host.costClass.marginTop / 5.0F) + (int) (host.costClass.colorIndex * host.costClass.marginRight / 5.0F) + tokensMembersPlaces;

        // daily tokens
        int tokensCost = tokensDays + tokensBasic;

        // tokens for the chosen number of days
        int totalTokensDays = tokensCost * nDays;

        // new expiry, extended by any unused credit
        if (unusedCreditDays > 0)
            unusedCreditRatio = (float) unusedCreditDays / tokensCost;
        else
            unusedCreditRatio = 0;
        float totalDays = nDays + unusedCreditRatio;
        newExpiryMillis = startMillis + (long) (totalDays * 86400000L);
        newExpiry = new Timestamp(newExpiryMillis);
        // The new daily cost and expiry are written into costClass, so later readers of that
        // object see this render's totals.
        host.costClass.tokensPerDay = tokensCost;
        host.costClass.expiryMillis = newExpiryMillis;
        host.costClass.expiryDate = newExpiry;
        // The price is total tokens for the chosen days divided by minWidth, shown to two
        // decimals. Example: 60 tokens a day for 30 days is 1800; with minWidth 1000 the text
        // reads 1.80.
        float cost = (float) totalTokensDays / host.costClass.minWidth;

        String costOptionsFor = String.format("%s\n%s", resources.getString(R.string.iabopt_cost_options_for_group), host.groupName);
        dialogHelper.setTitle(costOptionsFor);
        String itemised = String.format("%s = %d + %d = %d", resources.getString(R.string.iabopt_daily_tokens), tokensDays, host.costClass.maxX, tokensCost);
        itemisedTokens.setText(itemised);
        tokensMemberPlaces.setText(String.format("%d", tokensMembersPlaces));
        tokensOption1.setText(String.format("%d", s2));
        tokensOption2.setText(String.format("%d", s3));
        tokensOption3.setText(String.format("%d", s4));
        totalTokens.setText(String.format("%d", tokensCost));
        gbp30Days.setText(String.format("%.2f", cost));
        currentOptionsText.setText(host.settings.formatGroupSummary(host.costClass));
        maxMembersText.setText(String.format("%d", host.costClass.marginTop));
        maxPlacesText.setText(String.format("%d", host.costClass.marginRight));
        // app.flagF1 picks which of two label strings to use; both are formatted with fourthLimit.
        String maxMembersLabelText = app.flagF1
                ? String.format(resources.getString(R.string.iabopt_max_users_in_use), host.costClass.fourthLimit)
                : String.format(resources.getString(R.string.iabopt_max_members_in_use), host.costClass.fourthLimit);
        maxMembersLabel.setText(maxMembersLabelText);
        maxPlacesLabel.setText(String.format(resources.getString(R.string.iabopt_max_places_in_use), host.costClass.fifthLimit));
        // The checkboxes are re-synced from costClass, so the stored flags decide what is shown
        // after every click.
        option1Check.setChecked(host.costClass.offsetX != 0);
        option2Check.setChecked(host.costClass.offsetY != 0);
        option3Check.setChecked(host.costClass.flags != 0);
        oldExpiryText.setText(String.format("%s %s", resources.getString(R.string.iab_old_expiry), logger.formatTimestamp(host.expiryRecord.expiryDate, "yyyy MMM dd")));
        String newExpiryText2 = String.format("%s %s", resources.getString(R.string.iab_new_expiry), logger.formatTimestamp(newExpiry, "yyyy MMM dd"));
        String unusedCreditText = "";
        // The note about included credit appears only when positive credit tokens existed when the
        // dialog opened.
        if (unusedCreditDays > 0)
            unusedCreditText = " " + resources.getString(R.string.iabopt_includes_unused_credit);
        newExpiryText.setText(String.format("%s\n%s", newExpiryText2, unusedCreditText));
    }
}
