/*
 * Starts the launcher under Robolectric, checks that it lists as many screens as ScreensTest
 * finds, then taps the last row and checks that the started intent names that screen's class in
 * this package.
 */
package com.lorvilix.karim.gratuit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() throws Exception {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = launcher.getListView();
		// The counts agree only while the manifest declares no activities other than the launcher
		// and the Html screens.
		int count = ScreensTest.screens().size();
		assertEquals(count, list.getCount());
		String last = (String) list.getItemAtPosition(count - 1);
		shadowOf(list).performItemClick(count - 1);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getPackage().getName() + "." + last, started.getComponent().getClassName());
	}
}
