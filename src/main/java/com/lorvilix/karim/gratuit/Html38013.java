/*
 * Shows web content in a WebView inside an action-bar activity. onCreate configures the view and
 * attaches a chrome client, a view client and a download listener. It then chooses the content: a
 * page under the Html38013 asset folder named by an intent extra, else the history saved by
 * onSaveInstanceState, else a URL from string resources. The view client raises progressVisible
 * and shows a spinner in the refresh menu item while a page loads. The lifecycle callbacks forward
 * to LifecycleHelper and pause or resume the WebView and cookie syncing together.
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

public class Html38013 extends SherlockActivity  {

	WebView webView;
	private MenuItem refreshItem;

	int themeId = -1;
	private int lastState = -1;
	boolean busy = false;
	boolean progressVisible = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Static, so a single loader is shared by all instances of this activity; it only provides the
	 * "gallery" action bar icon.
	 */
	private static GalleryHelper iconLoader = new GalleryHelper();

    // Calls a no-argument WebView method by name, ignoring it where the platform lacks it
    private void invokeWebViewMethod(String name) {
        // Nothing happens until onCreate sets webView; an exception raised in the invoked method
        // comes as InvocationTargetException and is swallowed with the others.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) { // No need to do anything in this case, silently ignore it
            } catch (IllegalAccessException e) { // No need to do anything in this case, silently ignore it
            } catch (InvocationTargetException e) { // No need to do anything in this case, silently ignore it
            }
        }
    }


    /**
     * Before onCreateOptionsMenu runs, refreshItem is null and this does nothing, so
     * progressVisible holds the load state meanwhile.
     */
    protected final void showProgress() {
    	if(refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    	}
    }

    protected final void hideProgress() { 
    	if(refreshItem != null) {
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
        setContentView(R.layout.html38013);
        if (themeId == -1) {
        	themeId = ActionBarHelper.getThemeId(this);
        }

        // set icon
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ActionBarHelper.setIcon(ab, iconLoader.getIcon(this, "gallery"));
        	if (themeId == 0) {
        	}
        }
        
        // Must come before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, because getInstance throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Html38013ChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
    	webView.setWebViewClient(new Html38013WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Example: package name "a.b" results in "/data/data/a.b/databases/", the app's private
        // databases folder.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
       
        webView.getSettings().setDomStorageEnabled(true);
        // setPluginState is present only above API 7 (ECLAIR_MR1), so older devices bypass it
        // instead of failing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls all four zoom and wide-viewport settings, so they always match.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new Html38013DownloadListener(this));
        String navigationIntentPage = "";
        
        Intent navigationIntent = getIntent();
        // getStringExtra yields null for an absent extra, and the following check treats null like
        // an empty string.
        if (navigationIntent != null) {
        	navigationIntentPage = navigationIntent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
        }
        // A navigation extra takes precedence over saved state, so recreating with the same intent
        // reloads that page; otherwise saved history is restored, with the default content as the
        // fallback.
        if (navigationIntentPage != null && !navigationIntentPage.equals("")) {
        	String navigationURL = "file:///android_asset/Html38013" + navigationIntentPage;
            webView.loadUrl(navigationURL);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html38013_webview_content));
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout, AdPosition.NONE);

        AnalyticsTracker.track(this);
    }

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only id 0 is created by DialogFactory; the rest go to the platform, which returns null
		// for unknown ids.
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
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(menuInflater, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load started before the menu existed set progressVisible without showing a spinner, so
		// the spinner is applied here.
		if (progressVisible) {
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
	    // Back first moves through the page history; the default handling gets the key only when
	    // no history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean chain;
		switch (item.getItemId()) {
		// Refresh is treated as handled even with no webView, so it never reaches ActionBarHelper
		// or the superclass.
		case R.id.refresh:
			chain = true;
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			chain = ActionBarHelper.handleMenuItem(this, item);
			if (!chain) {
				chain = super.onOptionsItemSelected(item);
			}
			break;
		}
		return chain;
	}
	
	@Override
	protected void onPause() {
		// LifecycleHelper is called before the superclass here and after everything in onResume,
		// so its calls surround the rest.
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
    protected void onSaveInstanceState(Bundle bundle) {
         super.onSaveInstanceState(bundle);
         // Records the WebView's back/forward list in the bundle that onCreate restores from when
         // no navigation extra is present.
         webView.saveState(bundle);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		getSupportActionBar();
		if (themeId == 0) {
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}
	

	static class Html38013DownloadListener implements DownloadListener {
		private Context context;

		Html38013DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is handed over; user agent, content disposition, MIME type and length
			// are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html38013ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Allows the origin location access for this request only; false means the permission
			// is not retained.
			callback.invoke(origin, true, false);
		}
	}

	private class Html38013WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs on every new load, whether the menu exists yet or not.
			progressVisible = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressVisible = false;
			hideProgress();
			// Pushes the finished page's cookies to storage immediately rather than at the next
			// periodic sync.
			CookieSyncManager.getInstance().sync();
			// The activity title mirrors the loaded page's title.
			setTitle(view.getTitle());
		}
	}
}
