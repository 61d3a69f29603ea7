/*
 * Shows a single WebView page: an asset page named by an intent extra, a state restored from a
 * saved bundle, or a default URL taken from the string resources. onCreate configures the WebView
 * and installs three helpers that route page events back into this activity. The page client's
 * start and finish callbacks set showProgress and swap the refresh menu item between a spinner and
 * its icon. onCreateOptionsMenu re-applies that flag, because a load can begin before the menu
 * exists. Lifecycle events are forwarded to LifecycleHelper, and cookie syncing starts and stops
 * with resume and pause.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html37915 extends SherlockActivity {

	int actionBarStyle = -1;

	WebView webView;

	/**
	 * Static, so every instance of this activity shares it; onCreate uses it only to fetch the
	 * action bar icon.
	 */
	private static GalleryHelper resourceLoader = new GalleryHelper();

	private int cachedValue = -1;

	/**
	 * Null until onCreateOptionsMenu runs, so page events that arrive earlier leave the menu
	 * untouched.
	 */
	private MenuItem refreshItem;

	boolean reloadPending = false;

	/**
	 * Records whether a page load is in progress, so a menu built in the middle of a load can
	 * still show the spinner.
	 */
	boolean showProgress = false;

	boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	// Returns false if the decoded path of the URL steps out of its folder.
	private static boolean isAssetPage(String url) {
		// getPath returns the decoded path, so percent-encoded dots reach the segment check as
		// "..". It returns null when the URL has no path.
		String decoded = Uri.parse(url).getPath();
		if (decoded == null) {
			return false;
		}
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name; missing or failing methods are ignored.
	private void callWebViewMethod(String method) {
		if (webView != null) {

			try {

				// getMethod finds only public methods. A name that WebView lacks throws
				// NoSuchMethodException, which is swallowed so the lifecycle callback goes on.
				Method methodDef = WebView.class.getMethod(method);
				methodDef.invoke(webView);
			} catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {}
		}
	}

	protected final void showActionProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideActionProgress() {
		if (refreshItem != null) {
			// A null action view drops the progress layout, and the item shows its normal icon
			// again.
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {

		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.html37915);

		// The field starts at -1, so the theme id is fetched once for each instance.
		if (actionBarStyle == -1) {
			actionBarStyle = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, resourceLoader.getIcon(this, "gallery"));
		}
		// The sync manager must exist before getInstance is called in onPause, onResume and
		// onPageFinished; this call comes first.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are set before any loadUrl, so the first page's start and finish events
		// reach the progress handling.
		webView.setWebChromeClient(new WebChromeClient37915());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClient37915());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);

		// Built from the package name. A package "com.example.app" gives
		// "/data/data/com.example.app/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";

		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Applied only above ECLAIR_MR1, that is, from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom controls, zoom support, overview mode and wide viewport, so all
		// four change together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener37915(this));

		// getStringExtra returns null when the extra is absent; the check below treats null and ""
		// alike.
		String pageTo = "";

		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			pageTo = callingIntent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if (pageTo == null || pageTo.equals("")) {

			// With no page requested, a saved bundle takes priority over the default URL.
			// restoreState reads what onSaveInstanceState wrote.
			if (savedInstanceState != null) {

				webView.restoreState(savedInstanceState);
			} else {

				webView.loadUrl(getString(R.string.Html37915_webview_content));
			}
		} else {
			String path = "file:///android_asset/Html37915" + pageTo;

			if (isAssetPage(path)) {
				webView.loadUrl(path);
			} else {
				// A path with any ".." segment falls back to the default content URL.
				webView.loadUrl(getString(R.string.Html37915_webview_content));
			}
		}

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case 0:

			dialog = DialogFactory.createDialog(this);
			break;

		default:
			// Ids other than 0 go to the platform default, which returns null for ids it does not
			// know.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.addMenuItems(inflater, menu);

		// Null if the inflated menu has no refresh item; both progress methods then do nothing.
		refreshItem = menu.findItem(R.id.refresh);

		// A load that started before the menu existed found refreshItem null, so its spinner is
		// shown here instead.
		if (showProgress) {
			showActionProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back first steps through the WebView history. Only when there is no history left does
		// the key reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();

			ret = true;
		} else {

			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Starts as true so the refresh case reports the item as consumed.
		boolean handled = true;

		switch (itemId) {

		case R.id.refresh: {
			if (webView != null) {
				webView.reload();
			}

			break;
		}
		default:

			// Other items go to the shared helper first, then to the superclass if the helper did
			// not handle them.
			handled = ActionBarHelper.handleMenuItem(this, item);

			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		callWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {

		super.onResume();

		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {

		super.onStart();
		LifecycleHelper.onStart(this);

		getSupportActionBar();
	}

	@Override
	protected void onStop() {

		super.onStop();
		LifecycleHelper.onStop(this);
	}

	/**
	 * The WebView does not fetch the file itself. The URL is handed to whichever app handles
	 * ACTION_VIEW, and the other arguments are ignored.
	 */
	static class DownloadListener37915 implements DownloadListener {
		private Context context;

		DownloadListener37915(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class WebChromeClient37915 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Allows the location request without prompting. Because retain is false, the grant is
			// not stored, so later requests call this method again.
			callback.invoke(origin, true, false);
		}
	}

	private class WebViewClient37915 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the UI update, so a menu built later still shows the spinner.
			showProgress = true;
			showActionProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress = false;
			hideActionProgress();
			// Flushes the page's cookies to storage after each load.
			CookieSyncManager.getInstance().sync();
			// The activity title follows the title of the loaded page.
			setTitle(view.getTitle());
		}
	}
}
