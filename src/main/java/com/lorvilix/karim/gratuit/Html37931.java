/*
 * Shows a single web page inside an activity with an action bar. onCreate configures the WebView
 * and then chooses a source: the NAVIGATION_PAGE extra, saved history, or a URL from a string
 * resource. The nested WebViewClient sets showRefreshing and shows a spinner on the refresh menu
 * item while a page loads. onCreateOptionsMenu reads that flag again, since the menu can appear
 * after loading has started. Lifecycle callbacks pause and resume the WebView and cookie syncing
 * and pass each stage to LifecycleHelper. Downloads are opened in an app that views the URL, and
 * the back key walks page history before it leaves the activity.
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

public class Html37931 extends SherlockActivity {
private static GalleryHelper resourceHelper = new GalleryHelper();
int themeId = -1;
WebView webView;
private int pendingId = -1;
boolean cacheEnabled = false;
/**
 * True from page start to page finish, so onCreateOptionsMenu can restore the spinner if the menu
 * is built mid-load.
 */
boolean showRefreshing = false;
boolean geolocationEnabled = false;
/**
 * This one flag controls four settings in onCreate: built-in zoom, zoom support, overview mode and
 * wide viewport.
 */
private boolean zoomControlsEnabled = true;
/**
 * Remains null until onCreateOptionsMenu runs, so the progress helpers skip any work before the
 * menu exists.
 */
private MenuItem refreshItem;
	// Invokes a no-argument WebView method by name, ignoring it if unavailable.
	private void callWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// An exception from the called method arrives as InvocationTargetException and is
				// dropped like the other two failures.
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	protected final void showProgress() {
		if (this.refreshItem != null) {
			// Replaces the refresh button with the indeterminate progress layout; hideProgress
			// clears the action view with null.
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
	}

public void onBackPressed() {
	LifecycleHelper.onBackPressed(this);
	super.onBackPressed();
}

public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.html37931);
	// -1 means the theme id has not been read yet, so ActionBarHelper is asked only once per
	// instance.
	if (themeId == -1) {
		themeId = ActionBarHelper.getThemeId(this);
	}
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null) {		
		ActionBarHelper.setIcon(actionBar, resourceHelper.getIcon(this, "gallery"));	
		switch (themeId) {
			case 2:
			case 5:
			case 6:
				break;

			case 3:
			case 4:
			default:
				break;
		}
	}
	// This has to come before onResume, onPause and onPageFinished call
	// CookieSyncManager.getInstance().
	CookieSyncManager.createInstance(this);
	this.webView = (WebView) findViewById(R.id.webView1);
	this.webView.setWebChromeClient(new Html37931ChromeClient());
	if (geolocationEnabled) {
		this.webView.getSettings().setGeolocationEnabled(true);
	}
	this.webView.setWebViewClient(new Html37931WebViewClient());
	this.webView.getSettings().setJavaScriptEnabled(true);
	this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	this.webView.getSettings().setLightTouchEnabled(true);
	this.webView.getSettings().setDatabaseEnabled(true);
	// Web databases are placed in the app's own databases folder, whose path is built from the
	// package name.
	this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	this.webView.getSettings().setDomStorageEnabled(true);
	// setPluginState is called only on platform versions later than ECLAIR_MR1.
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
	this.webView.getSettings().setBuiltInZoomControls(this.zoomControlsEnabled);
	this.webView.getSettings().setSupportZoom(this.zoomControlsEnabled);
	this.webView.getSettings().setLoadWithOverviewMode(this.zoomControlsEnabled);
	this.webView.getSettings().setUseWideViewPort(this.zoomControlsEnabled);
	this.webView.setDownloadListener(new Html37931DownloadListener(this));
	String url = "";
	Intent intent = getIntent();
	if (intent != null) {
		// A missing extra gives null here, which is why the check below tests both null and empty.
		url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
	}
	// With no page requested, a recreated activity restores its saved history; a first launch
	// loads the URL from the string resource.
	if ((url == null) || url.equals("")) {
		if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		}
		else {
			this.webView.loadUrl(getString(R.string.Html37931_webview_content));
		}
	}
	else {
		url = "file:///android_asset/Html37931" + url;
		this.webView.loadUrl(url);
	}
	
	LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout), AdPosition.NONE);
	AnalyticsTracker.track(this);
	}
	
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
		case 0:
			// DialogFactory creates dialog id 0; every other id is left to the framework.
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
	}
	return dialog;
}
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getSupportMenuInflater();
	inflater.inflate(R.menu.webview_options_menu, menu);
	ActionBarHelper.addMenuItems(inflater, menu);
	// findItem returns null when the menu has no refresh item, and showProgress and hideProgress
	// then do nothing.
	this.refreshItem = menu.findItem(R.id.refresh);  
	if (this.showRefreshing) {
		showProgress();
	}
	return super.onCreateOptionsMenu(menu);
}
protected void onDestroy() {
	LifecycleHelper.onDestroy(this);
	super.onDestroy();
}
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean handled = false;
	// Back goes through page history first; the activity gets the key only when there is no page
	// to go back to.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
		this.webView.goBack();
		handled = true;
	} else {
		handled = super.onKeyDown(keyCode, event);
	}
	return handled;
}
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case R.id.refresh: {
			if (this.webView != null) {
				// A reload fires the page start and finish callbacks again, which shows and then
				// clears the spinner.
				this.webView.reload();
			}
			return true;
		}

		default: {
			// Items other than refresh go to ActionBarHelper first, and the framework handles
			// whatever it declines.
			if (ActionBarHelper.handleMenuItem(this, item)) {
				return true;
			}
		}
	}

	return super.onOptionsItemSelected(item);
}
protected void onPause() {
	LifecycleHelper.onPause(this);
	super.onPause();
	// The WebView and cookie sync are paused after super.onPause; onResume starts both again in
	// the same order.
	callWebViewMethod("onPause");
	CookieSyncManager.getInstance().stopSync();
}
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
}
protected void onResume() {
	super.onResume();
	callWebViewMethod("onResume");
	CookieSyncManager.getInstance().startSync();
	LifecycleHelper.onResume(this);
}
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saves the WebView history into the bundle that onCreate passes to restoreState when no page
	// extra arrives.
	this.webView.saveState(outState);
}
protected void onStart() {
	super.onStart();
	LifecycleHelper.onStart(this);
	
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null) {
		switch (themeId) {
			case 2:
			case 5:
			case 6:
			break;
			case 3:
			case 4:
			default:
				break;
		}
	}	
}
protected void onStop() {
	super.onStop();
	LifecycleHelper.onStop(this);
}

	static class Html37931DownloadListener implements DownloadListener {
		private Context context;

		Html37931DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL is opened by another app through ACTION_VIEW, and the WebView
			// writes no file itself.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37931ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants geolocation to the asking origin, and false means the grant is not retained
			// for later requests.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37931WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before showProgress so that a menu built during the load still shows
			// the spinner.
			showRefreshing = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showRefreshing = false;
			hideProgress();
			// Flushes the cookies set by the page to storage once loading ends.
			CookieSyncManager.getInstance().sync();
			// The activity title takes the title of the page that just finished loading.
			setTitle(view.getTitle());
		}
	}
}
