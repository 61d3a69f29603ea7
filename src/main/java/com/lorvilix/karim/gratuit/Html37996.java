/*
 * Presents one page in a WebView hosted by an ActionBarSherlock activity. It chooses the page from
 * an intent extra naming an asset path, or else from saved state, or else from a string resource.
 * onCreate configures the view and attaches a WebViewClient for the spinner and title, a
 * WebChromeClient for location prompts, and a DownloadListener that sends download URLs to another
 * app. The spinner is coordinated between page callbacks and menu creation through
 * showProgressOnCreate and refreshItem. Lifecycle events are relayed to LifecycleHelper, and
 * cookie syncing is tied to resume and pause.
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

public class Html37996 extends SherlockActivity {
	private static GalleryHelper iconHelper = new GalleryHelper();
	int themeId = -1;
	private MenuItem refreshItem;
	private int selectedIndex = -1;
	WebView webView;
	boolean cacheEnabled = false;
	boolean showProgressOnCreate = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Finds a public WebView method with no parameters by its name and invokes it on webView.
	 * Lookup, access and invocation errors are all swallowed, and a null webView means nothing is
	 * called.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Does nothing while refreshItem is unset, which is why the page callbacks also keep
	 * showProgressOnCreate for the menu to read.
	 */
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37996);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		// Prepare the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, iconHelper.getIcon(this, "gallery"));
		}
    // Setup webview
		CookieSyncManager.createInstance(this);
		// The CookieSyncManager instance made just before this line is needed by every later
		// getInstance call in the pause, resume and page-finished paths.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler37996());
		final WebSettings settings = webView.getSettings();
		if (geolocationEnabled) {
			settings.setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewHandler37996());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setPluginState appears at API level 8, so it is called only when SDK_INT exceeds
		// ECLAIR_MR1, level 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom controls, zoom support, overview mode and wide viewport are all set from
		// zoomEnabled and so change together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadHandler37996(this));
    // Load the web page
		String navigationPage = ""; // Capture the intent and get the value of
									// NAVIGATION_PAGE (if any)
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if ((navigationPage != null) && !navigationPage.equals("")) {
			// An intent was used, so the page is loaded from the assets.
      webView.loadUrl("file:///android_asset/Html37996" + navigationPage);
		} else if (savedInstanceState != null) {
			// Restore the state
			webView.restoreState(savedInstanceState);
		} else {
			// If no intent and no saved state, load the initial url defined in
			// the string resources
      webView.loadUrl(getString(R.string.Html37996_webview_content));
    }
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout), AdPosition.NONE);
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
		// Add additional items
		ActionBarHelper.addMenuItems(inflater, menu);
		// Once refreshItem is known, the flag set by an earlier onPageStarted turns the spinner
		// on.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnCreate) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	// Use the "Back" button to navigate the web browser
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView history and consumes the key. Only an empty history lets
		// the default handling run.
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
			// Items other than refresh go to ActionBarHelper. When it returns false the superclass
			// answers; otherwise true is returned.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		callWebViewMethod("onPause");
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
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Puts the WebView history into the bundle, which onCreate gives to restoreState when no
		// intent page applies.
		webView.saveState(savedInstanceState);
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

	static class DownloadHandler37996 implements DownloadListener {
		private Context context;

		DownloadHandler37996(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The URL is not downloaded here; it is opened through ACTION_VIEW in whatever app
			// accepts it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class WebChromeHandler37996 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants location to each origin that asks. With retain set to false, the grant does
			// not outlive the current page.
			callback.invoke(origin, true, false);
		}
	}

	private class WebViewHandler37996 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag lets a menu created after this point still show the spinner.
			showProgressOnCreate = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Resets the flag, writes cookies out and titles the action bar with the page's title.
			showProgressOnCreate = false;
			hideProgress();
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
