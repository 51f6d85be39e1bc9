/*
 * Searches for places by name with Android's Geocoder and lists the matches as tappable rows in an
 * alert dialog. The constructor binds to the application object and registers itself there.
 * showDialog then builds the panel, and Search starts a PlaceSearchTask that stores its matches in
 * results and calls populateResults. populateResults posts row building to the root view so views
 * change on the UI thread. Tapping a row stores its address, fills a blank query from it, runs
 * onPlaceSelected and dismisses the panel.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.DateTimeHelper;
import com.google.android.gms.maps.model.LatLngBounds;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.util.List;
import java.util.Locale;

public class SearchPlaceDialog {
		public EditText searchInput;

		public StyledAlertDialog panel;
		public GroupPage mainPanel;

		public LinearLayout resultsLayout;

		public ProgressBar progressBar;
		public TextView statusText;
		public TextView emptyText;

		public TextView placeholderText;
		public TextView noResultsText;
		public LinearLayout containerLayout;
		public ToggleButton currentLocationToggle;
		public View rootView;
		public ToggleButton boundsToggle;
		/**
		 * Set in the constructor from the parent group's colour, or from the icon set's default
		 * hue when there is no parent group; stays null if there is no main activity.
		 */
		public Long selectedDeviceId;

	/**
	 * When null, showDialog hides the visible-area toggle; PlaceSearchTask reads its corners only
	 * while that toggle is checked.
	 */
	public LatLngBounds searchBounds;
	/**
	 * The list from the newest finished task; populateResults reads it.
	 */
	public List<Address> results;
	/**
	 * Each PlaceSearchTask constructor overwrites this, so a task that finishes after a newer one
	 * was created drops its result. It is volatile so a task running on another thread sees the
	 * newest write.
	 */
	private volatile PlaceSearchTask latestTask;

	public Lev_ThisApplication app;

		public DateTimeHelper logger;

		public Context context;

		public Resources resources;

		public String query = "";
		public Address selectedAddress = null;

		public String lastSearch = null;

		public String title = null;

		/**
		 * When the field loses focus, its text is copied into query; the log tag uses the view's
		 * resource entry name to show which field fired.
		 */
		public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String logTag = String.format("%s.%s.onFocusChange: ",
						"Dialog_SearchPlace",
						context.getResources().getResourceEntryName(v.getId()));
				if (!hasFocus) {
					logger.log(logTag + "Lost focus");
					applyFieldChanges();
				}
			}
		};

		/**
		 * Copies the field into query, then writes it back through updateSearchField, which also
		 * re-enables the field and Search; errors are only logged.
		 */
		private void applyFieldChanges() {
			String logTag = String.format("%s.ApplyFieldChanges: ", "Dialog_SearchPlace");
			try {
				query = searchInput.getText().toString();
				updateSearchField();
			} catch (Exception ex) {
				app.logError(logTag, ex, null);
			}
		}

		/**
		 * The callback runs before dismiss, so if it throws, the exception is logged and the panel
		 * stays open.
		 */
		private void showSelectedPlaceClick() {
			String logTag = String.format("%s.ShowSelectedPlaceClick: ", "Dialog_SearchPlace");
			try {
				onPlaceSelected.run();
				panel.dismiss();
			} catch (Exception ex) {
				app.logError(logTag, ex, null);
			}
		}

		/**
		 * Runs when a result row is tapped, after selectedAddress and query have been set.
		 */
		public Runnable onPlaceSelected;

		/**
		 * Hides the keyboard for the search field's window only when the input method manager
		 * reports it is active; both outcomes are logged.
		 */
		public void hideKeyboard() {
			String logTag = String.format("%s.ToggleKeyboardOff: ", "Dialog_SearchPlace");
			InputMethodManager imm = (InputMethodManager) app
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				logger.log(logTag + "imm.isActive() == true");
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			} else {
				logger.log(logTag + "imm.isActive() == false");
			}
		}

		/**
		 * Touches the field and the positive button, so it needs the views that showDialog
		 * creates.
		 */
		public final void updateSearchField() {
			searchInput.setText(query);
			searchInput.setEnabled(true);
			panel.positiveButton.setEnabled(true);
			panel.positiveButton.setVisibility(View.VISIBLE);
		}

		/**
		 * Views and the panel don't exist until showDialog runs, so a search can start only after
		 * that call.
		 */
		public SearchPlaceDialog() {

			String logTag = "Dialog_SearchPlace" + ".NEW: ";
			context = AppContextHolder.appContext;
			resources = context.getResources();
			app = ((Lev_ThisApplication) context.getApplicationContext());
			logger = app.dateTimeHelper;
			// Without a main activity, the refresh timer is not restarted and selectedDeviceId
			// stays null.
			if (app.mainActivity != null) {
				app.mainActivity.restartRefreshTimer();
				mainPanel = app.mainActivity.selectedGroup.parentGroup;
				if (mainPanel != null) {
					selectedDeviceId = mainPanel.groupColour;
				} else {
					selectedDeviceId = (long) app.iconSet.defaultHue;
				}
			}
			logger.log(String.format("%s %s", logTag,
					"version 1.65 last modified 2017-02-21 12:45"));
			// Assigning here replaces any earlier dialog the application held.
			app.searchPlaceDialog = this;
			query = "";
			selectedAddress = null;

		}

		/**
		 * Builds and shows the search panel over the given activity: the query field, Search (the
		 * positive button, which starts a PlaceSearchTask), Close, and the result rows. The
		 * visible-area toggle is offered only when searchBounds has been set.
		 */
		public void showDialog(Context parent) {
			String logTag = "Dialog_SearchPlace" + ".showDialog: ";
			try {
				title = resources.getString(R.string.btn_search);
				panel = new StyledAlertDialog(parent, R.layout.dialog_search_place);
				View v = panel.contentView;
				panel.builder.setTitle(title);
				panel.builder.setView(v);
				panel.builder.setPositiveButton(resources.getString(R.string.btn_search), null);
				panel.builder.setNeutralButton(resources.getString(R.string.btn_close), new DialogClickListener(this));
				panel.dialog = panel.builder.create();
				panel.show();
				// Attached after panel.show(), once the positive button is available; a listener
				// set directly on the button replaces the dialog's default click handling.
				panel.positiveButton.setOnClickListener(new SearchPlaceClickListener(this));

				// populateResults posts to rootView and only logs while it is still null.
				rootView = containerLayout = (LinearLayout) v.findViewById(R.id.llSearchPlace);
				searchInput = (EditText) v.findViewById(R.id.editSearchPlace);
				searchInput.setOnFocusChangeListener(focusListener);
				boundsToggle = (ToggleButton) v.findViewById(R.id.tbSearchVisibleOnly);
				boundsToggle.setChecked(false);
				boundsToggle.setOnClickListener(new ToggleClickListener3(this));
				boundsToggle.setVisibility(searchBounds == null ? View.GONE : View.VISIBLE);
				progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
				statusText = (TextView) v.findViewById(R.id.txtStatus);
				statusText.setVisibility(View.GONE);
				noResultsText = (TextView) v.findViewById(R.id.txtNoResults);
				noResultsText.setVisibility(View.GONE);
				resultsLayout = (LinearLayout) v.findViewById(R.id.llSearchResults);
				resultsLayout.setVisibility(View.GONE);
				// Pushes the current query into the new field.
				updateSearchField();
			} catch (Exception ex) {
				app.logError(logTag, ex, null);
			}
		}

		/**
		 * One geocoder lookup for a fixed query. Creating a task marks it as the newest, and run
		 * blocks on the geocoder lookup.
		 */
		public class PlaceSearchTask implements Runnable {
			public String query;

			public PlaceSearchTask(String query) {
				super();
				this.query = query;
				latestTask = this;
			}

			@Override
			public void run() {
				String logTag = "Dialog_SearchPlace" + ".RunnablePlaceSearch.run(): ";
				Geocoder coder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> found;
					// restrict the search to the current bounds when the toggle is on
					if (boundsToggle.isChecked()) {
						// Asks for at most 5 matches inside the rectangle between the southwest
						// and northeast corners.
						found = coder.getFromLocationName(query, 5,
								searchBounds.southwest.latitude,
								searchBounds.southwest.longitude,
								searchBounds.northeast.latitude,
								searchBounds.northeast.longitude);
					} else {
						found = coder.getFromLocationName(query, 5);
					}
					// Uses the lock plus a newest-task check. If task A and then task B are
					// created and A finishes last, A returns here, so B's list is not overwritten.
					synchronized (SearchPlaceDialog.this) {
						if (latestTask != this) {
							return;
						}
						results = found;
						populateResults();
					}
				} catch (Exception ex) {
					app.logError(logTag, ex, null);
				}
			}
		}

	/**
	 * Reads results and its size before posting, so rows match the list at call time. If results
	 * is null, the exception is caught and logged.
	 */
	public void populateResults() {
		String logTag = String.format("%s.PopulateSearchResults: ", "Dialog_SearchPlace");
		try {
			logger.log(logTag + "Start");
			if (rootView == null) {
				logger.log(logTag + "vroot == null");
			} else {
				final List<Address> shown = results;
				final int count = shown.size();
				rootView.post(new Runnable() {
					@Override
					public void run() {
						try {
							LayoutInflater inflater = LayoutInflater.from(panel.contentView.getContext());
							// Old rows are cleared first, so each call shows only the current
							// list.
							resultsLayout.removeAllViewsInLayout();
							for (int c=0; c<count; c++) {
								final LinearLayout itemView;
								final Address address = shown.get(c);
								itemView = (LinearLayout) inflater.inflate(R.layout.item_address, null);
								final LinearLayout addressItem = (LinearLayout) itemView.findViewById(R.id.llAddressItem);
								final LinearLayout addressItemFinal = addressItem;
								addressItem.setTag(address);
								final TextView addressItemTextView1 = (TextView) itemView.findViewById(R.id.txtAddress1);
								final TextView addressItemTextView2 = (TextView) itemView.findViewById(R.id.txtAddress2);
								final TextView addressItemTextView3 = (TextView) itemView.findViewById(R.id.txtAddress3);
								final TextView addressItemTextView4 = (TextView) itemView.findViewById(R.id.txtAddress4);
								final TextView addressItemTextView5 = (TextView) itemView.findViewById(R.id.txtAddress5);
								final TextView addressItemTextView6 = (TextView) itemView.findViewById(R.id.txtAddress6);
								final TextView addressItemTextView7 = (TextView) itemView.findViewById(R.id.txtAddress1Right);
								final TextView addressItemTextView8 = (TextView) itemView.findViewById(R.id.txtAddress4Right);
								final TableLayout address4Table = (TableLayout) itemView.findViewById(R.id.tlAddress4);
								final TableLayout address6Table = (TableLayout) itemView.findViewById(R.id.tlAddress6);
								final Button addressItemButton = (Button) itemView.findViewById(R.id.btnAddress);

								addressItemButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// The address comes from the row's tag rather than the
										// loop variable.
										selectedAddress = (Address) addressItemFinal.getTag();
										// For example, with a blank query, choosing a row whose
										// first line is "10 High Street" sets query to that line.
										if (query.trim().length() <= 0) {
											query = selectedAddress.getAddressLine(0);
										}
										showSelectedPlaceClick();
									}
								});

								addressItemTextView5.setText(address.getAddressLine(0));
								StringBuilder sb = new StringBuilder("");

								String s = address.getAddressLine(1);
								s = (s == null ? "" : s).trim();
								if (s.length() > 0) {
									sb.append(s); sb.append("\n");
								}

								s = address.getAddressLine(2);
								s = (s == null ? "" : s).trim();
								if (s.length() > 0) {
									sb.append(s); sb.append("\n");
								}

								s = address.getAddressLine(3);
								s = (s == null ? "" : s).trim();
								if (s.length() > 0) {
									sb.append(s); sb.append("\n");
								}

								s = address.getAddressLine(4);
								s = (s == null ? "" : s).trim();
								if (s.length() > 0) {
									sb.append(s);
								}

								// The final trim removes the trailing newline, so the example
								// above shows "Town\nCounty".
								addressItemTextView6.setText(sb.toString().trim());
								addressItem.setVisibility(View.VISIBLE);
								// Only the first-line and joined-lines views, the six-line table
								// and the button stay visible; the rest of the row layout is
								// hidden.
								addressItemTextView1.setVisibility(View.GONE);
								addressItemTextView2.setVisibility(View.GONE);
								addressItemTextView3.setVisibility(View.GONE);
								addressItemTextView4.setVisibility(View.GONE);
								addressItemTextView5.setVisibility(View.VISIBLE);
								addressItemTextView6.setVisibility(View.VISIBLE);
								addressItemTextView7.setVisibility(View.GONE);
								addressItemTextView8.setVisibility(View.GONE);
								address4Table.setVisibility(View.GONE);
								address6Table.setVisibility(View.VISIBLE);
								addressItemButton.setVisibility(View.VISIBLE);

								resultsLayout.addView(itemView);
							}
							// Zero matches hides the list and shows the no-results text.
							if (count > 0) {
								resultsLayout.setVisibility(View.VISIBLE);
								noResultsText.setVisibility(View.GONE);
							} else {
								resultsLayout.removeAllViewsInLayout();
								resultsLayout.setVisibility(View.GONE);
								noResultsText.setVisibility(View.VISIBLE);
							}
							resultsLayout.invalidate();
							rootView.invalidate();
							logger.log(String.format("%s nrows=%d llSearchresults.getChildCount()=%d",
									logTag, count,
									resultsLayout.getChildCount()));
						} catch (Exception ex) {
							app.logError(logTag, ex, null);
						}
					}
				});
			}
		} catch (Exception ex) {
			app.logError(logTag, ex, null);
		}
	}

}
