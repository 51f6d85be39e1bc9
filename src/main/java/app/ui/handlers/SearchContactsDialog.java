/*
 * Lets the user type part of a name, scans the device contacts for matching display names, and
 * lists one row per phone number, email address or website URL, depending on the search mode. The
 * constructor registers the instance on the application object and picks a colour. showDialog
 * builds the dialog, checks the READ_CONTACTS permission and wires the buttons. A search click
 * starts a worker thread running ReadContacts_Task, which fills contacts and calls
 * populateSearchResults; that method posts the row building to the UI thread. Tapping a row copies
 * its values into the selected* fields, runs the caller's onSelected callback and dismisses the
 * dialog, so the callback reads its answer from those shared fields.
 */
package app.ui.handlers;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.ArrayList;
import java.util.List;

/**
 *This class can be used to enter a name to search for, the contacts database is then scanned for and matches are listed.
 */
public class SearchContactsDialog {

	public Lev_ThisApplication app;
	public DateTimeHelper logger;
	public Context context;
	public Resources resources;
	public MobilityGroup host = null;
	public GroupPage profile;
	public Long styleColour;
	public View rootView;
	public ProgressBar progressBar;
	public TextView statusText;
	public TextView promptText;
	public TextView errorText;
	public LinearLayout enterSearchLayout;
	public LinearLayout resultsLayout;
	public TextView noResultsText;
	public TextView searchLabel;
	public ToggleButton searchToggle;
	public EditText searchByNameEdit;
	public int searchMode = 0; // 0 = phone, 1 = email, 2 = web
	/**
	 * The selected* fields are filled from the tapped row just before onSelected runs, and the
	 * callback reads its result from them.
	 */
	public String selectedName = null;
	public String selectedPhone = null;
	public String selectedEmail = null;
	public String selectedWebsite = null;
	/**
	 * Name fragment placed inside the LIKE pattern. It is kept across focus changes so
	 * restoreSearchField can write it back into the edit box; when empty, the pattern becomes %%
	 * and matches any non-null name.
	 */
	public String searchText = "";
	public ContactEntry selectedContact = null;

	public String actionButtonText = null;
	public String closeButtonText = null;
	public StyledAlertDialog dialogHolder;
	public Runnable onSelected;

	/**
	 * One entry per matching value rather than per person, so a contact with two phone numbers
	 * yields two entries. Only the field for the current searchMode is set and the others stay
	 * null.
	 */
	public class ContactEntry
	{
		public String displayName;
		public String phone;
		public String email;
		public String website;
		public String websiteTitle;

        public ContactEntry(String contactName, String phoneNumber, String contactEmail, String contactWebsite, String webAddressTitle)
        {
            this.displayName = contactName;
            this.phone = phoneNumber;
            this.email = contactEmail;
            this.website = contactWebsite;
            this.websiteTitle = webAddressTitle;
        }
	}
	/**
	 * Replaced with a new list by each search run on the worker thread; populateSearchResults
	 * captures the reference it renders.
	 */
	public List<ContactEntry> contacts;

