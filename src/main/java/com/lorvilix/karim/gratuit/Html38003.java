/*
 * Presents web content in an action-bar activity and picks its first page in a fixed order: a path
 * under the Html38003 asset folder taken from the NAVIGATION_PAGE intent extra, then the WebView
 * state saved in the bundle, then a URL from a string resource. The inner view client sets
 * loadingFlag and shows progress on the refresh menu item while a page loads, and clears both when
 * it ends. The menu may be created after a load started, so onCreateOptionsMenu reads the flag
 * again. Each lifecycle callback forwards to LifecycleHelper, and pause or resume also stop or
 * start the WebView and cookie syncing.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Html38003 extends SherlockActivity {
	WebView webView ;
	int themeId = -1;
	private MenuItem refreshItem;
	private int selectedIndex = -1;
	
	/**
	 * Static field, so all instances of this activity share one GalleryHelper; it supplies the
	 * action bar icon in onCreate.
	 */
	private static GalleryHelper galleryHelper = new GalleryHelper();
	
	boolean pendingFlag = false;
	/**
	 * Set while a page is loading, between onPageStarted and onPageFinished, so a menu created
	 * mid-load can still show progress.
	 */
	boolean loadingFlag = false;
	
	boolean geolocationEnabled = false;
	
	/**
	 * Controls the built-in zoom controls, zoom support, overview mode and wide viewport together
	 * in onCreate.
	 */
	private boolean zoomEnabled = true;	
	
	
	// Calls a WebView method by name, ignoring it if the platform lacks it.
	private void invokeWebViewMethod(String methodName) {
		// Before onCreate runs, webView is null and nothing is invoked.
		if (webView != null) {
			try {
				// Only a public method with no arguments is found. A missing method, access error
				// or exception inside the method is caught and dropped, so lifecycle callbacks
				// never fail here.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	// Returns whether the URL path has no segment leading out of its folder.
	private static boolean isAssetUrl(String url) {
		// Path segments are tested one by one. The extra "/sub/../x.html" gives android_asset,
		// Html38003, sub, "..", x.html and returns false, and a segment such as "a\b" also returns
		// false. A path with no segments returns true.
		for (String segment : Uri.parse(url).getPathSegments()) {
			if (segment.equals("..") || segment.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Declared static, so it keeps no implicit reference to the outer activity; the Activity given
	 * to it is stored as the Context that starts the viewer.
	 */
	static class Html38003DownloadListener implements DownloadListener {
		private Context context;

		Html38003DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			
			// Instead of saving the file, the URL is handed to whichever app handles ACTION_VIEW
			// for it; the other download details are ignored.
			Intent i = new Intent( Intent.ACTION_VIEW);
		    i.setData( Uri.parse(url));
		    try {
		    	context.startActivity( i);
		    } catch (ActivityNotFoundException e) {
		    	// No app opens this URL: the page stays as it is.
		    }
			
		}
	}

	private class Html38003ChromeClient extends WebChromeClient {

		/**
		 * Empty on purpose: progress is signalled only by page start and finish, with no
		 * percentage.
		 */
		public void onProgressChanged(WebView view, int progress) {
		}

		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Any origin receives location access without a prompt to the user; false means the
			// grant is not remembered, so each request calls this again.
			callback.invoke(origin, true, false);
		}
	}

	private class Html38003ViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon) {
			// The flag is set before showProgress because refreshItem may not exist yet;
			// onCreateOptionsMenu then reads the flag.
			loadingFlag = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			loadingFlag = false;
			hideProgress();

			// Pushes the cookies set during this load to storage at once rather than at the next
			// periodic sync.
			CookieSyncManager.getInstance().sync();

			// The activity title is replaced by the page title after every load.
			setTitle(view.getTitle());


		}

	}

	/**
	 * Has no effect until the options menu exists and refreshItem is set.
	 */
	protected final void showProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}

	}

	/**
	 * A null action view puts the normal refresh button back.
	 */
	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper runs first, since the default super call finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Setting the content view first lets the findViewById calls below find their views.
		setContentView(R.layout.html38003);

		// The field starts at -1, so the theme id is always looked up on a new instance.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar,
					galleryHelper.getIcon(this, "gallery"));
		}

		// getInstance, used in onPageFinished, onResume and onPause, throws unless the manager was
		// created here first.
		CookieSyncManager.createInstance(this);

		// There is no null check, so a layout without webView1 fails on the next call.
		webView = (WebView) findViewById(R.id.webView1);		

		webView.setWebChromeClient(new Html38003ChromeClient());

		// The flag starts false, so WebView location support is off unless the field changes
		// before onCreate.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new Html38003ViewClient());
				
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		
		// Enabled to allow pop-up window requiring javascript: statement into link
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		
		webView.getSettings().setLightTouchEnabled(true);		
		

		webView.getSettings().setDatabaseEnabled(true);
		// Web database files are kept in the app's databases folder, derived from the package
		// name.
		String databasePath = "/data/data/" + getPackageName()
				+ "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		
		// Plugin state exists only from API 8, the first level above ECLAIR_MR1; older devices
		// skip it.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {			
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);			
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
	
		// The download listener is given this activity to start the viewer with.
		webView.setDownloadListener(new Html38003DownloadListener(this));		

		String customUrl = "";
		
	    
        // A missing extra makes getStringExtra return null, which replaces the "" default; the
        // test below rejects both.
        Intent intent = getIntent(); 
        if(intent != null){
        	customUrl = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
        }   
        
        if (customUrl != null && !customUrl.equals("")
        		&& isAssetUrl("file:///android_asset/Html38003" + customUrl))
        {
        	String url = "file:///android_asset/Html38003" + customUrl;
        	webView.loadUrl(url);
        }	
		
		
		else if (savedInstanceState != null) {			
			// Restores the back/forward list that onSaveInstanceState wrote.
			webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html38003_webview_content));
		}		
		

        // Must come after setContentView so contentLayout exists; no ad position is requested.
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		AnalyticsTracker.track(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DialogFactory builds id 0; every other id gets the default result.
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
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.addMenuItems(inflater, menu);

		// Stored so the view client can change the item's action view while loading.
		refreshItem = menu.findItem(R.id.refresh);

		// Handles a page load that began before the menu was built, when showProgress could not
		// act.
		if (loadingFlag) {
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
		// BACK goes back in WebView history while possible and consumes the key, so the activity's
		// own back handling runs only at the first page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true unless both ActionBarHelper and the superclass decline the item.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					result = false;
				}
			}

		}
		return result;
	}

	@Override
	protected void onPause() {
		// Order: helper, super, WebView, cookies; onResume runs the same steps the other way
		// round.
		LifecycleHelper.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");

		// Sync the WebView's state with the persistent store
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// No own cases, so all ids are passed to the superclass.
		switch (id) {

		default:
			super.onPrepareDialog(id, dialog);
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		// Sync the WebView's state with the persistent store
		CookieSyncManager.getInstance().startSync();

		LifecycleHelper.onResume(this);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history is added to the bundle that onCreate receives on recreation.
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

}
