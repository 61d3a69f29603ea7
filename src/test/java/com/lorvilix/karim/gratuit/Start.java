/*
 * The launcher is set up first, and each row whose text equals a -Dscreen entry is clicked. The
 * intent that click starts goes to show, which builds that activity from the intent's class name,
 * adds the page extra and prints its state after a replayed load.
 */
package com.lorvilix.karim.gratuit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app under Robolectric: the launcher, then the screens named by -Dscreen (comma
 * separated), each on the page named by -Dpage if given. Prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = launcher.getListView();
		System.out.println("Launcher lists " + list.getCount() + " screens:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// With no -Dscreen the split yields one empty name, which matches no row, so only the list
		// is printed.
		for (String screen : System.getProperty("screen", "").split(",")) {
			for (int i = 0; i < list.getCount(); i++) {
				// A name listed twice opens its screen twice; an unknown name opens nothing.
				if (list.getItemAtPosition(i).equals(screen)) {
					shadowOf(list).performItemClick(i);
					show(shadowOf(launcher).getNextStartedActivity());
				}
			}
		}
	}

	private static void show(Intent intent) throws Exception {
		String page = System.getProperty("page", "");
		// An empty -Dpage sends no extra, so the screen opens its default page.
		if (!page.isEmpty()) {
			intent.putExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE", page);
		}
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		RoboMenu menu = new RoboMenu(screen);
		// The menu is built explicitly so its item titles can be printed.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		System.out.println(screen.getClass().getSimpleName() + " shows");
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("  url:   " + url);
		// Robolectric loads no page: load it again with the clients told of its start and end.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl(url);
		// Running the main looper's queued tasks lets the page callbacks reach the clients before
		// the title is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("  title: " + screen.getTitle());
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  menu:  " + menu.getItem(i).getTitle());
		}
	}
}