	/**
	 * When the edit box loses focus, the typed text is kept in searchText and restoreSearchField
	 * writes it back, re-enabling the edit box and the positive button.
	 */
	public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			// The tag uses the view's resource entry name, so the view must carry an id defined in
			// resources.
			String subTag = String.format("%s.%s.onFocusChange: ", "Dialog_SearchContacts", context.getResources().getResourceEntryName( v.getId() ));
			if (hasFocus == false)
			{
				logger.log(subTag + "Lost focus");
				// apply the edited search text to the field
				String applyTag = String.format("%s.ApplyFieldChanges: ", "Dialog_SearchContacts");
				try
				{
					searchText = searchByNameEdit.getText().toString();
					restoreSearchField();
				}
				catch (Exception e)
				{
					app.logException(applyTag, e, null);
				}
			}
			else
			{
				logger.log(subTag + "Has focus");
			}
		}
	};

	/**
	 * Runs on the UI thread. It hides the keyboard, snapshots the typed text, clears the previous
	 * name/phone selection and shows the progress bar. Each click starts a new thread; the bar is
	 * hidden again only by the runnable that populateSearchResults posts.
	 */
	public void onEnterSearchClick()
	{
		final String subTag = String.format("%s.EnterSearchContactsClick: ", "Dialog_SearchContacts");
		try
		{
			app.logAction(subTag, "action EnterSearchContactsClick", ActionLog.SEARCH_CONTACTS);
			toggleKeyboardOff();
			searchText = searchByNameEdit.getText().toString();
			selectedContact = null;
			selectedName = null;
			selectedPhone = null;
			progressBar.setVisibility(View.VISIBLE);
			Thread thread = new Thread(ReadContacts_Task);
			thread.start();
		}
		catch (Exception e)
		{
			this.app.logException(subTag, e, null);
		}
	}

	/**
	 * Guard against overlapping searches: a thread that finds it set only logs and returns without
	 * touching contacts.
	 */
	public boolean ReadContacts_InProgress = false;
	public Runnable ReadContacts_Task = new Runnable() 
	{
		@Override
		public void run() 
		{ 
			String subTag;
			String strMessage;
			int iCount = 0;
			// Records whether this run set the guard, so only that run clears it afterwards.
			boolean ownsFlag = false;
			Cursor people = null;
			Cursor data = null;
			subTag = String.format("%s.Runnable_ReadContacts.run: ", "Dialog_SearchContacts");
			try
			{
				if (ReadContacts_InProgress == true)
				{
					strMessage = subTag + "ReadContacts_InProgress == true";
					logger.log(strMessage);
				}
				else
				{
					ReadContacts_InProgress = true;
					ownsFlag = true;
					contacts = new ArrayList<ContactEntry>();
					contacts.clear();
					// Needs app.mainActivity to be non-null, or the resulting exception is logged
					// and no results are shown.
					ContentResolver resolver = app.mainActivity.getContentResolver();
					// get contact list
					String selection = "DISPLAY_NAME LIKE ?";
					// Wraps the text for a substring match; for example "ann" becomes "%ann%",
					// which matches both "Joanne" and "Annabel".
					String[] selectionArgs = new String[] { "%" + searchText + "%" };
					// The null projection returns all columns. Each matching contact then gets its
					// own sub-query below, so N matches cost N+1 queries.
					people = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);
					while(people.moveToNext())
					{
						String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
						String name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						// get phone number list start
						if (searchMode == 0)
						{
							// The cursor is also stored in data so the finally block can close the
							// most recent sub-cursor if an exception escapes mid-loop. The contact
							// id is written into the selection string.
							Cursor phones = data = resolver.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
							// process phone list
							while (phones.moveToNext()) 
							{
								String number = phones.getString(phones.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER));
								number = number.trim();
								// Blank numbers are skipped. iCount counts added entries across
								// all contacts and feeds only the log line.
								if (number.length() > 0) 
								{
									iCount++;
									strMessage = String.format("%sReadContacts(Phone): (%d) DISPLAY_NAME = %s", 
											subTag, iCount, name);
									logger.log(strMessage);
									contacts.add(new ContactEntry(name, number, null, null, null));
								}
							}
							phones.close();
						}
						// get phone number list end

						// get email list start
						if (searchMode == 1)
						{
							// Same pattern as the phone branch; for email rows DATA1 holds the
							// address.
							Cursor phones = data = resolver.query(
									ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
									ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
							// process email list
							while (phones.moveToNext()) 
							{
								String email = phones.getString(phones.getColumnIndex(
										ContactsContract.CommonDataKinds.Email.DATA1));
								email = email.trim();
								if (email.length() > 0) 
								{
									iCount++;
									strMessage = String.format("%sReadContacts(Email): (%d) DISPLAY_NAME = %s", 
											subTag, iCount, name);
									logger.log(strMessage);
									contacts.add(new ContactEntry(name, null, email, null, null));
								}
							}
							phones.close();
						}
						// get email list end

						// get website list start
						if (searchMode == 2)
						{
							final String[] PROJECTION = new String[] {
									ContactsContract.CommonDataKinds.Website.URL, ContactsContract.CommonDataKinds.Website.TYPE,
							};      			    

							// The generic Data table mixes all row kinds, so the MIMETYPE
							// condition keeps only website rows belonging to this contact.
							final String WHERE = ContactsContract.CommonDataKinds.Website.CONTACT_ID + " = " + contactId + " AND " + 
									ContactsContract.CommonDataKinds.Website.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
							Cursor webs = data = resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, WHERE, null, null);
							// process website list
							while (webs.moveToNext()) 
							{
								String website = webs.getString(webs.getColumnIndex(
										ContactsContract.CommonDataKinds.Website.URL));
								website = website.trim();
								// TYPE is read as text and stored as websiteTitle;
								// populateSearchResults shows it in the detail line for non-phone
								// modes.
								String websiteTitle = webs.getString(webs.getColumnIndex(
										ContactsContract.CommonDataKinds.Website.TYPE));
								if (websiteTitle != null) { websiteTitle = websiteTitle.trim(); }
									if (website.length() > 0) 
									{
										iCount++;
										strMessage = String.format("%sReadContacts(Web): (%d) DISPLAY_NAME = %s", 
												subTag, iCount, name);
										logger.log(strMessage);
										contacts.add(new ContactEntry(name, null, null, website, websiteTitle));
									}
								}
							webs.close();
						}
						// get website list end
					}
					// Closed before rendering. populateSearchResults is called from this worker
					// thread and hands the view work to the UI thread itself.
					people.close();
					populateSearchResults();
				}
			}
			catch (Exception e)
			{
				app.logException(subTag, e, null);
			}
			finally
			{
				// Covers the exception path, where the loop never reached its own close calls.
				if (data != null) { data.close(); }
				if (people != null) { people.close(); }
			}
			// The thread that set it clears it after the try, so a failed query does not leave later searches
			// blocked.
			if (ownsFlag) { ReadContacts_InProgress = false; }
		} 
	};

	/**
	 * Called on the worker thread. It captures the list and its size, then posts the view building
	 * to rootView, so every widget change happens on the UI thread. If rootView is null, nothing
	 * is posted and the progress bar stays visible.
	 */
	public void populateSearchResults()
	{
		String subTag;
		subTag = String.format("%s.PopulateSearchResults: ", "Dialog_SearchContacts");
		try
		{
			
			logger.log(subTag + "Start");
			if (rootView == null)
			{
				logger.log(subTag + "vroot == null");
			}
			else
			{
					// Holding the list locally means a later search that assigns a new list to
					// contacts does not change what this posted runnable renders.
					final List<ContactEntry> results = contacts;
					final int nrows = results.size();
					rootView.post(new Runnable() {

						@Override
						public void run() {
							String subTag;
							subTag = String.format("%s.PopulateSearchResults: ", "Dialog_SearchContacts");
							try
							{
								ContactEntry contact;

								progressBar.setVisibility(View.GONE);
								// Rows are inflated with the dialog's context so they take the
								// dialog's theme.
								LayoutInflater inflater = LayoutInflater.from(dialogHolder.dialog.getContext());
								TextView tv;
								TableLayout tl;
								Button button;

								// Old rows from a previous search are removed before the new ones
								// are added.
								resultsLayout.removeAllViewsInLayout();
								for (int i = 0; i < nrows; i++)
								{
									contact = results.get(i);
									LinearLayout row = (LinearLayout) inflater.inflate(R.layout.item_contact, null);
									final LinearLayout contactItem = (LinearLayout)row.findViewById(R.id.llContactItem);
									// The entry is kept as the view tag so the row's click handler
									// can read it back.
									contactItem.setTag(contact);

									// do not display
									tv = (TextView)row.findViewById(R.id.txtContact1);
									TextView secondLine = (TextView)row.findViewById(R.id.txtContact2);

									// row 2
									tv = (TextView)row.findViewById(R.id.txtContact3);
									String email = contact.email;
									if (email == null)
									{
										email = "";
									}
									String website = contact.website;
									if (website == null)
									{
										website = "";
									}
									String strAppend = "";
									if (email.trim().length() > 0)
									{
										strAppend += "" + email.trim();
									}
									if (website.trim().length() > 0)
									{
										if (strAppend.length() > 0) { strAppend += "\n"; };
										strAppend += "" + website.trim();
									}
									tv.setText(strAppend.trim());
									
									// contact name
									tv = (TextView)row.findViewById(R.id.txtContact5);
									tv.setText(contact.displayName);

									// contact phone number, or website type in the other modes
									tv = (TextView)row.findViewById(R.id.txtContact6);
									String detail;
									// Phone mode shows the number. Web mode shows the website
									// type; in email mode websiteTitle is null, so the detail line
									// becomes empty.
									if (searchMode == 0)
									{
										detail = contact.phone;
									}
									else
									{
										detail = contact.websiteTitle;
									}
									if (detail == null)
									{
										detail = "";
									}
									tv.setText(detail.trim());
									
									contactItem.setVisibility(View.VISIBLE);
									// do not display
									row.findViewById(R.id.txtContact1).setVisibility(View.GONE);
									secondLine.setVisibility(View.GONE);

									// row 2
									if (strAppend.length() > 0)
									{
										row.findViewById(R.id.txtContact3).setVisibility(View.VISIBLE);
									}
									else
									{
										row.findViewById(R.id.txtContact3).setVisibility(View.GONE);
									}
									// row 3
									row.findViewById(R.id.txtContact4).setVisibility(View.GONE);
									// row 4
									row.findViewById(R.id.txtContact5).setVisibility(View.VISIBLE);
									row.findViewById(R.id.txtContact6).setVisibility(View.VISIBLE);
									// do not display
									row.findViewById(R.id.txtContact1Right).setVisibility(View.GONE);
									row.findViewById(R.id.txtContact4Right).setVisibility(View.GONE);

									tl = (TableLayout)row.findViewById(R.id.tlContact4);
									tl.setVisibility(View.GONE);
									tl = (TableLayout)row.findViewById(R.id.tlContact6);
									tl.setVisibility(View.VISIBLE);
									button = (Button)row.findViewById(R.id.btnContact);
									button.setVisibility(View.VISIBLE);
									button.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											selectedContact = (ContactEntry)contactItem.getTag();
											// With an empty search box, the chosen entry's phone
											// is copied into searchText; that phone is null in
											// email and web modes.
											if (searchText.trim().length() <= 0)
											{
												searchText = selectedContact.phone;
											}
											selectedPhone = selectedContact.phone;
											selectedName = selectedContact.displayName;
											selectedEmail = selectedContact.email;
											selectedWebsite = selectedContact.website;
											String selectedWebsite_Title = selectedContact.websiteTitle;
											// report the selection and close the dialog
											String clickTag = String.format("%s.ShowSelectedPhoneClick: ", "Dialog_SearchContacts");
											try
											{
												// The callback runs before dismiss. If it throws,
												// the exception is logged and the dialog stays open.
												onSelected.run();
												dialogHolder.dismiss();
											}
											catch (Exception e)
											{
												app.logException(clickTag, e, null);
											}
										}
									});
									resultsLayout.addView(row);
								}
								// With no results, the list is hidden and the no-results text is
								// shown instead.
								if (nrows > 0)
								{
									resultsLayout.setVisibility(View.VISIBLE);
									noResultsText.setVisibility(View.GONE);
								}
								else
								{
									resultsLayout.removeAllViewsInLayout();
									resultsLayout.setVisibility(View.GONE);
									noResultsText.setVisibility(View.VISIBLE);
								}
								resultsLayout.invalidate();
								rootView.invalidate();
								logger.log(String.format("%s nrows=%d llSearchresults.getChildCount()=%d", subTag, nrows, resultsLayout.getChildCount()));
							}
							catch (Exception e)
							{
								app.logException(subTag, e, null);
							}
						}
					});
				}
		}
		catch (Exception e)
		{
			app.logException(subTag, e, null);
		}
	}

	/**
	 * Method to display form 
	 */
	@SuppressLint("InlinedApi") 
	public void showDialog(Runnable onSelectedAction, int mode, String subtitle) 
	{
		// Builds and shows the dialog for one search session. It stores the callback and mode,
		// resolves the title and colour, creates the dialog, attaches the real button handlers and
		// then sets up the layout for either the permission-needed state or the ready-to-search
		// state.
		String subTag;
		String strMessage;
		String strDialogTitle;
		boolean isPermissionNeeded = false;
		subTag = "Dialog_SearchContacts" + ".showDialog: ";
		try
		{
			context = AppContextHolder.appContext;
			resources = context.getResources();
			// Runtime permission checks apply only from API 23; below that the flag stays false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			    if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS
                        ) != PackageManager.PERMISSION_GRANTED)
				{
					isPermissionNeeded = true;
				}
			}
			// The positive button is labelled grant or search to match what its handler will do.
			actionButtonText = (isPermissionNeeded ? resources.getString(R.string.btn_grant) : resources.getString(R.string.btn_search));
			closeButtonText = resources.getString(R.string.btn_close);
			onSelected = onSelectedAction;
			searchMode = mode;
			// A non-null subtitle prefills the search text and is written into the edit box by
			// restoreSearchField.
			if ((subtitle != null))
			{
				searchText = subtitle;
			}
			// Unknown modes are forced to 0, so for example mode 5 runs a phone search with the
			// phone title.
			switch (searchMode)
			{
			default:
				searchMode = 0;
				strDialogTitle = resources.getString(R.string.searchcontacts_title_for_phone);
				break;
			case 0:
				strDialogTitle = resources.getString(R.string.searchcontacts_title_for_phone);
				break;
			case 1:
				strDialogTitle = resources.getString(R.string.searchcontacts_title_for_email);
				break;
			case 2:
				strDialogTitle = resources.getString(R.string.searchcontacts_title_for_web);
				break;
			}

			strMessage = subTag + strDialogTitle;
			logger.log(strMessage);
			// set colour scheme for controls
			ImageHelper iconSet = app.iconSet;
			String colorKey = iconSet.defaultColorKey;
			styleColour = (long) iconSet.defaultColour;
			LevActivity_Main mainActivity = app.mainActivity;
			// mainActivity.currentGroup must be non-null; a null settings object leaves the
			// default colour from iconSet.
			GroupPage groupSettings = mainActivity.currentGroup.settings;
			profile = groupSettings;
			if (groupSettings != null)
			{
				styleColour = groupSettings.groupColour;
			}
			dialogHolder = new StyledAlertDialog(mainActivity, R.layout.dialog_search_contacts);
			View v = dialogHolder.contentView;
			dialogHolder.builder.setTitle(strDialogTitle);
			dialogHolder.builder.setView(v);
			// No listener is given here; the real handler is attached to
			// dialogHolder.positiveButton after show().
			dialogHolder.builder.setPositiveButton(actionButtonText, null);
			dialogHolder.builder.setNegativeButton(null, null);
			dialogHolder.builder.setNeutralButton(closeButtonText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.dismiss();
				}
			});
			// The dialog is created and shown before the views are looked up and wired.
			dialogHolder.dialog = dialogHolder.builder.create();
			dialogHolder.show();
			// rootView and enterSearchLayout are the same view; rootView is what
			// populateSearchResults posts to.
			rootView = v.findViewById(R.id.llEnterSearchContacts);
			enterSearchLayout = (LinearLayout)v.findViewById(R.id.llEnterSearchContacts);
			// apply colour style to dialog
			dialogHolder.applyStyle(styleColour.intValue());
			// A final copy, so the anonymous listeners below can read the permission state.
			final boolean permissionNeeded = isPermissionNeeded;
			dialogHolder.positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks for READ_CONTACTS with request code 150 and closes the dialog, so a
					// search needs showDialog to be called again to recheck the permission.
					if (permissionNeeded)
					{
						AppCompatActivity ha;
						ha = app.currentActivity;
						if (ha != null)
						{
                            ActivityCompat.requestPermissions(ha, new String[] { android.Manifest.permission.READ_CONTACTS
                                    }, 150);
						}
						dialogHolder.dismiss();
					}
					else
					{
						onEnterSearchClick();
					}
				}
			});
			
			errorText = (TextView)v.findViewById(R.id.txtError);
			promptText = (TextView)v.findViewById(R.id.txtPrompt);
			promptText.setVisibility(View.GONE);
			progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
			statusText = (TextView)v.findViewById(R.id.txtStatus);
			statusText.setVisibility(View.GONE);
			TableLayout tl;
			tl = (TableLayout)v.findViewById(R.id.tlEnterSearchContacts);
			TableRow tr = (TableRow)v.findViewById(R.id.trSearchContacts);
			resultsLayout = (LinearLayout)v.findViewById(R.id.llSearchresults);
			resultsLayout.removeAllViewsInLayout();
			resultsLayout.setVisibility( isPermissionNeeded ? View.GONE : View.VISIBLE);
			CheckBox cb = (CheckBox)v.findViewById(R.id.cbSearchVisibleOnly);
			noResultsText = (TextView)v.findViewById(R.id.txtNoResults);
			searchLabel = (TextView)v.findViewById(R.id.txtSearchLabel);
			searchToggle = (ToggleButton)v.findViewById(R.id.tbSearch);
			// The toggle is a second search trigger. It is unchecked on every click so it never
			// stays pressed, and otherwise mirrors the positive button.
			searchToggle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchToggle.setChecked(false);
					errorText.setVisibility(View.GONE);

					if (permissionNeeded)
					{
						AppCompatActivity ha;
						ha = app.currentActivity;
						if (ha != null)
						{
                            ActivityCompat.requestPermissions(ha, new String[] { android.Manifest.permission.READ_CONTACTS
                                    }, 150);
						}
						dialogHolder.dismiss();
					}
					else
					{
						onEnterSearchClick();
					}
				}
			});
			searchByNameEdit = (EditText)v.findViewById(R.id.editSearchByName);
			searchByNameEdit.setOnFocusChangeListener(focusListener);
			// Tapping the edit box hides earlier results and forces the soft keyboard up for a new
			// entry.
			searchByNameEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager immPrivate;
					resultsLayout.setVisibility(View.GONE);
					noResultsText.setVisibility(View.GONE);
					
					immPrivate = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (immPrivate.isActive())
					{
						immPrivate.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					errorText.setVisibility(View.GONE);
				}
			});

			// Clears any selection left over from an earlier session on this instance.
			selectedContact = null;
			// configure UI
			if (isPermissionNeeded)
			{
				errorText.setText(resources.getString(R.string.yesno_permission_required_for_contacts));
				errorText.setVisibility(View.VISIBLE);
				resultsLayout.setVisibility(View.GONE);
				noResultsText.setVisibility(View.GONE);
				searchByNameEdit.setVisibility(View.GONE);
				searchLabel.setVisibility(View.GONE);
			}
			else
			{
				errorText.setVisibility(View.GONE);
				noResultsText.setVisibility(View.GONE);
				// Refills the edit box and keeps the soft keyboard visible while the dialog has
				// focus.
				restoreSearchField();
				dialogHolder.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
		catch (Exception e)
		{
			this.app.logException(subTag, e, null);
		}
	}

	/**
	 * Depends on showDialog having assigned searchByNameEdit and dialogHolder; it is used both
	 * there and by focusListener.
	 */
	public final void restoreSearchField()
	{
		searchByNameEdit.setText(searchText);
		searchByNameEdit.setEnabled(true);
		dialogHolder.positiveButton.setEnabled(true);
		dialogHolder.positiveButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Registers this instance as app.searchContactsDialog and resets the search state. The colour
	 * comes from the host group's settings here and is picked again from mainActivity.currentGroup
	 * in showDialog.
	 */
	public SearchContactsDialog(LevActivity_Main.MobilityGroup m)
	{
		String subTag = "Dialog_SearchContacts" + ".NEW: ";
		context = AppContextHolder.appContext;
		resources = context.getResources();
		app = (Lev_ThisApplication)context.getApplicationContext();
		logger = app.dateTimeHelper;
		host = m;
		// Without a main activity, the refresh timer restart and the colour setup are skipped,
		// leaving styleColour null until showDialog sets it.
		if (app.mainActivity != null)
		{
			app.mainActivity.restartRefreshTimer();
			ImageHelper iconSet = app.iconSet;
			String colorKey = iconSet.defaultColorKey;
			styleColour = (long) iconSet.defaultColour;
			if (host != null)
			{
				profile = host.settings;
				if (profile != null)
				{
					styleColour = profile.groupColour;
				}
			}
		}
		logger.log(String.format("%s %s", subTag, "version 1.98 last modified 2017-02-21 12:45"));
		app.searchContactsDialog = this;
		searchText = "";
		selectedContact = null;
	}

	/**
	 * Hides the keyboard using the edit box's window token, so searchByNameEdit must already be
	 * set; if no input method is active, it only logs.
	 */
	public void toggleKeyboardOff()
	{
		String subTag;
		subTag = String.format("%s.ToggleKeyboardOff: ", "Dialog_SearchContacts");
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() == true)
		{
			logger.log(subTag + "imm.isActive() == true");
			imm.hideSoftInputFromWindow(searchByNameEdit.getWindowToken(), 0);
		}
		else
		{
			logger.log(subTag + "imm.isActive() == false");
		}
	}
}
