/*
 * Shows HTML pages in a WebView, loading either a page in the Html37953 asset folder named by the
 * NAVIGATION_PAGE intent extra, the saved back/forward history, or a default URL from resources,
 * in that order of preference. onCreate creates the CookieSyncManager and wires the WebView to a
 * view client, a chrome client and a download listener. The view client runs the action-bar
 * refresh spinner and a cookie sync around each page load. Pause and resume pass through
 * LifecycleHelper and pause or resume the WebView and cookie syncing, using the CookieSyncManager
 * made in onCreate.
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

public class Html37953 extends SherlockActivity {
	
	private static GalleryHelper galleryHelper = new GalleryHelper();
	/**
	 * Given its value in onCreate; onKeyDown and onSaveInstanceState read it without a null check,
	 * so they expect onCreate to have run.
	 */
	WebView webView;
	int themeIndex = -1;
	private int savedIndex = -1;
	private MenuItem refreshItem;
	boolean unusedFlag = false;
	/**
	 * On between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the spinner for
	 * a load that began before the refresh item was available.
	 */
	boolean progressPending = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name, if this platform has it
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Fetches the method from the WebView class by reflection and calls it; if the
				// method is absent or throws, the exception is swallowed and nothing else happens.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	// Whether the given asset URL has no ".." step leading out of its folder
	private static boolean staysInAssetFolder(String url) {
		// Uri decodes each segment, so an encoded slash can conceal a step: a target of
		// "/%2F..%2Fx" produces the segment "/../x", split below into "", "..", "x" and rejected,
		// while "/sub/page.html" contains no ".." and passes.
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("[\\\\/]")) {
				if (part.equals("..")) {
					return false;
				}
			}
		}
		return true;
	}

	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideRefreshProgress() {
		if (refreshItem != null) {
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
		setContentView(R.layout.html37953);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));
		}

		// Handle cookies
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Set WebChromeClient
		webView.setWebChromeClient(new Html37953ChromeClient());
		// Enable/disable Geolocation
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		// Set WebViewClient
		webView.setWebViewClient(new Html37953ViewClient());
		// Basic Webview settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// enable HTML5 features
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// enable plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// enable zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// listen for downloads
		webView.setDownloadListener(new Html37953DownloadListener(this));

		String targetURL = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			targetURL = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if (targetURL != null && !targetURL.equals("")
				&& staysInAssetFolder("file:///android_asset/Html37953" + targetURL)) {
			String local_url = "file:///android_asset/Html37953" + targetURL;
			webView.loadUrl(local_url);
		} else {
			// With no usable extra, recreation restores the history kept by onSaveInstanceState,
			// and a first launch loads the URL stored in the string resource.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html37953_webview_content));
			}
		}
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (progressPending) {
			showRefreshProgress();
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
		// Back first moves through the WebView's history; only when none remains does the key go
		// to the default handling, which ends in onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Refresh reloads the current page; other items are offered to ActionBarHelper and, if it
		// declines, to the superclass, whose result is returned.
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
				break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// LifecycleHelper is notified before the superclass; the WebView and cookie syncing pause
		// after it, and onResume brings them back in reverse order.
		LifecycleHelper.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");
		// Stop the cookie sync manager
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Start the cookie sync manager again
		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records the WebView's back/forward list in the bundle that onCreate passes to
		// restoreState when no page extra arrives.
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
	 * Gives each download URL to whichever app handles ACTION_VIEW for it; user agent, content
	 * disposition, MIME type and length are left unused.
	 */
	static class Html37953DownloadListener implements DownloadListener {
		private Context context;

		Html37953DownloadListener(Activity a) {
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

	private class Html37953ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			callback.invoke(origin, true, false);
		}
	}

	private class Html37953ViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressPending = true;
			showRefreshProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressPending = false;
			hideRefreshProgress();
			// Pushes cookies to storage after each finished page rather than waiting for the
			// periodic sync, then takes the page's title as the activity title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
