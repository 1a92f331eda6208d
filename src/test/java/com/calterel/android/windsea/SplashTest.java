/*
 * Robolectric tests for the splash screen: it shows the version, creates the database, and after a
 * delay of at most 2.5 s of looper time finishes and starts HomeActivity. Pausing before the delay
 * ends must cancel the switch, and resuming must start the whole delay again, so that exactly one
 * HomeActivity is started.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calterel.android.windsea.data.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SplashTest extends AppTestBase {

	@Test
	public void splashShowsVersionOpensDatabaseAndStartsHome() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Version 2.9", text(splash, R.id.versionNumber));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(splash.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// the database was created from the shipped schema and data
		assertEquals(1001, Utils.getLocId("Bari", ctx));
	}

	@Test
	public void leavingTheSplashCancelsTheSwitchAndComingBackRestartsIt() {
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		splash.pause();
		// Paused before the delay runs out, so no start may follow even after the full 2.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(nextStarted());
		splash.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Only one start, so the cancelled switch never fires late.
		assertNull(nextStarted());
	}
}
