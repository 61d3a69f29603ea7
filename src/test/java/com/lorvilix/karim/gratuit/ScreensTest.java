/*
 * Parameterised Robolectric tests that run once per Html screen in the manifest. Each screen is
 * built from its class name, and its WebView is driven through Robolectric shadows. The tests open
 * the screen with or without the page extra, then check the last loaded URL, saved state, pause
 * and resume, the menu, the spinner, client callbacks, the back key and downloads. The name lists
 * sort screens into groups with different expectations, so an unlisted screen is held to the
 * defaults.
 */
package com.lorvilix.karim.gratuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/** Walks every screen the manifest declares, one test a job. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Intent extra naming the page to open inside the screen's asset folder; Start uses the same
	 * key.
	 */
	private static final String EXTRA = "com.lorvilix.karim.gratuit.NAVIGATION_PAGE";

	// Screens that refuse a named page leading out of their folder: these split each decoded path
	// segment again, so that an escaped slash hides no step from them...
	private static final List<String> SPLIT_PATH_CHECK = Arrays.asList("Html37912", "Html37913", "Html37914",
			"Html37915", "Html37916", "Html37918", "Html37919", "Html37920", "Html37950", "Html37951",
			"Html37952", "Html37953");

	// ...and these check each decoded segment whole.
	private static final List<String> WHOLE_SEGMENT_CHECK = Arrays.asList("Html38002", "Html38003", "Html38004",
			"Html38005");

	// Screens whose spinner follows the chrome client's progress, not the view client's page events.
	private static final List<String> CHROME_PROGRESS = Arrays.asList("Html37974", "Html37975", "Html37976",
			"Html37977", "Html37990", "Html37991", "Html37992", "Html37993");

	// Screens whose chrome client puts the page's title on the action bar and answers the geolocation
	// prompt with their geolocationEnabled field, and whose view client keeps links in the screen.
	private static final List<String> GROUP_37990 = Arrays.asList("Html37990", "Html37991", "Html37992",
			"Html37993");

	// Screens whose download listener is empty and whose anonymous chrome client gives no geolocation
	// answer.
	private static final List<String> GROUP_37974 = Arrays.asList("Html37974", "Html37975", "Html37976",
			"Html37977");

	/**
	 * Each row is one screen's simple class name, which the name pattern also makes the test
	 * label.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		// The path is read relative to the working directory, so the tests must run from the
		// module root.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		List<Object[]> screens = new ArrayList<Object[]>();
		// Only entries written as .Html followed by digits match, so the launcher is skipped.
		Matcher m = Pattern.compile("android:name=\"\\.(Html\\d+)\"").matcher(manifest);
		while (m.find()) {
			screens.add(new Object[] { m.group(1) });
		}
		return screens;
	}

	private final String screen;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	/**
	 * Resolves the screen name to its class in this package; a name with no class throws
	 * ClassNotFoundException here.
	 */
	private ActivityController<SherlockActivity> controller(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<SherlockActivity> type = (Class<SherlockActivity>) Class.forName(getClass().getPackage().getName()
				+ "." + screen);
		return Robolectric.buildActivity(type, intent);
	}

	/**
	 * A null page sends no extra, while an empty string sends an empty one; opensItsDefaultPage
	 * expects both to load the default page.
	 */
	private SherlockActivity open(String page) throws Exception {
		Intent intent = new Intent();
		if (page != null) {
			intent.putExtra(EXTRA, page);
		}
		// setup runs create, start, post-create, resume and visible, so the screen has loaded its
		// first URL before it is returned.
		return controller(intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private String defaultPage() {
		return "file:///android_asset/" + screen + "/index.html";
	}

	@Test
	public void opensItsDefaultPage() throws Exception {
		assertEquals(defaultPage(), shadowOf(webView(open(null))).getLastLoadedUrl());
		assertEquals(defaultPage(), shadowOf(webView(open(""))).getLastLoadedUrl());
	}

	@Test
	public void opensTheNamedPage() throws Exception {
		String base = "file:///android_asset/" + screen;
		assertEquals(base + "/other.html", shadowOf(webView(open("/other.html"))).getLastLoadedUrl());
		// This path climbs out of the folder and back in: unlisted screens are expected to load it
		// as given, listed ones to fall back to the default page.
		String outside = "/../" + screen + "/index.html";
		boolean checked = SPLIT_PATH_CHECK.contains(screen) || WHOLE_SEGMENT_CHECK.contains(screen);
		assertEquals(checked ? defaultPage() : base + outside, shadowOf(webView(open(outside))).getLastLoadedUrl());
		if (SPLIT_PATH_CHECK.contains(screen)) {
			// Decoded, a%2F..%2F becomes a/../ inside one segment, so only screens that split
			// segments again see the step up.
			assertEquals(defaultPage(), shadowOf(webView(open("/a%2F..%2Fsecret.html"))).getLastLoadedUrl());
		}
	}

	@Test
	public void savedStateComesBackWhenNoPageIsNamed() throws Exception {
		ActivityController<SherlockActivity> first = controller(new Intent()).setup();
		// The added history entry makes second.html the current page when state is saved.
		shadowOf(webView(first.get())).pushEntryToHistory("file:///android_asset/" + screen + "/second.html");
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		// The base activity saves its views' state beside the page history.
		assertTrue(state.containsKey("android:viewHierarchyState"));

		// Restored with no extra, the screen is expected to reload the saved page, not index.html.
		SherlockActivity again = controller(new Intent()).setup(state).get();
		assertEquals("file:///android_asset/" + screen + "/second.html",
				shadowOf(webView(again)).getLastLoadedUrl());

		SherlockActivity named = controller(new Intent().putExtra(EXTRA, "/third.html")).setup(state).get();
		assertEquals("file:///android_asset/" + screen + "/third.html",
				shadowOf(webView(named)).getLastLoadedUrl());
	}

	@Test
	public void webViewPausesAndResumesWithTheScreen() throws Exception {
		// Pausing and resuming the controller is expected to reach the WebView's own onPause and
		// onResume.
		ActivityController<SherlockActivity> controller = controller(new Intent()).setup();
		ShadowWebView shadow = shadowOf(webView(controller.get()));
		controller.pause();
		assertTrue(shadow.wasOnPauseCalled());
		controller.resume();
		assertTrue(shadow.wasOnResumeCalled());
	}

	@Test
	public void refreshReloadsThePage() throws Exception {
		SherlockActivity activity = open(null);
		// clickMenuItem returns true only when the screen consumes the item; one click must give
		// exactly one reload.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
	}

	@Test
	public void spinnerShowsWhileThePageLoads() throws Exception {
		SherlockActivity activity = open(null);
		WebView webView = webView(activity);
		ShadowWebView shadow = shadowOf(webView);
		RoboMenu menu = new RoboMenu(activity);
		// The options menu is built by hand; before any load event the refresh item has no action
		// view, that is, no spinner.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertNotNull(menu.findItem(R.id.about));

		String url = defaultPage();
		// These screens drive the spinner by progress: at 40 it shows, at 100 it goes.
		if (CHROME_PROGRESS.contains(screen)) {
			shadow.getWebChromeClient().onProgressChanged(webView, 40);
			assertNotNull(menu.findItem(R.id.refresh).getActionView());
			shadow.getWebChromeClient().onProgressChanged(webView, 100);
			assertNull(menu.findItem(R.id.refresh).getActionView());
			if (GROUP_37990.contains(screen)) {
				shadow.getWebChromeClient().onReceivedTitle(webView, "Page title");
				assertEquals("Page title", activity.getSupportActionBar().getTitle());
			}
		} else {
			WebViewClient client = shadow.getWebViewClient();
			// Other screens show the spinner when a page starts and remove it when the page
			// finishes.
			client.onPageStarted(webView, url, null);
			assertNotNull(menu.findItem(R.id.refresh).getActionView());
			// A menu made while the page loads shows the spinner at once.
			RoboMenu later = new RoboMenu(activity);
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, later);
			assertNotNull(later.findItem(R.id.refresh).getActionView());
			// Finishing is checked on the later menu, the one most recently given to
			// onCreatePanelMenu.
			client.onPageFinished(webView, url);
			assertNull(later.findItem(R.id.refresh).getActionView());
			// On page finish these screens are expected to copy the WebView's title into the
			// activity title.
			assertEquals(webView.getTitle(), activity.getTitle().toString());
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, later = new RoboMenu(activity));
			assertNull(later.findItem(R.id.refresh).getActionView());
		}
	}

	@Test
	public void answersTheGeolocationPrompt() throws Exception {
		// The callback records its three arguments, so an empty list means no answer was given.
		final List<Object> answer = new ArrayList<Object>();
		shadowOf(webView(open(null))).getWebChromeClient().onGeolocationPermissionsShowPrompt(
				"https://maps.example.org", new GeolocationPermissions.Callback() {
					public void invoke(String origin, boolean allow, boolean retain) {
						answer.addAll(Arrays.asList(origin, allow, retain));
					}
				});
		// GROUP_37974 gives no answer; the others give the origin, allow true except GROUP_37990,
		// whose field starts false, and retain false.
		List<Object> expected = GROUP_37974.contains(screen) ? Arrays.asList()
				: Arrays.<Object>asList("https://maps.example.org", !GROUP_37990.contains(screen), false);
		assertEquals(expected, answer);
	}

	@Test
	public void linksStayInTheScreenOnlyWhereItsClientKeepsThem() throws Exception {
		WebView webView = webView(open(null));
		String url = "file:///android_asset/" + screen + "/link.html";
		boolean kept = GROUP_37990.contains(screen);
		// True means the client loaded the link itself; other screens return false and leave the
		// default page as the last loaded URL.
		assertEquals(kept, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		assertEquals(kept ? url : defaultPage(), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() throws Exception {
		SherlockActivity activity = open(null);
		ShadowWebView shadow = shadowOf(webView(activity));
		// With history to go back to, one press, down then up, is expected to call goBack once and
		// keep the screen open.
		shadow.setCanGoBack(true);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// With no history left, another press must not call goBack again and finishes the screen
		// instead.
		shadow.setCanGoBack(false);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadStartsAViewIntent() throws Exception {
		SherlockActivity activity = open(null);
		String url = "http://localhost/file.zip";
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/zip", 3);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Screens outside GROUP_37974 are expected to send ACTION_VIEW with the download URL as
		// its data.
		if (GROUP_37974.contains(screen)) {
			assertNull(started);
		} else {
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
		}
		// A download that no app can open leaves the screen as it is.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checks on and nothing to resolve the intent, starting it throws
		// ActivityNotFoundException, so the screen is expected to catch that and stay open.
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/zip", 3);
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aboutItemOpensTheDialogAndOtherItemsPass() throws Exception {
		SherlockActivity activity = open(null);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		// Dialog 0 is the one handleMenuItem asks for; its message is the version name, expected
		// to be 1.0 in the test build.
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(0);
		assertTrue(dialog.isShowing());
		assertEquals("1.0", shadowOf(dialog).getMessage());
		// Home is not the About item, so it is expected to go unconsumed.
		assertFalse(shadowOf(activity).clickMenuItem(android.R.id.home));
	}
}
