/*
 * Robolectric tests for the help viewer, the in-app shop and the image editor, each opened from a
 * group page the test builds, run in landscape with native graphics so that bitmap pixels can be
 * read back. setUp gives the shop a three-product list and a device id; family() inserts group 11
 * "Family" with a member row for my device, launches the main activity and idles it. Each screen
 * is opened by clicking on that page, taking the started intent and building the activity from it.
 * bindBilling resolves the billing bind intent to a given service object, so each shop test can
 * override the answers it needs. The touch helpers build multi-pointer MotionEvents for pinches
 * and drags.
 */
package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.handlers.EditGroupDialog;
import app.ui.handlers.GroupLayoutController;
import app.ui.handlers.HelpWebViewClientApi21;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.NewMessageDialog;
import com.torrenia.mobility.trustedlocationaid.R;

import standin.billing.BillingServiceStandIn;
import testsupport.AppFixture;
import testsupport.GatewayTests;

/** The help, shop and image editor screens, each opened from a group's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends GatewayTests {

	/**
	 * Thirty days from now; the shop tests assert that the group's expiry still equals it, both in
	 * memory and in the database, after each purchase attempt.
	 */
	static final long EXPIRY_MS = System.currentTimeMillis() + 30L * 86400000L;

	Lev_ThisApplication app;
	LocalDatabase db;

	@Before
	public void setUp() {
		app = AppFixture.app();
		// Three product ids; the shop lists two of them, 365day.group and tokens.3k.
		app.eventQueue.setIabProducts("365day.group\n30day.5user.1min\ntokens.3k\n");
		AppFixture.asDevice(app, 7L);
		db = app.localDatabase;
	}

	LevActivity_Main family(long adminFlag) {
		// adminFlag goes to both the group row and my member row; every test passes 1.
		LocalDatabase.GroupRegisterTable.GroupRow row = AppFixture.group(db, 11L, "Family");
		row.adminFlag = adminFlag;
		row.endTimeMs = EXPIRY_MS;
		db.groupRegister.insert(row);
		LocalDatabase.MemberTable.MemberRow m = AppFixture.member(db, 11L, 101L, "Me", app.myDevice.tmmId);
		m.deviceConfirmed = "1";
		m.phoneType = 0L;
		m.smsFlag = 0L;
		m.adminFlag = adminFlag;
		db.memberTable.insert(m);
		LevActivity_Main main = AppFixture.launchMain();
		idle();
		return main;
	}

	static void idle() {
		// Ten rounds of a 30 ms sleep followed by running the main looper, so posted and briefly
		// delayed work gets a chance to run.
		for (int i = 0; i < 10; i++) {
			SystemClock.sleep(30);
			ShadowLooper.idleMainLooper();
		}
	}

	static void waitFor(BooleanSupplier done) {
		// Repeats idle() for up to 10 s of real time, then asserts so that a timeout fails the
		// test.
		long end = System.currentTimeMillis() + 10000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			idle();
		assertTrue(done.getAsBoolean());
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Strong red and green with little blue counts as yellow; used to find painted strokes in the
	 * paint bitmap.
	 */
	static boolean yellow(int pixel) {
		return Color.red(pixel) > 150 && Color.green(pixel) > 150 && Color.blue(pixel) < 100;
	}

	static Bitmap bitmap(View image) {
		return ((BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap();
	}

	Intent bindBilling(BillingServiceStandIn service) {
		// The bind intent resolves to an InAppBillingService entry in com.android.vending, and
		// binding that component hands back the given service object.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return bind;
	}

	LevActivityFrag_Help help(String url) {
		// Opens help with an empty title and the "Members" subtitle for the given address.
		Intent intent = new Intent(app, LevActivityFrag_Help.class).putExtra("HelpURL", url)
				.putExtra("HelpTitle", "").putExtra("HelpSubTitle", "Members");
		return Robolectric.buildActivity(LevActivityFrag_Help.class, intent).setup().get();
	}

	@Test
	public void helpShowsThePageImagesAndExampleCardsAndStepsBack() {
		LevActivity_Main main = family(1L);
		// A long press on a section header is what opens help; the intent it starts is used to
		// build the help activity.
		main.currentGroup.settings.groupController.allMembersSection.header.performLongClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		LevActivityFrag_Help help = Robolectric.buildActivity(LevActivityFrag_Help.class, opened).setup().get();
		// The expected address: the help url, the language code, then /app/members.
		String page = main.getString(R.string.help_url) + "/" + main.getString(R.string.language_code) + "/app/members";
		assertEquals(View.VISIBLE, help.helpWebView.getVisibility());
		assertEquals(page, shadowOf(help.helpWebView).getLastLoadedUrl());
		assertEquals(main.getString(R.string.help_title) + "\n" + main.getString(R.string.section_members), text(help.headerText));
		WebViewClient client = shadowOf(help.helpWebView).getWebViewClient();
		assertTrue(client instanceof HelpWebViewClientApi21);

		// Pushed to the history so that going back later has an entry to return to.
		shadowOf(help.helpWebView).pushEntryToHistory(page);
		// A link under the help page is handled by the client itself (true) and loaded in the same
		// web view, as the next assert shows.
		assertTrue(client.shouldOverrideUrlLoading(help.helpWebView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(page + "/groups"); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		}));
		assertEquals(page + "/groups", shadowOf(help.helpWebView).getLastLoadedUrl());
		shadowOf(help.helpWebView).pushEntryToHistory(page + "/groups");
		// Clicking the header reveals the address line.
		help.headerText.performClick();
		assertEquals(View.VISIBLE, help.urlText.getVisibility());
		// Back with history calls goBack once and keeps help open; exit shows the closing text and
		// finishes the activity.
		help.backText.performClick();
		idle();
		assertEquals(1, shadowOf(help.helpWebView).getGoBackInvocations());
		assertFalse(help.isFinishing());
		help.exitText.performClick();
		idle();
		assertEquals(main.getString(R.string.help_closing_help), text(help.headerText));
		assertTrue(help.isFinishing());

		// An address naming a png shows that drawable in place of the web view; back then
		// finishes, since there is no page history.
		LevActivityFrag_Help image = help("phonegrey.png");
		assertEquals(View.VISIBLE, image.helpImage.getVisibility());
		assertEquals(View.GONE, image.helpWebView.getVisibility());
		assertEquals(R.drawable.phonegrey, shadowOf(image.helpImage.getDrawable()).getCreatedFromResId());
		image.backText.performClick();
		idle();
		assertTrue(image.isFinishing());

		// members.png shows the four example member cards, from the wife's at index 0 to the
		// grandmother's at index 3.
		LevActivityFrag_Help cards = help("members.png");
		assertEquals(View.VISIBLE, cards.exampleMembersLayout.getVisibility());
		assertEquals(4, cards.memberIconsLayout.getChildCount());
		assertEquals(main.getString(R.string.help_wife),
				text(cards.memberIconsLayout.getChildAt(0).findViewById(R.id.txtDeviceLabel)));
		assertEquals(main.getString(R.string.help_grandmother),
				text(cards.memberIconsLayout.getChildAt(3).findViewById(R.id.txtDeviceLabel)));
	}

	/** The text of the page that a file:///android_asset/ address names, as the app ships it. */
	String asset(String url) throws Exception {
		// Fails unless the address points into the packaged assets, then reads that asset file as
		// UTF-8 text.
		assertTrue(url, url.startsWith("file:///android_asset/"));
		try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void helpLinksAndEachSectionsHelpOpenShippedPages() throws Exception {
		LevActivity_Main main = family(1L);
		main.helpButton.performClick();
		android.app.Dialog help = ShadowDialog.getLatestDialog();
		// Each of the four links must open ACTION_VIEW on a shipped asset page that is HTML.
		for (int link : new int[] { R.id.txtHelpWebsite, R.id.txtFeedbackWebsite, R.id.tbTermsOfServiceBrowse, R.id.tbPrivacyPolicyBrowse }) {
			help.findViewById(link).performClick();
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertTrue(asset(opened.getDataString()).startsWith("<!DOCTYPE html>"));
		}
		View page = main.currentGroup.settings.rootView;
		// A long press on each section opens help whose HelpURL is also a shipped HTML asset.
		for (int section : new int[] { R.id.llGroupSectionAllMembers, R.id.llGroupSectionContacts, R.id.llGroupSectionMap,
				R.id.llGroupSectionStory, R.id.llGroupSectionTasks }) {
			page.findViewById(section).performLongClick();
			assertTrue(asset(shadowOf(main).getNextStartedActivity().getStringExtra("HelpURL")).startsWith("<!DOCTYPE html>"));
		}
	}

	LevActivityFrag_Iab shop(LevActivity_Main main) {
		// The credit button starts the shop activity, which is then built from the started intent
		// and idled until its options can load.
		main.currentGroup.settings.groupController.groupMenuSection.creditButton.performClick();
		assertTrue(main.drawerLayout.isEnabled());
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(LevActivityFrag_Iab.class.getName(), opened.getComponent().getClassName());
		LevActivityFrag_Iab shop = Robolectric.buildActivity(LevActivityFrag_Iab.class, opened).setup().get();
		idle();
		return shop;
	}

	@Test
	public void shopShowsExpiryAndOptionsAndAnUnpaidBuyChangesNothing() {
		bindBilling(new BillingServiceStandIn());
		LevActivity_Main main = family(1L);
		// Set before the shop opens, since the expiry line is compared with formatCurrentExpiry of
		// this cost item.
		main.currentGroup.costItem.tokensPerDay = 100;
		LevActivityFrag_Iab shop = shop(main);
		waitFor(() -> shop.purchaseOptionsLayout.getChildCount() > 0);
		assertEquals(main.currentGroup.settings.formatCurrentExpiry(main.currentGroup.costItem), text(shop.currentExpiryView));
		// Two options load; the second stays hidden until "more options" is clicked.
		assertEquals(2, shop.purchaseOptionsLayout.getChildCount());
		View year = shop.purchaseOptionsLayout.getChildAt(0);
		assertEquals("365day.group", text(year.findViewById(R.id.txtSku)));
		assertEquals(BillingServiceStandIn.PRICE, text(year.findViewById(R.id.txtPrice)));
		assertEquals("tokens.3k", text(shop.purchaseOptionsLayout.getChildAt(1).findViewById(R.id.txtSku)));
		assertEquals(View.GONE, shop.purchaseOptionsLayout.getChildAt(1).getVisibility());
		shop.moreOptionsButton.performClick();
		assertEquals(View.VISIBLE, shop.purchaseOptionsLayout.getChildAt(1).getVisibility());

		// With the default billing service a buy only shows a dialog: no async operation is left
		// running, the wait view is hidden and the expiry is unchanged.
		year.findViewById(R.id.btnBuy).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shop.iabHelper.asyncInProgress);
		assertEquals(View.GONE, shop.purchaseWaitView.getVisibility());
		assertEquals(Long.valueOf(EXPIRY_MS), main.currentGroup.costItem.expiry);
		assertEquals(Long.valueOf(EXPIRY_MS), LevActivity_Main.findGroupRow(db, 11L).endTimeMs);

		// Editing the group cost closes the shop and opens the cost options dialog.
		shop.groupCostEditButton.performClick();
		idle();
		assertTrue(shop.isFinishing());
		assertNotNull(app.costOptionsDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.llGroupCostOptions));
	}

	@Test
	public void forgedOwnedPurchaseShowsNoOptionsAndOnlyTheOwnerOpensTheShop() {
		// getPurchases is overridden to report 365day.group as already owned, with the PAID data
		// and a signature string.
		bindBilling(new BillingServiceStandIn() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("365day.group")));
				owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(PAID)));
				owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("c2lnbmF0dXJl")));
				return owned;
			}
		});
		LevActivity_Main main = family(1L);
		LevActivityFrag_Iab shop = shop(main);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// With that owned purchase reported the shop lists no options and the expiry stays
		// unchanged.
		assertEquals(0, shop.purchaseOptionsLayout.getChildCount());
		assertEquals(Long.valueOf(EXPIRY_MS), main.currentGroup.costItem.expiry);

		main.currentGroup.isOwner = false;
		main.currentGroup.settings.groupController.groupMenuSection.creditButton.performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Purchase data for 365day.group with purchaseState 0, used both as an owned purchase and as a
	 * buy result.
	 */
	static final String PAID = "{\"orderId\":\"GPA.1\",\"productId\":\"365day.group\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

	@Test
	public void aPaidStoreAnswerLeavesTheExpiryToTheServer() throws Exception {
		bindBilling(new BillingServiceStandIn() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
						new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}
		});
		LevActivity_Main main = family(1L);
		LevActivityFrag_Iab shop = shop(main);
		waitFor(() -> shop.purchaseOptionsLayout.getChildCount() > 0);
		shop.purchaseOptionsLayout.getChildAt(0).findViewById(R.id.btnBuy).performClick();
		assertEquals(View.VISIBLE, shop.purchaseWaitView.getVisibility());

		// A cancelled result records no purchase; the OK result that follows, carrying the PAID
		// data, records its sku.
		shop.onActivityResult(10001, android.app.Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertNull(shop.currentPurchase.purchase);
		shop.onActivityResult(10001, android.app.Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", PAID).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertEquals("365day.group", shop.currentPurchase.purchase.sku);
		Thread.sleep(500);
		idle();
		// After the purchase is handled the return code is -1, the shop stays open and the expiry
		// is left to the server, unchanged here.
		assertEquals(-1, shop.currentPurchase.returnCode);
		assertFalse(shop.isFinishing());
		assertEquals(Long.valueOf(EXPIRY_MS), main.currentGroup.costItem.expiry);
		assertEquals(Long.valueOf(EXPIRY_MS), LevActivity_Main.findGroupRow(db, 11L).endTimeMs);
	}

	/**
	 * One pointer per x,y pair, with ids 0 to n-1, each a finger at full pressure; e.g. four
	 * floats give two pointers.
	 */
	static MotionEvent touch(long downTime, long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		return MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	static void pinch(LevActivityFrag_EditImage editor) {
		long t = SystemClock.uptimeMillis();
		editor.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200));
		// The second pointer goes down at index 1, shifted into the action's pointer-index bits.
		editor.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		for (int i = 1; i <= 5; i++)
			editor.onTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 100 - 20 * i, 200, 200 + 20 * i, 200));
		editor.onTouchEvent(touch(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200));
		editor.onTouchEvent(touch(t, t + 160, MotionEvent.ACTION_UP, 0, 200));
	}

	/**
	 * Five events, DOWN, three MOVEs and UP, on a straight line; e.g. from (200,300) to (150,200)
	 * y runs 300, 275, 250, 225, 200.
	 */
	static void drag(View view, float x0, float y0, float x1, float y1, boolean toView) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			// toView sends the events through the view's dispatch; otherwise they go to the editor
			// activity that owns the view's context.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = touch(t, t + 20 * i, action, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
			if (toView)
				view.dispatchTouchEvent(e);
			else
				((LevActivityFrag_EditImage) view.getContext()).onTouchEvent(e);
		}
	}

	@Test
	public void imageEditorCropsAndPaintsAndHandsTheResultBack() {
		LevActivity_Main main = family(1L);
		GroupLayoutController grid = main.currentGroup.settings.groupController;
		grid.groupMenuSection.editButton.performClick();
		idle();
		EditGroupDialog group = app.editGroupDialog;
		// A 200 by 100 blue photo with a blank paint layer of the same size.
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		group.profileBitmap = photo;
		group.profilePaint = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		group.groupProfile.performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals("crop", opened.getStringExtra("EditMode"));
		LevActivityFrag_EditImage crop = Robolectric.buildActivity(LevActivityFrag_EditImage.class, opened).setup().get();
		idle();
		// The crop view shows the very photo object handed in.
		assertSame(photo, bitmap(crop.cropImage));
		crop.rotateText.performClick();
		idle();
		// Rotating swaps width and height, so the width becomes 100.
		assertEquals(100, bitmap(crop.cropImage).getWidth());
		crop.expandText.performClick();
		idle();
		assertEquals(View.VISIBLE, crop.collapseText.getVisibility());
		crop.collapseText.performClick();
		idle();
		assertEquals(View.VISIBLE, crop.expandText.getVisibility());
		pinch(crop);
		assertTrue(crop.scale > crop.minScale);
		// An upward 100 px drag through the activity hides the pan controls and moves the image
		// up.
		drag(crop.editView, 200, 300, 150, 200, false);
		assertEquals(View.GONE, crop.panLayout.getVisibility());
		assertTrue(crop.cropImage.getTranslationY() < 0f);
		crop.cropText.performClick();
		assertEquals(View.VISIBLE, crop.doneText.getVisibility());
		crop.doneText.performClick();
		idle();
		assertTrue(crop.isFinishing());
		// The crop hands back a new square bitmap under 100 px wide, and the group profile view
		// shows it.
		assertNotEquals(photo, group.profileBitmap);
		assertEquals(group.profileBitmap.getWidth(), group.profileBitmap.getHeight());
		assertTrue(group.profileBitmap.getWidth() < 100);
		assertSame(group.profileBitmap, bitmap(group.groupProfile));
		assertNotNull(group.profilePaint);
		group.close();

		grid.messageSection.header.performClick();
		idle();
		NewMessageDialog message = app.newMessageDialog;
		message.photoBitmap = photo;
		message.paintText.performClick();
		opened = shadowOf(main).getNextStartedActivity();
		LevActivityFrag_EditImage paint = Robolectric.buildActivity(LevActivityFrag_EditImage.class, opened).setup().get();
		idle();
		assertEquals(View.VISIBLE, paint.paintCanvas.getVisibility());
		drag(paint.paintView, 10, 10, 60, 40, true);
		assertFalse(paint.paintView.isPaintEmpty());
		// Clearing empties the paint; the y = 20 stroke is then saved (the tag is set) and a y =
		// 30 stroke drawn before done.
		paint.clearText.performClick();
		assertTrue(paint.paintView.isPaintEmpty());
		drag(paint.paintView, 20, 20, 80, 20, true);
		paint.saveButton.performClick();
		assertNotNull(paint.paintExistingImage.getTag());
		drag(paint.paintView, 20, 30, 80, 30, true);
		paint.doneText.performClick();
		idle();
		assertTrue(paint.isFinishing());
		// The photo stays blue; the strokes go to a separate 200 px wide paint bitmap, yellow at
		// (50,20) and (50,30) but not at (50,10), which lies on neither kept stroke.
		assertEquals(Color.BLUE, message.photoBitmap.getPixel(100, 50));
		assertEquals(200, message.paintBitmap.getWidth());
		assertTrue(yellow(message.paintBitmap.getPixel(50, 20)));
		assertTrue(yellow(message.paintBitmap.getPixel(50, 30)));
		assertFalse(yellow(message.paintBitmap.getPixel(50, 10)));
		assertSame(message.paintBitmap, bitmap(message.messagePaintView));
	}
}
