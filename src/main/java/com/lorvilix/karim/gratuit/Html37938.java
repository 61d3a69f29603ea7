/*
 * Shows bundled HTML pages, or a start URL taken from a string resource, in one WebView inside an
 * action-bar activity. onCreate configures the view and picks what to load from the launching
 * intent, the saved state or that resource. The lifecycle methods then pause and resume the
 * WebView and cookie syncing along with the activity. The inner page client and
 * onCreateOptionsMenu share showProgressOnMenu and refreshItem, so the refresh item shows a
 * spinner during a load whichever of the two runs first. Downloads are handed to another app
 * through a view intent.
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

public class Html37938 extends SherlockActivity {

	private static GalleryHelper iconLoader = new GalleryHelper();

	WebView  webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why showProgress and
	 * hideProgress check it before use.
	 */
	private MenuItem refreshItem;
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
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
	private int pendingMode = -1;
	private boolean zoomEnabled = true;
	
	

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String name) {
	    if (webView != null) {
	        try {
	            // getMethod finds only public methods, so where WebView has no public method of
	            // that name the lookup throws and the call is silently skipped.
	            java.lang.reflect.Method method = WebView.class.getMethod(name);
	            method.invoke(webView);
	        } catch (NoSuchMethodException e) {
	        } catch (IllegalAccessException e) {
	        } catch (InvocationTargetException e) {
	        }

	    }
	}



    boolean unusedFlag = false;

    /**
     * True while a page is loading, so a menu built mid-load can still show the spinner.
     */
    boolean showProgressOnMenu = false;

    boolean geolocationEnabled = false;

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Back first walks the WebView history; only when there is no earlier page does the
		    // key reach the activity and close it.
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		        webView.goBack();
		        return true;
		    }
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37938);
		

		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setIcon(ab, iconLoader.getIcon(this, "gallery"));
		}


		// Must run before any CookieSyncManager.getInstance call, as in onPause, onResume and
		// onPageFinished, which need the instance to exist.
		CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);

        webView.setWebChromeClient(new Html37938ChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Html37938WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases in the app's own data folder, e.g.
        // /data/data/com.lorvilix.karim.gratuit/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // ECLAIR_MR1 is API level 7, so plugins are switched on from API level 8 upwards.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new Html37938DownloadListener(this));

        String url = "";
        Intent intent = getIntent();
        if (intent != null)
            url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
        // The page extra wins over saved state; a null or empty extra falls through to restoring
        // history, then to the default URL.
        if (url != null && !url.equals("")) {
        	String fullUrl = "file:///android_asset/Html37938" + url;
            webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
        } else {
        	// The resource string is loaded as a whole URL, not as a path under the asset folder.
        	url = getString(R.string.Html37938_webview_content);
            webView.loadUrl(url);
        }

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		AnalyticsTracker.track(this);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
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
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnMenu) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				result = true;
				break;
			default:
				result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The WebView is paused after the activity and cookie sync stops last; onResume does these
		// steps in reverse order.
		invokeWebViewMethod("onPause");
        CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
		cookieSyncMngr.stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	    invokeWebViewMethod("onResume");
        CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
		cookieSyncMngr.startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back history that onCreate restores, but only when the recreating intent
		// carries no page extra.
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

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	static class Html37938DownloadListener implements DownloadListener {
		private Context context;

		Html37938DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The WebView saves nothing itself; the URL goes to whatever app views it, and the
			// catch below covers having none.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37938ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants the request without retaining it, so a later request from the same origin
			// calls this method again.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37938WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before showProgress so that, if the menu is not built yet,
			// onCreateOptionsMenu shows the spinner itself.
			showProgressOnMenu = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgressOnMenu = false;
			hideProgress();
			// Flushes cookies the page set to storage; the activity title then follows the loaded
			// page.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
