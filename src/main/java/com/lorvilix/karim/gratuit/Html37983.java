/*
 * Shows HTML content in a WebView inside an ActionBarSherlock activity, and turns the action bar's
 * refresh item into a spinner while a page loads. onCreate configures the WebView and picks the
 * first page from an intent extra, from saved state or from a string resource. The nested
 * WebViewClient sets progressOnMenu and calls showProgress or hideProgress. Those two act on
 * refreshItem only after onCreateOptionsMenu has stored it. Pause and resume notify
 * LifecycleHelper and pause or resume the WebView and cookie syncing in step.
 */
package com.lorvilix.karim.gratuit;

import android.annotation.SuppressLint;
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

public class Html37983 extends SherlockActivity {
	private int reservedId = -1;
	boolean reservedFlag = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu built during a load can show the
	 * spinner at once.
	 */
	boolean progressOnMenu = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	int themeId = -1;
	WebView webView;
	/**
	 * Static, so one GalleryHelper serves every instance of this activity; onCreate asks it for
	 * the action bar icon.
	 */
	private static GalleryHelper helper = new GalleryHelper();
	/**
	 * Null until onCreateOptionsMenu runs, so progress calls made before then change nothing.
	 */
	private MenuItem refreshItem;

	// Calls a no-argument WebView method by name, ignoring platforms that lack it.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods. If the invoked method itself throws, the
				// exception arrives wrapped in InvocationTargetException and is dropped as well.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignore) {
			} catch (IllegalAccessException ignore) {
			} catch (InvocationTargetException ignore) {
			}
		}
	}

	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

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

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37983);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar,
					helper.getIcon(this, "gallery"));
			if (themeId != -1) {
			}
		}
		// createInstance must run before the getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html37983ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html37983WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name: com.lorvilix.karim.gratuit gives
		// /data/data/com.lorvilix.karim.gratuit/databases/.
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new Html37983DownloadListener(this));
		String targetUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			targetUrl = intent
					.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if (targetUrl != null && !targetUrl.equals("")) {
			String url = "file:///android_asset/Html37983"
					+ targetUrl;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html37983_webview_content));
		}
		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout),
				AdPosition.NONE);
		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 is built here, by DialogFactory; other ids go to the platform default.
		switch (id) {
		case 0:
			return DialogFactory.createDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);
		// Looked up after both inflations; progressOnMenu replays the spinner for a load that
		// began before the menu existed.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (progressOnMenu) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history and consumes the key. Only when no history is left does
		// the key reach super, which leads on to onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// Shared items go to ActionBarHelper first, and super sees only those it declines.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				rv = super.onOptionsItemSelected(item);
			}
		}
		return rv;
	}

	@Override
	protected void onPause() {
		// LifecycleHelper is told before super, then the WebView pause and the cookie stopSync
		// follow; onResume runs these steps in reverse order.
		LifecycleHelper.onPause(this);
		super.onPause();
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
		// Stores the WebView's history in the bundle that onCreate hands to restoreState when no
		// navigation extra is set.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		getSupportActionBar();
		if (themeId != -1) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}

	static class Html37983DownloadListener implements DownloadListener {
		private Context context;

		Html37983DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Each download is handed to an app that can view the URL instead of being fetched by
			// the WebView. The user agent, disposition, type and length arguments are unused.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37983ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants each origin's geolocation request without a prompt; the false argument means
			// the grant is not retained for later requests.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37983WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressOnMenu = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressOnMenu = false;
			hideProgress();
			// Cookies are flushed after each page, then the activity title takes the page's title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
