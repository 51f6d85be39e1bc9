/*
 * Shows a place-icon picker for one PlaceRow and writes the chosen icon name back into it. The
 * constructor gathers the application, logger, host group and colour, then calls showDialog.
 * showDialog seeds selectedName and selectedIndex from the row, builds a StyledAlertDialog with a
 * close button and a save listener, hides the error text and grid, and posts a
 * PlaceIconGridFiller. Save stores selectedName in iconModel.iconName, while close leaves the row
 * untouched; both dismiss the dialog, null it and call Runtime.gc.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class SelectPlaceIconDialog
 { public        Lev_ThisApplication  app      = null;
   public        DateTimeHelper       logger   = null;
   public        LevActivity_Main.MobilityGroup                hostState = null;
   public        Resources            resources= null;
   public        Context              context  = null;
   public        Context              appContext= null;
   public        LocalDatabase.GroupPlacesTable.PlaceRow                iconModel = null;
   public        String               closeText= null;
   public        String               selectedName= null;
   /**
    * Working selection, seeded from iconModel in showDialog; only selectedName is written back on
    * save, and selectedIndex is only logged.
    */
   public        Long                 selectedIndex= 0L;
   public        GroupPage            owner    = null;
   /**
    * Colour handed to ColourApplier; it stays null, like owner, when mainActivity is null at
    * construction.
    */
   public        Long                 ownerId  = null;

   public        StyledAlertDialog    dialog=null;
   public        View                 rootView=null;
   public        LinearLayout         iconLayout;
   public        GridLayout           iconGrid;
   public        TextView             errorText;

   public SelectPlaceIconDialog
    ( LocalDatabase.GroupPlacesTable.PlaceRow iconvar
    , LevActivity_Main.MobilityGroup hostvar
    , Context contextvar
    )
    { final String TAG = String.format("%s.NEW: ", "Dialog_SelectPlaceIconGrid");
      appContext=AppContextHolder.appContext;
      resources = appContext.getResources();
      app       = ((Lev_ThisApplication) appContext.getApplicationContext());
      logger    = app.dateTimeHelper;
      hostState =hostvar;
      iconModel =iconvar;
      context   =contextvar;
      if (app.mainActivity!=null)
       { app.mainActivity.restartRefreshTimer();
         owner   = hostState.settings;
         // Uses the host group's colour when settings exist, else the icon set's default hue
         // widened to long and boxed.
         ownerId = (owner!=null) ?owner.groupColour:Long.valueOf((long)app.iconSet.defaultHue); 
       }
      // A failure while building the dialog is logged and swallowed, so the constructor still
      // returns, possibly with dialog still null.
      try
       { logger.log(String.format("%s %s",TAG,"version 1.76 last modified 2017-07-06 16:35"));
         showDialog(); 
       }
      catch (Exception e)
       { app.logException(TAG, e,null);; }
    }

   public void onSaveClick()
    { final String TAG = String.format("%s.SaveClick: ", "Dialog_SelectPlaceIconGrid");
      try
       { app.logAction(TAG, "action SaveClick", ActionLog.DIALOG_ACTION);
         // This has its own try block, so a failure in applyFieldChanges is logged but does not
         // stop the name from being saved.
         try 
          { applyFieldChanges(); }
         catch (Exception e)
          { app.logException( String.format("%s.ApplyFieldChanges: ", "Dialog_SelectPlaceIconGrid"), e,null);; }
         logger.log(String.format("%s:SelectPlaceIconName == %s",TAG, ((selectedName==null) ?"null":selectedName )));
         if (selectedIndex==null)
          { logger.log(String.format("%s:SelectPlaceIconIndex == null",TAG)); }
         else
          { logger.log(String.format("%s:SelectPlaceIconIndex == %d",TAG, selectedIndex)); }
         iconModel.iconName = selectedName;
         dialog.dismiss(); 
         // After this the instance has no dialog, so methods that use it, such as
         // applyFieldChanges, must not be called on it again.
         dialog=null;
         logger.log(TAG + "calling Runtime.getRuntime().gc()");  Runtime.getRuntime().gc();                 
       }
      catch (Exception e)
       { app.logException(TAG, e,null); }
    }
   
   public final void showDialog()    
    { final String TAG = "Dialog_SelectPlaceIconGrid" + ".showDialog: ";
      String positiveText=null;
             resources = (appContext = AppContextHolder.appContext).getResources();
      closeText= resources.getString(R.string.btn_close);
      selectedName = iconModel.iconName;
      selectedIndex= iconModel.iconIndex;
      // Defaults: a row with a null index and a null name starts at index 0 with the first entry
      // of placeIconNames selected.
      if (selectedIndex==null) 
       { logger.log(TAG + "SelectPlaceIconIndex == null, setting to 0");
         selectedIndex=(long)0;
       }
      if (selectedName==null) selectedName=app.iconSet.placeIconNames[0];
      dialog = new StyledAlertDialog(this.context, R.layout.dialog_selectgrid_icon);
      View contentView = dialog.contentView;
      positiveText = null;
      dialog.builder.setTitle(resources.getString(R.string.selectplaceicon_title));
      dialog.builder.setView(contentView);
      // The positive button gets no text and no listener from the builder; its save listener is
      // attached directly after the first show.
      dialog.builder.setPositiveButton(null, null);
      dialog.builder.setNegativeButton(positiveText, new DialogInterface.OnClickListener() 
       { @Override
         public void onClick(DialogInterface arg0, int arg1) {}
       } );
      dialog.builder.setNeutralButton(closeText, new DialogInterface.OnClickListener() 
       { @Override
         public void onClick(DialogInterface arg0, int arg1) 
          { final String TAG = String.format("%s.CloseClick: ", "Dialog_SelectPlaceIconGrid");
            try
             { app.logAction(TAG, "action CloseClick", ActionLog.DIALOG_ACTION);
               logger.log(TAG);
               dialog.dismiss(); 
               dialog=null;
               logger.log(TAG + "calling Runtime.getRuntime().gc()");
               Runtime.getRuntime().gc();                 
             }
            catch (Exception e)
             { app.logException(TAG, e,null); }
          }
       } );
      // create runs before the first show; the colour, the button listener and the view lookups
      // below all happen after that show.
      dialog.dialog = dialog.builder.create();
      dialog.show();
      // rootView and iconLayout point to the same LinearLayout; rootView is the one used to post
      // the grid filler.
      rootView     = iconLayout = (LinearLayout)contentView.findViewById(R.id.llSelectIcon);
      ColourApplier.applyColour(ownerId, dialog);
      dialog.positiveButton.setOnClickListener(new View.OnClickListener()
       { @Override
         public void onClick(View v) 
          { onSaveClick(); }
       } );
      errorText    = (TextView)contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

      iconGrid    = (GridLayout)contentView.findViewById(R.id.gridSelectIcon);
        iconGrid.setVisibility(View.GONE);
      // The grid starts hidden with 17 columns, and this method adds no cells to it.
      iconGrid.setColumnCount(17);
      { final String SUBTAG="Populate_SelectorGrid_PlaceIcon_106: ";
        final String GRID_TAG = String.format("%s.%s", "Dialog_SelectPlaceIconGrid", SUBTAG);

        try
         { logger.log(GRID_TAG + "Start");
           // Without a root view the grid is never filled; otherwise post queues a
           // PlaceIconGridFiller on the view's UI thread, passing it this dialog object and the
           // grid tag.
           if (rootView==null)
            { logger.log(GRID_TAG + "vroot == null"); }
           else
            { rootView.post(new PlaceIconGridFiller(this, GRID_TAG)); }
         }
        catch (Exception e)
         { app.logException(GRID_TAG, e,null); }
      }
      // Sets the initial button states, then shows the dialog a second time.
      applyFieldChanges();
      dialog.show();
    } // showDialog  

   /**
    * Enables the positive (save) button and disables the negative one; it needs a live dialog.
    */
   public final void applyFieldChanges()
    { final String TAG = String.format("%s.renderSelectPlaceIconFields: ", "Dialog_SelectPlaceIconGrid");
      dialog.positiveButton.setEnabled(true);
      dialog.negativeButton.setEnabled(false);
    }
   
   /**
    * Replaces only the left compound drawable: getCompoundDrawables returns left, top, right and
    * bottom, so indices 1 to 3 keep the other three as they were.
    */
   public void setLeftDrawable(TextView t, Drawable dr)
    { final String TAG = String.format("%s.setLeftDrawable: ", "Dialog_SelectPlaceIconGrid");    
      Drawable[] drawables = t.getCompoundDrawables();
      t.setCompoundDrawablesWithIntrinsicBounds(dr, drawables[1], drawables[2], drawables[3]);
    }
 }
