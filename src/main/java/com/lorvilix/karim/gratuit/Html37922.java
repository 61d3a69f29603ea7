/*
 * Hosts a WebView that shows an asset page named by the NAVIGATION_PAGE intent extra, the restored
 * history, or a default URL from a string resource, with JavaScript, DOM storage, database storage
 * and zoom turned on. ViewClient37922 reports when each page starts and finishes. The shared
 * progressPending flag lets onCreateOptionsMenu put the progress view on the refresh item when a
 * load began before the menu existed. Downloads go to other apps through a view intent. Lifecycle
 * callbacks are forwarded to LifecycleHelper, and cookie syncing starts in onResume and stops in
 * onPause.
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

/**
 * Web view activity using Sherlock action bar.
 * @see SherlockActivity
 */
public class Html37922 extends SherlockActivity {

	private static GalleryHelper galleryHelper = new GalleryHelper();

	/** Menu refresh item. */
	private MenuItem refreshItem;

	/** Web view content widget. */
	WebView webView;

	/** Selected theme index. */
	int themeIndex = -1;

	private int zoomIndex = -1;

	boolean hasCustomTitle = false;

	/** Whether progress should be shown in the action bar. */
	boolean progressPending = false;

	/** Enabling geolocation. */
	boolean enableGeolocation = false;

	/** Enabling zoom. */
	private boolean enableZoom = true;

	/**
	 * Invoke a no-argument web view method by name, if such exists.
	 * @param method method name
	 */
	private void invokeWebViewMethod(final String method) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by reflection. The checked
				// failures, including an exception thrown inside the invoked method, are
				// swallowed, so a method the platform lacks turns the call into a no-op.
				WebView.class.getMethod(method).invoke(webView);
			}
			catch (NoSuchMethodException nsme) { }
			catch (IllegalAccessException iae) { }
			catch (InvocationTargetException ite) { }
		}
	}

	/**
	 * Display progress bar in action bar.
	 */
	protected final void showProgress() {
		// refreshItem stays null until onCreateOptionsMenu runs, and page callbacks can arrive
		// first; the check avoids a NullPointerException while progressPending lets the menu catch
		// up.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Hide progress bar in action bar.
	 */
	protected final void hideProgress() {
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
		setContentView(R.layout.html37922);

		//Load theme index if not set yet.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));
		}

		final WebSettings webSettings;

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which throw IllegalStateException otherwise.
		CookieSyncManager.createInstance(this);
		// onKeyDown and onSaveInstanceState use webView without a null check, so they rely on this
		// assignment.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient37922());

		if (enableGeolocation) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ViewClient37922());

		//Enable Javascript and other settings
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		//implementing offline web storage (database)
		webSettings.setDatabaseEnabled(true);
		// For package "com.lorvilix.karim.gratuit" this gives
		// "/data/data/com.lorvilix.karim.gratuit/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		//enable plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// setPluginState exists from API level 8, the first level above ECLAIR_MR1 (7), so the
			// guard keeps older devices from reaching a missing method.
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		// All four zoom settings follow enableZoom; with true the page gets zoom controls, a wide
		// viewport, and is first shown zoomed out to fit.
		webSettings.setBuiltInZoomControls(enableZoom);
		webSettings.setSupportZoom(enableZoom);
		webSettings.setLoadWithOverviewMode(enableZoom);
		webSettings.setUseWideViewPort(enableZoom);

		//######################### IMPLEMENTING OWN DOWNLOAD #########################
		webView.setDownloadListener(new DownloadListener37922(this));

		// Intent info for first page.
		String page = "";
		Intent intent = getIntent();

		if (intent != null) {
			page = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}

		// A page extra outranks saved state: with one, the saved history is ignored and the asset
		// page loads fresh.
		if ((page == null) || ("".equals(page))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// Load initial page.
				webView.loadUrl(getString(R.string.Html37922_webview_content));
			}
		} else {
			String htmlPage = "file:///android_asset/Html37922" + page;
			webView.loadUrl(htmlPage);
		}
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout, AdPosition.NONE);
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
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(menuInflater, menu);
		// Save refresh menu item for showing/hiding.
		refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed left progressPending true, so the progress
		// view is put on the new item now.
		if (progressPending) {
			showProgress();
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
		boolean result;

		// Back key steps backward last page view.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back walks the WebView history first; only on the first page does the key reach the
			// default handling that leaves the activity.
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true, so refresh and items handled by ActionBarHelper count as consumed; only
		// items neither knows go to super.
		boolean result = true;
		switch(item.getItemId()) {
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

		// Pause the web view.
		invokeWebViewMethod("onPause");
		// Stops the background sync started in onResume; onPageFinished still syncs once after
		// every load.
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
		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history that onCreate restores when no page extra is given.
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
	 * Hands every download URL to whichever app handles a view intent for it; user agent, content
	 * disposition, MIME type and length are ignored.
	 */
	static class DownloadListener37922 implements DownloadListener {
		private Context context;

		DownloadListener37922(Activity a) {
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

	/**
	 * Answers every geolocation prompt by allowing the origin; retain is false, so the grant is
	 * not remembered and the next request comes back here.
	 */
	private class ChromeClient37922 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			callback.invoke(origin, true, false);
		}
	}

	private class ViewClient37922 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressPending = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressPending = false;
			hideProgress();
			// Writes cookies set during this load to storage without waiting for the background
			// sync.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
