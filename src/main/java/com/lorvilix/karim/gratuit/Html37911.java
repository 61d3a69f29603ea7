/*
 * Shows web content in a WebView inside an action-bar activity. onCreate configures the view and
 * loads one of three sources: an asset page named by an intent extra, the saved WebView state, or
 * a URL from a string resource. The inner WebViewClient sets progressVisible and swaps a spinner
 * into the refresh menu item, and onCreateOptionsMenu re-applies that spinner if the menu is built
 * while a page is loading. Pause and resume are passed on to the WebView and to CookieSyncManager,
 * which onCreate must create first.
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

public class Html37911 extends SherlockActivity {

	/**
	 * Intent extra key for a page path that onCreate appends to this activity's asset folder URL.
	 */
	private static final String NAVIGATION_PAGE = "com.lorvilix.karim.gratuit.NAVIGATION_PAGE";
	
	int themeStyle = -1;
	
	private MenuItem refreshItem;
	
	private int pendingIndex = -1;
	
	boolean loading = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can restore the
	 * spinner when the menu is built after a load began.
	 */
	boolean progressVisible = false;
	boolean geolocationEnabled = false;
	/**
	 * This one flag sets four WebView options in onCreate: built-in zoom, zoom support, overview
	 * mode and wide viewport.
	 */
	private boolean zoomControls = true;
	
	private static GalleryHelper iconProvider = new GalleryHelper();
	
    WebView webView;
	
	// Invokes a no-argument WebView method by name via reflection, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		// Until onCreate assigns webView, a call here does nothing.
		if(webView != null){
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {	
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.html37911);
		
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, iconProvider.getIcon(this,"gallery"));
		}

		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
		// run, so this call must come before onPause, onResume and onPageFinished, which all use
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html37911ChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		// This is set before any loadUrl below, so the first load already reports onPageStarted
		// and onPageFinished.
		webView.setWebViewClient(new Html37911WebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// setPluginState exists from API level 8, the first level above ECLAIR_MR1, so older
		// devices skip it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomControls);
		webView.getSettings().setSupportZoom(zoomControls);
		webView.getSettings().setLoadWithOverviewMode(zoomControls);
		webView.getSettings().setUseWideViewPort(zoomControls);
        webView.setDownloadListener(new Html37911DownloadListener(this));

		// Starts empty so that a null intent falls through to the later branches. getStringExtra
		// returns null when the extra is missing.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra(NAVIGATION_PAGE);
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String navigationUrl = "file:///android_asset/Html37911" + navigationPage;
			webView.loadUrl(navigationUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html37911_webview_content));
		}

		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this,contentView,AdPosition.NONE);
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
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.addMenuItems(inflater, menu);

		// The item is kept so page callbacks can swap the spinner in later. If progressVisible is
		// already true, a load began before the menu existed, so the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (this.progressVisible) {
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
    	// Back first steps through WebView history and consumes the key. Only when there is no
    	// history left does the default key handling run.
    	if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
		
    	return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// Other items go to ActionBarHelper first, and the superclass decides the return value
			// only if the helper declines.
			if (ActionBarHelper.handleMenuItem(this, item)) {
	    		return true;
	    	}
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Reflection keeps this working on platforms where WebView has no public onPause: the
		// lookup fails and nothing happens. onResume mirrors this.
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
		// Stores the WebView history so onCreate can restore it after recreation, but only when no
		// navigation extra is present.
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

	static class Html37911DownloadListener implements DownloadListener {
		private Context context;

		Html37911DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is used. User agent, content disposition, MIME type and length are
			// ignored, and the system picks an app for the ACTION_VIEW intent.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37911ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants the origin's request without prompting. Retain is false, so the grant is not
			// remembered and this callback runs again on the next request.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37911WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressVisible = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressVisible = false;
			hideProgress();
			// Writes cookies set by the page to storage, then puts the page's title in the action
			// bar.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
