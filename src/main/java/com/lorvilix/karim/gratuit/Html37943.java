/*
 * Shows one HTML page in a WebView inside an action-bar activity. It loads an asset page named by
 * the launch intent, or else restored history, or else a default URL from resources. onCreate
 * configures the WebView and attaches three helpers: a page client that toggles the refresh item's
 * spinner and titles the activity when a page ends, a chrome client that answers geolocation
 * prompts, and a download listener that hands files to another app. The page callbacks and the
 * menu share showProgress and refreshItem, so the spinner is right whichever of them comes first.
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

public class Html37943 extends SherlockActivity {

	private static GalleryHelper iconProvider = new GalleryHelper();

	int actionBarStyle = -1;
	/**
	 * Null until onCreateOptionsMenu runs; the show and hide methods check for null, so page
	 * callbacks that fire earlier only change showProgress.
	 */
	private MenuItem refreshItem;
	private int pendingStyle = -1;
	WebView webView;

	boolean reserved = false;
	boolean showProgress = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Calls a no-argument method on the webview by reflection, ignoring any
	 * failure.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// If the running WebView has no public no-argument method of this name, the
				// NoSuchMethodException is caught and the call does nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
				// No such method, ignore
			} catch (IllegalAccessException iae) {
				// Illegal access, ignore
			} catch (InvocationTargetException ite) {
				// Invocation target exception, ignore
			}
		}
	}

	/**
	 * Setup the progress indicator in the action bar
	 */
	protected final void showProgressIndicator() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	protected final void hideProgressIndicator() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}

	@Override
	public void onBackPressed() {
		// The helper is told before super, because the default back handling finishes the
		// activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37943);

		if (actionBarStyle == -1)
			actionBarStyle = ActionBarHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setIcon(bar,
					iconProvider.getIcon(this, "gallery"));
		}

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which otherwise throw IllegalStateException.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient37943());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient37943());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For example, package com.lorvilix.karim.gratuit gives
		// /data/data/com.lorvilix.karim.gratuit/databases/.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener37943(this));

		String url = "";

		Intent passedIntent = getIntent();
		if (passedIntent != null)
		{
			url = passedIntent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals(""))
		{			
			url = "file:///android_asset/Html37943" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html37943_webview_content));

		LifecycleHelper
				.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 comes from DialogFactory; any other id goes to the platform default, which returns
		// null for ids it does not know.
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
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
		// If a page load began before the menu existed, showProgress is still true here, so the
		// spinner is put on now.
		refreshItem = menu.findItem(R.id.refresh);

		if (showProgress)
			showProgressIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is none does the key reach super
		// and so onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// Other items go to ActionBarHelper, then to super; false is returned only when
			// neither handles the item.
			if (!ActionBarHelper.handleMenuItem(this, item))
				if (!super.onOptionsItemSelected(item))
					return false;
		}

		return true;
	}

	/* Lifecycle */

	@Override
	protected void onPause() {
		// Pausing tells the helper, then the activity, then the WebView, and stops cookie syncing;
		// onResume starts them again with super first and the helper last.
		LifecycleHelper.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");

		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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

	static class DownloadListener37943 implements DownloadListener {
		private Context context;

		DownloadListener37943(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is used. A view intent lets another app fetch it, and if no app can,
			// the exception is caught and nothing happens.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class ChromeClient37943 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants every origin's request without asking the user; the false retain argument
			// means the grant is not remembered, so the prompt recurs.
			callback.invoke(origin, true, false);
		}
	}

	private class WebClient37943 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before the indicator call so that a menu created mid-load still shows the
			// spinner.
			showProgress = true;
			showProgressIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress = false;
			hideProgressIndicator();
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
