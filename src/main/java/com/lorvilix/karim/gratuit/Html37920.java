/*
 * Shows one HTML page in a WebView inside an action-bar activity, and keeps the action bar,
 * cookies and a shared lifecycle helper in step with it. onCreate sets up the WebView and picks
 * what to load: a page named by an intent extra under the Html37920 asset folder, the state saved
 * in the bundle, or a default URL from a string resource. The page client sets
 * showProgressOnCreate and swaps the refresh item's action view as each load starts and finishes.
 * onCreateOptionsMenu reads the same flag, so the progress still shows when the menu is built
 * after a load has begun. onPause and onResume pause and resume the WebView by reflection and stop
 * or start cookie syncing.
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

public class Html37920 extends SherlockActivity {
	private static GalleryHelper iconResolver = new GalleryHelper();
	/**
	 * Null until onCreateOptionsMenu runs; while it is null, showProgress and hideProgress do
	 * nothing.
	 */
	private MenuItem refreshItem;
	int themeId = -1;
	private int savedIndex = -1;
	boolean cacheEnabled = false;
	/**
	 * True while a page is loading. The page client writes it and onCreateOptionsMenu reads it.
	 */
	boolean showProgressOnCreate = false;
	boolean geolocationEnabled = false;

	private boolean zoomSupported = true;
	WebView webView;

	// Calls a no-argument WebView method by name; missing or failing methods are ignored
	private void invokeWebViewMethod(String methodName) {
			if (webView != null) {
		try {
				// getMethod finds only public methods of WebView or its superclasses that take no
				// parameters, so "onPause" here means the WebView's own method, not the
				// activity's.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
				// Do nothing
			} catch (IllegalAccessException iae) {
				// Do nothing
			} catch (InvocationTargetException ite) {
				// Do nothing
			}
		}
	}

	// Reports whether the decoded path of the given URL has no parent-directory segment
	private static boolean hasNoParentSegment(String url) {
		// getPath returns the decoded path, so percent-encoded dots are decoded before the
		// comparison. A URL with no path gives null and is rejected.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	protected final void showProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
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
		setContentView(R.layout.html37920);

		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, iconResolver.getIcon(this, "gallery"));
		}

		// Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html37920ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html37920WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(this.zoomSupported);
		webView.getSettings().setSupportZoom(this.zoomSupported);
		webView.getSettings().setLoadWithOverviewMode(this.zoomSupported);
		webView.getSettings().setUseWideViewPort(this.zoomSupported);

		webView.setDownloadListener(new Html37920DownloadListener(this));

		// getStringExtra gives null when the extra is absent, so null and empty both count as no
		// requested page.
		String webToLoad = "";
		Intent intent = getIntent();
		if (intent != null) {
			webToLoad = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if (webToLoad == null || webToLoad.equals("")) {
			// With no requested page, a recreated activity restores the WebView state written by
			// onSaveInstanceState instead of loading the default.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html37920_webview_content));
			}
		} else {
			String basePath = "file:///android_asset/";
			String webViewResourceName = "Html37920";
			String baseContent = basePath + webViewResourceName + webToLoad;
			if (hasNoParentSegment(baseContent)) {
				webView.loadUrl(baseContent);
			} else {
				webView.loadUrl(getString(R.string.Html37920_webview_content));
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
			break;
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);
		// Stored so the page client can swap its action view; if a load began earlier, the flag
		// shows progress at once.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.showProgressOnCreate) {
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
		boolean retVal = true;
		// Back first steps through the WebView history. Only when there is no history does the key
		// reach the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			retVal = true;
			break;
		default:
			if (ActionBarHelper.handleMenuItem(this, item)) {
				retVal = true;
			} else {
				retVal = super.onOptionsItemSelected(item);
			}
			break;
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The WebView is paused after the activity's own onPause, and cookie syncing stops with
		// it; onResume restarts both.
		invokeWebViewMethod("onPause");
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
		// This bundle is the one onCreate hands to restoreState when no page is requested.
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

	static class Html37920DownloadListener implements DownloadListener {
		private Context context;

		Html37920DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Every download goes to whatever app handles ACTION_VIEW for the URL; user agent,
			// disposition, MIME type and length are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37920ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Allows location for any origin that asks; retain is false, so the choice is not
			// remembered.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37920WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before showProgress so that a menu built later still shows the progress.
			showProgressOnCreate = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgressOnCreate = false;
			hideProgress();
			// Flushes cookies after each finished page, then uses the page's title as the activity
			// title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
