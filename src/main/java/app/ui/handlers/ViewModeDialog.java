/*
 * Shows a dialog for picking a group page's view mode from four toggles, each inside a clickable
 * row. The constructor stores the page and chooses the dialog colour, then calls showDialog.
 * showDialog builds the dialog with only a Cancel label and clears the toggles' texts. It gives
 * each toggle and each row its own listener bound to this dialog, then checks the toggle that
 * matches the page's current flags.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ViewModeDialog
{
	   
    public Context context;
    public Resources resources;
	public Lev_ThisApplication app;
	public DateTimeHelper  logger ;

	public GroupPage  member;
    public StyledAlertDialog dialog;
    public LinearLayout root;

	public ToggleButton shortSuperWideToggle;
	public ToggleButton shortToggle         ;
	public ToggleButton normalToggle        ;
	public ToggleButton wideToggle          ;
	
	public RelativeLayout shortSuperWideRow;
	public RelativeLayout shortRow         ;
	public RelativeLayout normalRow        ;
	public RelativeLayout wideRow          ;


    public String                     cancelLabel = null;
	
	/**
	 * Holds the colour given to applyStyle: the page's groupColour, or the icon set's default hue
	 * when there is no page.
	 */
	public Long viewModeIndex;

	
	public AppCompatActivity  activity;
	
    public ViewModeDialog(GroupPage member , Runnable onCancel
						  , Runnable onSave
						  , Runnable onAction
						  ,AppCompatActivity activity  )
    {
        context=AppContextHolder.appContext;
		resources=context.getResources();
        app = ((Lev_ThisApplication)context.getApplicationContext());
        logger = app.dateTimeHelper;
		this.activity = activity;
		this.member = member ;

		// Without a main activity viewModeIndex stays null, and unboxing it in showDialog throws;
		// the catch below logs it.
		if (    app.mainActivity != null                                             )
		{
			app.mainActivity .restartRefreshTimer();
			if ( this.member != null )
			{ viewModeIndex =  this.member.groupColour; }
			else
			{
				String defaultColor = app.iconSet.defaultColorKey;
				viewModeIndex =  (long)app.iconSet.defaultHue ;
			}
		}//end of context was set up OK


        final String tag = String.format("%s.NEW: ", "Dialog_ViewMode");
        try
        {
            logger.log(String.format("%s %s", tag, "version 1.65 last modified 2017-02-21 12:45"));



            // Construction alone shows the dialog; failures are logged, not thrown.
            showDialog();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }





	
    public final void showDialog()
    {
        final String tag = String.format("%s.showDialog: ", "Dialog_ViewMode");
        context=AppContextHolder.appContext;
		resources=context.getResources();

        String heading = resources.getString( R.string.dialog_viewmode_title );
        cancelLabel = resources.getString( R.string.btn_cancel );

        this.dialog = new StyledAlertDialog( activity, R.layout.dialog_view_mode4 );
        View root      = dialog.contentView;
        AlertDialog.Builder b = dialog.builder;
        b.setTitle( heading );
        b.setView( root );
        // The positive and neutral buttons have no label; only the negative button shows text.
        b.setPositiveButton( null, new DialogCancelClickListener(this));
        b.setNeutralButton( null, new CallbackClickListener(this) );
        b.setNegativeButton( cancelLabel, new DialogCancelListener(this) );
        dialog.dialog = b.create();
        dialog.show();

        // Views are looked up only after the dialog is shown.
        this.root = root.findViewById(R.id.llViewMode);

        dialog.applyStyle( (int)(long)viewModeIndex );
        
		
		
		
		shortSuperWideRow = root.findViewById( R.id.rlIcoSelectShortSuperWide );
		shortRow          = root.findViewById( R.id.rlIcoSelectShort           );
		normalRow         = root.findViewById( R.id.rlIcoSelectNormal          );
        wideRow           = root.findViewById( R.id.rlIcoSelectWide            );
 		    
		
		
		shortSuperWideToggle = root.findViewById( R.id.tbIcoSelectShortSuperWide);
		shortToggle = root.findViewById( R.id.tbIcoSelectShort);
        normalToggle = root.findViewById( R.id.tbIcoSelectNormal);
        wideToggle = root.findViewById( R.id.tbIcoSelectWide);
		
		
		
		// All three text values are cleared, so no toggle shows text in either state.
		shortSuperWideToggle.setTextOff( "" ) ;		   
		shortToggle.setTextOff( "" ) ;		   
		normalToggle.setTextOff( "" ) ;		   
		wideToggle.setTextOff( "" ) ;	

		shortSuperWideToggle.setTextOn( "" ) ;		   
		shortToggle.setTextOn( "" ) ;		   
		normalToggle.setTextOn( "" ) ;		   
		wideToggle.setTextOn( "" ) ;		   	 

		shortSuperWideToggle.setText( "" ) ;		   
		shortToggle.setText( "" ) ;		   
		normalToggle.setText( "" ) ;		   
		wideToggle.setText( "" ) ;
		
		 
		// Each toggle and each row gets its own listener instance holding this dialog.
		shortSuperWideToggle.setOnClickListener( new GridRefreshClickListener(this));
		shortToggle.setOnClickListener(          new RetryClick(this));
		normalToggle.setOnClickListener(         new NavigationClickListener(this));
        wideToggle.setOnClickListener(           new SurveyPanelClickListener(this));



		
		    shortSuperWideRow.setOnClickListener( new NavigationClickListener2(this   ) );
			shortRow         .setOnClickListener( new ConfirmClickListener(this  ) );
			normalRow        .setOnClickListener( new ToolbarClickListener(this) );
			wideRow          .setOnClickListener( new ConditionalActionListener(this) );
		 
		 // All four are unchecked first so that exactly one is checked below. For example,
		 // loadedFlag and showDevices true with showTasks false checks shortToggle, and loadedFlag
		 // false checks normalToggle. A null page throws there, and the constructor's catch logs
		 // it.
		 shortSuperWideToggle.setChecked( false);
		 shortToggle.setChecked( false);
		 normalToggle.setChecked( false);
		 wideToggle.setChecked( false);

		 // check the toggle of the page's current view mode
		 ( member.loadedFlag
				 ? member.showDevices
						 ? member.showTasks ? shortSuperWideToggle : shortToggle
						 : wideToggle
				 : normalToggle ).setChecked( true );
    }
}
