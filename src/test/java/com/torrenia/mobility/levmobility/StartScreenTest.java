package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.gateway.GatewayStandIn;

/** The app's start: the launcher screen with the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	static GatewayStandIn gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new GatewayStandIn();
		int port = gateway.start(0);
		System.setProperty("lev.gateway.hosts", "127.0.0.1");
		System.setProperty("lev.gateway.ports", String.valueOf(port));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/** Prints the visible texts of a screen, one a line, as the README's start command shows them. */
	static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void firstScreen() {
		LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
		StringBuilder screen = new StringBuilder();
		print(start.getWindow().getDecorView(), screen);
		System.out.println("First screen:\n" + screen);

		assertEquals(View.VISIBLE, start.policiesWelcomePanel.getVisibility());
		start.startButton.performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LevActivity_Main.class.getName(), next.getComponent().getClassName());
	}
}
