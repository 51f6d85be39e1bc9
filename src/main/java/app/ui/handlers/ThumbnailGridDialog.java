/*
 * Shows a grid of thumbnail icons for choosing the icon of a member or a group. A null target
 * means group mode. The dialog colour comes from the group page's colour or the icon set's default
 * hue. showDialog sets the heading and starting selection, builds the dialog with More and Close
 * buttons, and posts a runnable that fills the grid after layout. addThumbnail adds one icon.
 * Tapping it copies the icon into the open edit member or edit group dialog, stores the name on
 * the target or the group listener, runs the callback, and dismisses this dialog. More hands the
 * same target, group and callback to the category dialog and closes this one.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class ThumbnailGridDialog
{
    public Context context;
    public Resources resources;
	public Lev_ThisApplication app;
	public DateTimeHelper  helper ;

    public StyledAlertDialog dialog;
    public LinearLayout selectIconLayout;
	public View         root;
	public TextView     errorText;

	public GridLayout iconGrid;
	/**
	 * Starts empty; showDialog replaces it with the saved preference, which falls back to the icon
	 * set's member icon prefix.
	 */
	public String     thumbnailCategories = "";

	public String  moreLabel  = null;
	public String  closeLabel = null;

	public LevActivity_Main.MobilityGroup groupEntry = null;
    /**
     * Member whose thumbnail is edited; it stays null in group mode.
     */
    public LocalDatabase.MemberTable.MemberRow target = null;
	public boolean   isGroup                   = false ;

	/**
	 * Becomes null after an icon is tapped, so a member target then gets a null thumbnailIndex.
	 */
	public Long    selectThumbnailIndex = 0L;
	public String  selectThumbnailName  = null;
	public Long    selectColor;
	public GroupPage page;

	/**
	 * Runs after a selection is saved, and is also passed on to the category dialog by More.
	 */
	public Runnable onDone ;
	
    public ThumbnailGridDialog( LocalDatabase.MemberTable.MemberRow target, LevActivity_Main.MobilityGroup groupEntry, Runnable callback )
    {
        context=AppContextHolder.appContext;
		resources=context.getResources();
        app = ((Lev_ThisApplication)context.getApplicationContext());
        helper = app.dateTimeHelper;
		this.groupEntry = groupEntry;
		// The caller's object itself is stored, so the index and name written on selection are
		// seen by the caller.
		if ( target != null )
		{
			this.target = target;
			target.clone() ;
			isGroup                   = false ;
		}
		else
		{
			isGroup                   = true ;
		}
		
		onDone = callback;
		// Without a main activity selectColor stays null. showDialog then fails when it unboxes
		// selectColor, if not earlier, and the catch below logs it.
		if (    app.mainActivity != null  ) 
		{
			app.mainActivity.restartRefreshTimer();
			ImageHelper imageHelper = app.iconSet ;
			String      defaultColor = imageHelper.defaultColorKey;
			// Uses the default hue first; a group page, if one exists, replaces it with the page's
			// colour.
			selectColor    = (long)imageHelper.defaultHue;
			if ( this.groupEntry != null )
			{
				page = this.groupEntry.page;
				if ( page != null )
				{ selectColor    =  page.groupColour ; }
			}
		}//end of context was set up OK
		

        final String tag = String.format("%s.NEW: ", "Dialog_SelectThumbnailGrid");
        try
        {
            helper.log(String.format("%s %s", tag, "version 1.76 last modified 2017-07-04 16:37"));



            // Construction alone shows the dialog; failures are logged, not thrown.
            showDialog();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Dismisses the dialog, drops the reference and asks for garbage collection. A second call
     * throws on the null dialog, and the catch logs it.
     */
    public void close()
    {
        final String tag = String.format("%s.Close: ", "Dialog_SelectThumbnailGrid");
        try
        {
			dialog.dismiss() ;
			 dialog              = null;
			helper.log(tag + "calling Runtime.getRuntime().gc()");
			Runtime.getRuntime().gc();
        }
        catch (Exception ex)
        {
            app.logError(tag, ex, null);
        }

    }

	public final void showDialog()
    {
        final String tag = String.format( "%s.showDialog: ", "Dialog_SelectThumbnailGrid" );
        context=AppContextHolder.appContext;
		resources=context.getResources();

		thumbnailCategories = app.prefs.getString( "ThumbnailCategories", app.iconSet.memberIconPrefix); 
        moreLabel  = resources.getString( R.string.btn_more);
        closeLabel = resources.getString( R.string.btn_close);
        String heading = "";

        // Group mode starts from the group listener's groupId2, or null without a group entry,
        // with index 0. Member mode starts from the target's own name and index.
        if (    isGroup  ) 
        {
			heading = resources.getString( R.string.selectgroupicon_title );
			selectThumbnailName  = groupEntry==null?null: groupEntry.listener.groupId2      ;
			selectThumbnailIndex = 0L                ;

        }
        else
        {
			heading = resources.getString(  app.flagF1?R.string.selectusericon_title:R.string.selectmembericon_title);
			selectThumbnailName  = target.thumbnailName;
			selectThumbnailIndex = target.thumbnailIndex;
        }



        // Nulls get defaults: index 0 and the first user icon name. For example, group mode with
        // no group entry starts on userIconNames.get(0). An empty list throws, and the constructor
        // logs it.
        if ( selectThumbnailIndex == null ) 
		{
			helper.log( tag + "SelectThumbnailIndex == null, setting to 0");
			selectThumbnailIndex =  0L ;
		}//end of set default

        if ( selectThumbnailName  == null ) 
		{
			selectThumbnailName = app.iconSet.userIconNames.get(0)  ;
		}//end of set default
		
		
        this.dialog = new StyledAlertDialog( app.mainActivity, R.layout.dialog_selectgrid_icon );
        View root      = dialog.contentView;
        AlertDialog.Builder b = dialog.builder;
        b.setTitle( heading );
        b.setView( root );
        b.setPositiveButton( moreLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
                final String tag = String.format("%s.EditClick: ", "Dialog_SelectThumbnailGrid");
                try
                {
                    app.logAction(tag, "action EditClick", ActionLog.LEVEL_ACTION);
                    helper.log(tag);

					// Opens the category dialog with the same target, group and callback, then
					// closes this one; onDone does not run here.
					new ThumbnailCategoryDialog( target, groupEntry, onDone    );
                    close() ;

                }
                catch (Exception ex)
                {
                    app.logError(tag, ex, null);
                }


            }
        } );
        // The neutral button does nothing, and renderFields disables it.
        b.setNeutralButton( null, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
            }
        } );
        b.setNegativeButton( closeLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id)
            {
                final String tag = String.format("%s.CloseClick: ", "Dialog_SelectThumbnailGrid");
                try
                {
                    app.logAction(tag, "action CloseClick", ActionLog.LEVEL_ACTION);
                    helper.log(tag);
                   
					
					close() ;

                }
                catch (Exception ex)
                {
                    app.logError(tag, ex, null);
                }

            }
        } );
        dialog.dialog = b.create();
        dialog.show();

        // Views are looked up only after show(); the field root is set to the select-icon layout,
        // not the dialog's content view.
        this.root = selectIconLayout = root.findViewById( R.id.llSelectIcon);
        // The long colour is narrowed to int, which keeps its low 32 bits.
        dialog.applyStyle( (int)(long) selectColor ) ;
        
        
        errorText = root.findViewById( R.id.txtError );
        errorText.setVisibility( View.GONE );

		iconGrid = root.findViewById( R.id.gridSelectIcon);
		// The grid is fixed at 32 columns.
		iconGrid.setColumnCount(32);

		final String populateTag = String.format("%s.Populate_SelectorGrid_Thumbnail_Categories: ", "Dialog_SelectThumbnailGrid");
        try
        {
			helper.log(populateTag + "Start"  );

			View rootView = this.root;
			// With no root the grid stays empty; this is only logged.
			if ( rootView == null ) { helper.log( populateTag + "vroot == null"  );}
			else
			{
				// the icons are added later from the view's message queue
				rootView.post( new IconGridPopulateRunnable(this, populateTag) );
			}
		}
        catch (Exception ex)
        {
            app.logError( populateTag, ex, null );
        }

        // Leaves More and Close enabled and disables the unused neutral button.
        renderFields();
    }
      

  	/**
	 * Adds one icon to the grid; clicking it stores the selection and closes the dialog.
	 *
	 * @param name     the name of the icon
	 * @param inflater inflates the grid item layout
     */
  	public void addThumbnail(  String name , LayoutInflater inflater )
  	{
		final String tag = String.format("%s.Add_Thumbnail_360: ", "Dialog_SelectThumbnailGrid");
		
		LinearLayout llhead = (LinearLayout ) inflater.inflate( R.layout.list_item_thumbnail, null);
		// The item joins the grid before its image and click handler are set.
		iconGrid.addView( llhead ) ;

	    final ImageView icon   = llhead.findViewById(R.id.imgThumbnail);

	 	icon.setImageDrawable( app.iconSet.roundedThumbnail  (  name , null ) ); 
		// The icon name is stored as the view's tag and read back on click.
		icon.setTag( name );
        icon.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View w)
            {


				ImageView icon = (ImageView)w;

				selectThumbnailIndex =  null  ;
				selectThumbnailName  = (String)icon.getTag(); 
				
				// Names starting with alphanum_ are replaced by a name built from the group's or
				// member's name, so the stored name differs from the tapped one.
				if (    selectThumbnailName .startsWith( "alphanum_" ) ) 
				{
					selectThumbnailName = app.iconSet.alphanumIconName( isGroup?groupEntry.listener.groupName:target.memberName ) ;
				}//end of set abn icon
                
				// The group icon gets a circled copy of the tapped bitmap, while the member icon
				// gets the tapped drawable itself.
				RoundedBitmapDrawable selectDrawable = (RoundedBitmapDrawable)icon.getDrawable(); 
                if ( isGroup ) 
				{
					// These write into the application's open edit dialogs, which must exist when
					// an icon is tapped.
					app.editGroupDialog.groupIcon.setTag(selectThumbnailName);
					app.editGroupDialog.groupIcon.setImageDrawable( app.iconSet.circleImage (selectDrawable.getBitmap() ) );
				}
				else
				{
					 app.  editMemberDialog.memberIcon.setTag(selectThumbnailName);
					 app.  editMemberDialog.memberIcon.setImageDrawable( selectDrawable );
				}

				   final String tag = String.format("%s.SaveClick: ", "Dialog_SelectThumbnailGrid");
				try
				{
					app.logAction(tag, "action SaveClick", ActionLog.LEVEL_ACTION);

					final String tag2 = String.format("%s.ApplyFieldChanges: ", "Dialog_SelectThumbnailGrid");
					try
					{
						// renderFields runs while the dialog is still set, before it is dismissed
						// below.
						renderFields();



					}
					catch (Exception ex)
					{
						app.logError(tag2, ex, null);
					}

					helper.log(String.format("%s:SelectThumbnailName == %s", tag, selectThumbnailName==null?"null":selectThumbnailName   ));

					if (    selectThumbnailIndex == null ) { helper.log(String.format("%s:SelectThumbnailIndex == null", tag)  ); }
					else { helper.log(String.format("%s:SelectThumbnailIndex == %d", tag, selectThumbnailIndex)  ); }




					// Group mode saves only the name, and only when a group entry exists. Member
					// mode saves the null index and the name on the target.
					if  (  isGroup  )
					{  
						
				  		if ( groupEntry != null ) groupEntry.listener.groupId2                   = selectThumbnailName                ;
					}
					else
					{
						target.thumbnailIndex                  = selectThumbnailIndex   ;
						target.thumbnailName                   = selectThumbnailName    ;

					}//end of normal task

					// The callback runs before the dismiss. If it is missing or throws, the catch
					// logs it and the dialog stays open.
					onDone.run() ;

					dialog.dismiss() ;
					 dialog              = null;
		
					helper.log(tag + "calling Runtime.getRuntime().gc()");
					Runtime.getRuntime().gc();
				}
				catch (Exception ex)
				{
					app.logError(tag, ex, null);
				}

            }       
            
        } );  
  	}// end if addThumbnail
	
    /**
     * The dialog must already be shown so its buttons exist: More stays enabled and the neutral
     * button is disabled.
     */
    public final void renderFields() {
        final String tag = String.format("%s.renderSelectThumbnailFields: ", "Dialog_SelectThumbnailGrid");

        dialog.positiveButton.setEnabled(true);
        dialog.neutralButton.setEnabled(false);
    }

}
