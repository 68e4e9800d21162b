/*
 * Follows the app from its splash screen, which shows the app name for three seconds, to the main
 * activity it starts and finishes itself for. The main activity is then built from that intent and
 * must register itself as ViCANdoActivity.main_activity and open in the idle state, where only
 * activate is enabled.
 */
package com.elvanex.viCANdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elvanex.viCANdo.splashscreen.Splashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void splashShowsThreeSecondsThenMainScreen() {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		assertEquals(splash.getString(R.string.app_name), ((TextView) shadowOf(splash).getContentView()).getText().toString());
		// Nothing is started at 2900 ms; by 3000 ms the main screen is started and the splash is
		// finishing.
		idle(2900);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(100);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ViCANdoActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		main_controller = Robolectric.buildActivity(ViCANdoActivity.class, intent).setup();
		main = main_controller.get();
		idle(0);
		// The built activity must be the one held in the static field.
		assertSame(main, ViCANdoActivity.main_activity);
		assertEquals("Idle", ((TextView) main.findViewById(R.id.state_text)).getText().toString());
		assertTrue(main.findViewById(R.id.activate_button).isEnabled());
		assertFalse(main.findViewById(R.id.record_button).isEnabled());
		assertFalse(main.findViewById(R.id.stop_button).isEnabled());
	}
}
