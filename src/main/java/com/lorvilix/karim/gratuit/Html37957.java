/*
 * Shows bundled or remote HTML in one WebView under a Sherlock action bar. onCreate sets up the
 * WebView and chooses the first page: a path from the NAVIGATION_PAGE extra, else history saved by
 * onSaveInstanceState, else the form's default content string. The page client shares showProgress
 * and refreshItem with the activity, so refresh shows a spinner while a page loads. Each lifecycle
 * callback is forwarded to LifecycleHelper, and cookie syncing runs only from onResume to onPause.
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

public class Html37957 extends SherlockActivity {
	WebView webView;
	int themeId = -1;
	/**
	 * Static, so one helper serves every instance of this activity; onCreate needs it only for the
	 * action-bar icon.
	 */
	private static GalleryHelper iconHelper = new GalleryHelper();
	private int pendingId = -1;
	boolean pendingFlag = false;
	/**
	 * Raised at page start and lowered at page finish by the page client, so a menu built during a
	 * load still shows the spinner.
	 */
	boolean showProgress = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Unset until onCreateOptionsMenu runs, so both indicator methods check it for null first.
	 */
	private MenuItem refreshItem;
	
	// Invokes a no-argument WebView method by name, if the platform provides it
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looked up by name at run time, so a WebView without the method throws
				// NoSuchMethodException here. That, an access failure or an exception raised
				// inside the call is swallowed and the view stays as it was.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	} 
	
	protected final void showProgressIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideProgressIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}      
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37957);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		// Configure the action bar, if available
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar,
					iconHelper.getIcon(this, "gallery"));
			if (themeId != -1) {
			}
		}

		// Has to run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished; otherwise those throw IllegalStateException.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html37957ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new Html37957WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Package name p gives "/data/data/p/databases/", the app's private database folder.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath); 
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API level 7, so plugins are switched on only for API 8 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new Html37957DownloadListener(this));

		// See if a navigation intent exists; if so we're receiving instructions
		// from another form what page to display
		String url = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			// We have an intent supplied url so load the supplied page
			url = "file:///android_asset/Html37957" + url;
			webView.loadUrl(url);
	
		} else if (savedInstanceState != null) {
			// No intent supplied, but we have state we can restore from
			webView.restoreState(savedInstanceState);
			
		} else {
			// Load the default content of this form
			webView.loadUrl(getString(R.string.Html37957_webview_content));
		}

		// Receive lifecycle notification
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), 
				AdPosition.NONE);

		// Record the screen view
		AnalyticsTracker.track(this);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Only id 0 is created here, via DialogFactory; all other ids fall back to the base
        // activity.
        switch(id) {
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
		
		refreshItem = menu.findItem(R.id.refresh);
		// Replays a load begun before the menu existed, because showProgressIndicator had nothing
		// to change while refreshItem was null.
		if (showProgress) showProgressIndicator();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first steps back through the WebView's history and consumes the key. Only with no
      // earlier page does the key reach default handling. Needs webView already set by onCreate.
      if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        webView.goBack();
        return true;
      }
      return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (this.webView != null) webView.reload();
			break;
		default:
			// Items other than refresh are offered to ActionBarHelper, then the base class. False
			// is returned only when neither handles them, and refresh always yields true.
			if (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			} else {
				retval = false;
			}
		}
		return retval;
	}

	@Override
	protected void onPause() {
		// LifecycleHelper hears of the pause before the base pause, while onResume informs it
		// last, after the WebView and cookie sync restart.
		LifecycleHelper.onPause(this);
		
		// Call WebView.onPause() if available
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
		
		// Call WebView.onResume() if available
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}
	
	/**
	 * The history saved here goes into the bundle onCreate restores from when no navigation extra
	 * is present.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save our state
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

	static class Html37957DownloadListener implements DownloadListener {
		private Context context;

		Html37957DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// No download happens in this screen. The URL is passed to any app handling
			// ACTION_VIEW, and user agent, disposition, MIME type and length are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37957ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants location to the requesting origin with no prompt. The final false means the
			// grant is not retained, so every later request lands here again.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37957WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress = true;
			showProgressIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress = false;
			hideProgressIndicator();
			// Saves cookies from this load to storage right away, not at the next periodic sync.
			CookieSyncManager.getInstance().sync();
			// The activity title is replaced by the page's title after each finished load.
			setTitle(view.getTitle());
		}
	}
}
