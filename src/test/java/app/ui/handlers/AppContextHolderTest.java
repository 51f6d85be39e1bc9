/*
 * Saves French, with language fr and country FR, in the default shared preferences and calls
 * AppContextHolder.onAttach on the Robolectric application. It then checks that the returned
 * context's first configured locale is French and that the same context is kept in
 * AppContextHolder.appContext.
 */
package app.ui.handlers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The saved language is applied to the context the app attaches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppContextHolderTest {

	@Test
	public void attachAppliesTheSavedLanguage() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("pref_language", "fr").putString("pref_country", "FR").commit();

		Context attached = AppContextHolder.onAttach(context, "test");

		assertEquals("fr", attached.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(attached, AppContextHolder.appContext);
	}
}
