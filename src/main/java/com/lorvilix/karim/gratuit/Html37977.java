package com.lorvilix.karim.gratuit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows bundled HTML in a WebView. The start page is the NAVIGATION_PAGE extra under the Html37977
 * asset folder, else saved state, else the Html37977_webview_content string.
 */
public class Html37977 extends SherlockActivity {
	
	int themeId = -1;
	
	@SuppressWarnings("unused")
	private int NotificationId = -1;
		
	@SuppressWarnings("unused")
	boolean reservedFlag = false;
	
	/**
	 * If true, show a progress indicator in the ActionBar when the options menu
	 * is created. 
	 */
	boolean showProgressOnCreate = false;
	
	private MenuItem refreshItem;
	boolean geoLocationEnabled = false;
	private boolean zoomEnabled = true;

	private static GalleryHelper galleryLoader;
	
	static {
		galleryLoader = new GalleryHelper();
	}
	
	/**
	 * Calls a no-argument WebView method by name, via reflection.
	 * @param webViewMethodName The WebView method that should be invoked, via reflection.
	 */
	
	@SuppressLint("NewApi")
	private void invokeWebViewMethod(String webViewMethodName) {
		if (this.webView!=null) {
		try {
			// getMethod finds only public no-argument methods; any other name, or a WebView
			// without the method, lands in the NoSuchMethodException branch and the call is
			// skipped.
			Method method = WebView.class.getMethod(webViewMethodName);
			
			method.invoke(this.webView);
		} catch (NoSuchMethodException e) {
			// No such method exists.
		} catch (IllegalAccessException e) {
			// Not permitted to call the method. 
		} catch (InvocationTargetException e) {
			// The WebView method itself threw the Exception that was caught.
		}		
	}
	}
	
	/** 
	 * Shows a progress indicator in place of the refresh item in the action bar.
	 */
	protected final void showRefreshProgress() {
		// refreshItem is null until onCreateOptionsMenu runs, so progress updates arriving earlier
		// are dropped.
		if (refreshItem!=null){
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideRefreshProgress() {
		if (refreshItem!=null){
		refreshItem.setActionView(null);
		}
	}
	
	// A reference to the WebView instance.
	WebView webView;

	@Override
		public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
		}
	
	/**
	 * Called when the activity is first created. 
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37977);
							
		if (themeId==-1) {
			themeId = ActionBarHelper.getThemeId(this);
			}
				
		final ActionBar actionBar = getSupportActionBar();
				
		if (actionBar!=null) {
			ActionBarHelper.setIcon(actionBar, galleryLoader.getIcon(this, "gallery"));
		}	
		
		// getInstance() in onResume and onPause needs this instance, so it must be created here
		// first.
		CookieSyncManager.createInstance(this);

	// Set the WebView from the resource file.
	webView = (WebView) findViewById(R.id.webView1);
	
	webView.setWebChromeClient(new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			this.setProgress(progress);
	}
		
		public void setProgress(int progress) {
		// Progress runs 0 to 100: 40 shows the spinner, 100 hides it.
		if (progress < 100) {
			showRefreshProgress();
		} else {
			hideRefreshProgress();
		}}
		
	});

	// Set the Geolocation behaviour.
	if (geoLocationEnabled) {
	webView.getSettings().setGeolocationEnabled(true);
	}

	// Ensure link clicks remain in the WebView.
	webView.setWebViewClient(new WebViewClient());
	
		// Enable JavaScript and APIs.
	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	webView.getSettings().setLightTouchEnabled(true);
	
	// Enable Web Storage
	webView.getSettings().setDatabaseEnabled(true);
	// For package com.lorvilix.karim.gratuit this gives
	// "/data/data/com.lorvilix.karim.gratuit/databases/".
	String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
	webView.getSettings().setDatabasePath(databasePath);
	webView.getSettings().setDomStorageEnabled(true);
		
	// setPluginState appeared in API level 8, so older levels skip it.
	if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) 
	{
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}		

	// Zoom Support
	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	webView.getSettings().setSupportZoom(zoomEnabled);
	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	webView.getSettings().setUseWideViewPort(zoomEnabled);
	
	// Register a download listener.
	webView.setDownloadListener(new DownloadListener() {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {
			}
		});

	String pageRef = "";
	
	Intent intent = getIntent();
	
	if (intent != null) {
		// getStringExtra yields null when the extra is absent, so pageRef may be null or empty;
		// both mean no page was requested.
		pageRef = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
	}
	
	// Initialise the WebView Content
	if ((pageRef!=null) && (!pageRef.equals(""))) {
		String baseAddress = "file:///android_asset/Html37977";
		baseAddress = baseAddress + pageRef;
		webView.loadUrl(baseAddress);
	
} else if (savedInstanceState!= null) {
		// Saved history is used only when no page was requested; a non-empty extra wins even when
		// the activity is recreated.
		webView.restoreState(savedInstanceState);
	} else {
		webView.loadUrl(this.getString(R.string.Html37977_webview_content));
	}

	// Configure any registered lifecycle event handlers.
	LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

	// Perform the analytics activity view event.
	AnalyticsTracker.track(this);
}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
				
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;

	}

	/**
	 * Inflate the Options Menu and add it to the Action Bar
	 */

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.addMenuItems(
				menuInflater, 
				menu);		
		
		// Handle the dynamic action item.
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnCreate) { 
			showRefreshProgress();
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
		// Back walks the WebView history first; only with no history left does the key reach the
		// activity and onBackPressed.
		boolean returnValue = false;
		
		// Is this the BACK button?
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Move backward in the WebView history
		    webView.goBack();
		    returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);	
		}

		return returnValue;
	}	

	/**
	 * Handle the selection of an option menu item.
	 */

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {		
		boolean consumed = false;
		
		switch (item.getItemId())  {
			
		// On selection of the refresh item, reload the current 
		// page into the WebView. 			
			
		case R.id.refresh:
			// The item counts as handled even when webView is null, so it never falls through to
			// the standard handlers.
			consumed = true;
			if (webView!=null) {
				// Reload the current page.
				webView.reload();
			}
			break;
			
		default:
			
			// Try to handle the standard Items in the ActionBarHelper class.
			consumed = ActionBarHelper.handleMenuItem(this, item);	
			
			if (!consumed) {
				consumed = (super.onOptionsItemSelected(item));
			}
			
			break;
		}
		return consumed;			
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
	    super.onPause();
        invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is in the background; onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
		
	}

	@SuppressWarnings("deprecation")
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

	/**
	 * Save the WebView in order to restore on Activity to
	 * the same location at which it was last stopped
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	 super.onSaveInstanceState(outState);
    	 // The history written here is read back in onCreate only when no page extra is supplied.
    	 webView.saveState(outState);
     }
	

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		this.getSupportActionBar();

	}	

	
	@Override
	protected void onStop() {
		super.onStop();
		
		LifecycleHelper.onStop(this);
	}

	
}
