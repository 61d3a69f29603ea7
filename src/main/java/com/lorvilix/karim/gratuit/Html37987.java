/*
 * Shows one web page inside a WebView, in an activity with an action bar, a refresh menu and
 * shared lifecycle hooks. onCreate configures the WebView and picks what to load: an asset path
 * from the starting intent, else the saved history, else a URL from a string resource. The page
 * client's start and finish events set showProgress and swap the refresh item's action view.
 * onCreateOptionsMenu reapplies that flag, because the menu can be built after loading has begun.
 * Lifecycle callbacks forward to LifecycleHelper, pause and resume the WebView through reflection,
 * and start or stop cookie syncing.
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

public class Html37987 extends SherlockActivity {

	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;

	// gallery

	private static GalleryHelper imageLoader = new GalleryHelper();

	// theme

	int themeId = -1;

	// debug

	boolean debugMode = false;

	// geolocation

	boolean geolocationEnabled = false;

	// zoom

	private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// custom content
		setContentView(R.layout.html37987);

		// theme
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		// background
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Skipped when the activity has no action bar; the icon comes from the shared static
			// loader under the key gallery.
			ActionBarHelper.setIcon(actionBar, imageLoader
					.getIcon(this, "gallery"));
		}

		// setup webview
		CookieSyncManager.createInstance(Html37987.this);
		// CookieSyncManager.createInstance above has to run before the getInstance() calls in
		// onResume, onPause and onPageFinished, which all come after onCreate.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient37987());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient37987());

		// other
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Android 2.2 calls (8)
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// All four zoom and viewport settings follow the single zoomEnabled flag, so turning it
		// off also drops overview loading and the wide viewport.
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// download listener
		webView.setDownloadListener(new DownloadListener37987(this));

        // url
        String url = "";
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
           url = startingIntent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		// A non-empty extra wins over any saved state, so a recreated activity started by the same
		// intent reloads the page instead of restoring its history.
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/" + "Html37987" + url;
			webView.loadUrl(url);
        } else {
            // state
            if (savedInstanceState != null) {
                // Restores the back/forward list that onSaveInstanceState wrote into the same
                // bundle.
                webView.restoreState(savedInstanceState);
            } else {
                // url
           		url = getString(R.string.Html37987_webview_content);
		        webView.loadUrl(url);
            }
        }

		// footer

		LifecycleHelper.onCreate(
				this,
				(LinearLayout) findViewById(R.id.contentLayout),
				AdPosition.NONE);
		
		// analytics
		AnalyticsTracker.track(this);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; showProgress keeps the state so
	 * it can be applied once the menu exists.
	 */
	protected final void showActionProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideActionProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	private MenuItem refreshItem;
	boolean showProgress = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
        case 0:
	          // Dialog id 0 comes from DialogFactory; every other id goes to the platform default.
	          dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null)
				webView.reload();
			handled = true;
			break;
		}
       default:
           // Items other than refresh go to the shared helper first, and reach the superclass only
           // when the helper declines them.
           handled = ActionBarHelper.handleMenuItem(this, item);
           if (!handled) {
               handled = super.onOptionsItemSelected(item);
           }
           break;
		 }
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
     inflater.inflate(R.menu.webview_options_menu, menu);
     ActionBarHelper.addMenuItems(inflater, menu);
     
     // progress button
		refreshItem = menu.findItem(R.id.refresh);
      // Covers a page load that began before the menu was created, when showActionProgress could
      // not yet find the item.
      if (showProgress) {
          showActionProgress();
      }

		return super.onCreateOptionsMenu(menu);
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

	// state

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Called after super so the WebView history shares the bundle that onCreate later passes
		// to restoreState.
		webView.saveState(outState);
	}

	// calls a WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			// getMethod finds only a public method with no parameters; where WebView lacks it, the
			// exception is swallowed and the call does nothing.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Do nothing
		} catch (IllegalAccessException e) {
			// Do nothing
		} catch (InvocationTargetException e) {
			// Do nothing
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume order is activity, then WebView, then cookie syncing, then the shared helper;
		// onPause instead calls the helper first and stops cookie syncing last.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	private int defaultState = -1;

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back walks the WebView history while there is any; only once it is empty does the key go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	static class DownloadListener37987 implements DownloadListener {
		private Context context;

		DownloadListener37987(Activity a) {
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

	private class ChromeClient37987 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants location to every origin that asks, with retain false so the grant is not
			// kept and the callback runs again on the next request.
			callback.invoke(origin, true, false);
		}
	}

	private class WebClient37987 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the view swap, so a menu created during loading still shows
			// the spinner.
			showProgress = true;
			showActionProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress = false;
			hideActionProgress();
			// Cookies are flushed after each finished page, and the activity title follows the
			// page's own title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
