/*
 * Shows an HTML page in a WebView inside an ActionBarSherlock activity. onCreate configures the
 * WebView, then picks the start page: an intent extra naming a page under the asset folder
 * Html37907, else the saved WebView state, else the URL in a string resource. The nested web
 * client sets progressVisible and swaps the refresh menu item for a spinner while a page loads,
 * and onCreateOptionsMenu reapplies that state when the menu is built later. Lifecycle callbacks
 * are forwarded to LifecycleHelper, and pause and resume also pause the WebView and stop or start
 * cookie syncing.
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

public class Html37907 extends SherlockActivity {

	/**
	 * Static, so one helper serves every instance of this activity; here it only supplies the
	 * action bar icon in onCreate.
	 */
	private static GalleryHelper galleryHelper = new GalleryHelper();

	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, and still null if the inflated menu has no refresh
	 * item; showProgress and hideProgress check for that.
	 */
	private MenuItem refreshItem;

	/**
	 * -1 marks the theme as not yet read; onCreate replaces it with ActionBarHelper's result.
	 */
	int themeIndex = -1;
	private int savedIndex = -1;

	boolean debugMode = false;
	/**
	 * Written by the web client on page start and finish, so a menu built after a load began can
	 * still show the spinner.
	 */
	boolean progressVisible = false;
	boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name, if the platform has it.
	private void invokeWebView(final String method) {
		// Before onCreate assigns webView this does nothing. Lookup failures, access failures and
		// any exception thrown by the called method are all swallowed, so a missing method is a
		// silent no-op.
		if (webView != null) {
			try {
				Method exec = WebView.class.getMethod(method);
				exec.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void showProgress() {
		if (refreshItem != null) {
			// Replaces the refresh button with the indeterminate progress layout; hideProgress
			// passes null to bring the plain button back.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	 public void onBackPressed() {
		// The helper is told before super, whose Activity default finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37907);

		// Skips the lookup when themeIndex already holds something other than -1.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));
			if (themeIndex>0) {
				 
			}
		}

		// The sync manager must exist before getInstance is called in onResume, onPause and
		// onPageFinished; creating it here, early in the lifecycle, keeps that order.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		// Both clients are set before any loadUrl below, so the first page start already reaches
		// the progress handling.
		webView.setWebChromeClient(new Html37907ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html37907WebClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package named com.lorvilix.karim.gratuit this is
		// "/data/data/com.lorvilix.karim.gratuit/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is only set above API level 7
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag controls all four settings, so turning zoom off also turns off the wide
		// viewport and overview mode.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new Html37907DownloadListener(this));

		// check to see if we were started with the name of a page to load
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, so navPage may be null despite
			// its "" start value.
			navPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if ((navPage != null) && !navPage.equals("")) {
			String dataLocation = "file:///android_asset/Html37907"
					+ navPage;
			webView.loadUrl(dataLocation);
		} else if (savedInstanceState != null) {
			// Restores the history written into the bundle by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html37907_webview_content));
		}
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			case 0:
				// Only id 0 is built here; any other id goes to the Activity default, which
				// returns null for ids it does not know.
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater,menu);
		// Captured after both inflations so it refers to the item in the live menu.
		refreshItem = menu.findItem(R.id.refresh);
		// Restores the spinner if a page was already loading when the menu got created.
		if (progressVisible) showProgress();
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	 protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	 public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Consuming the back key here walks the page history instead of leaving; only with no
		// history left does the key go on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Refresh is handled here and reports true; other items go first to ActionBarHelper and
		// reach super only if it declines them.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				break;
			default:
				if (!ActionBarHelper.handleMenuItem(this, item)) {
					result = super.onOptionsItemSelected(item);
				}
		}
		return result;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
        // The WebView is paused by name through invokeWebView; stopSync pairs with startSync in
        // onResume.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	 protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause in reverse: super first, then the WebView, cookie sync and the helper.
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	 protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle onCreate later hands to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart () {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) { 
			if (themeIndex>0) {
				 
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}

	/**
	 * Static nested class that keeps the activity only as a Context for startActivity.
	 */
	static class Html37907DownloadListener implements DownloadListener {
		private Context context;

		Html37907DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Every download is handed to whatever app handles ACTION_VIEW for the URL; user
			// agent, disposition, MIME type and length are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37907ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants geolocation to the requesting origin without a prompt; the last argument,
			// false, asks WebView not to keep the grant.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37907WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before showProgress so onCreateOptionsMenu can restore the spinner
			// if the menu does not exist yet.
			progressVisible = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressVisible = false;
			hideProgress();
			// Flushes cookies after each finished page, then shows the page's title as the
			// activity title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
