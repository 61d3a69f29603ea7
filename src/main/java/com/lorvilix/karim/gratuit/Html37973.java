/*
 * Shows one page of web content in a WebView inside an action-bar activity. onCreate configures
 * the WebView and picks what to load: the asset page named by the NAVIGATION_PAGE intent extra,
 * else saved WebView state, else a URL from a string resource. The inner page client and the
 * options menu share refreshItem and showProgressOnMenu to swap the refresh button for a progress
 * view while a page loads. Lifecycle callbacks pause and resume the WebView and cookie syncing
 * around calls to LifecycleHelper, and Back walks the WebView history first.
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

public class Html37973 extends SherlockActivity {

	private static GalleryHelper imageLoader = new GalleryHelper();


	/**
	 * Null until onCreateOptionsMenu runs; showProgress and hideProgress check it, so page
	 * callbacks that arrive before the menu exists do nothing.
	 */
	private MenuItem refreshItem;
	private int savedIndex = -1;
	WebView webView;


	int themeId = -1;
	boolean infoShown = false;
	/**
	 * True while a page loads, so a menu built mid-load starts with the progress view already
	 * shown.
	 */
	boolean showProgressOnMenu = false;
	boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// If WebView has no public method of that name, NoSuchMethodException is caught
				// and the call does nothing.
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

	}

	protected final void showProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
	}


	@Override
	public void onBackPressed() {
		// Not reached when onKeyDown consumes Back to step back in the WebView history.
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37973);

		if (themeId == -1) {
		    themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			ActionBarHelper.setIcon( actionBar, imageLoader.getIcon(this, "gallery" ));
		}


		// Must come before every CookieSyncManager.getInstance() call in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient37973());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
	    }

		webView.setWebViewClient(new ViewClient37973());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go in the app's data folder, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// PluginState exists only from API 8, the first level above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener37973(Html37973.this));

		// getStringExtra returns null when the extra is absent, so the test below checks for both
		// null and empty.
		String navigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html37973" + navigationPage;
			webView.loadUrl(url);
		} else {
			// A given navigation page wins over saved state, so recreation reloads that page
			// instead of restoring the history.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(this.getString(R.string.Html37973_webview_content));
			}
		}



		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout, AdPosition.NONE);

		AnalyticsTracker.track(this);
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog id 0 comes from DialogFactory; any other id goes to the superclass.
		switch (id) {
			case 0:
				dialog =  DialogFactory.createDialog(this);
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

		ActionBarHelper.addMenuItems( inflater, menu );

		this.refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnMenu) {
			this.showProgress();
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
		boolean result = false;

		 // Back with WebView history goes back one page and consumes the key; otherwise the
		 // superclass handles it.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			 webView.goBack();
			 result = true;
		 } else {
			 result = super.onKeyDown(keyCode, event);
		 }

		 return result;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId()) {
		  case R.id.refresh:
			   if (webView != null) {
				   webView.reload();
			   }
			   result = true;
			   break;
		  default:
			   // ActionBarHelper gets other items first; the superclass sees them only if it
			   // returns false.
			   result = ActionBarHelper.handleMenuItem( this, item );
			   if (!result) {
			       result =  super.onOptionsItemSelected(item);
			   }
			   break;
		}

		return result;
	}


	@Override
	protected void onPause() {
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
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this only when no navigation page was given.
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

	static class DownloadListener37973 implements DownloadListener {
		private Context context;

		DownloadListener37973(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is used; the download goes to whatever app handles ACTION_VIEW for it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class ChromeClient37973 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants every origin location access without a prompt, and the false keeps the grant
			// from being retained.
			callback.invoke(origin, true, false);
		}
	}

	private class ViewClient37973 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressOnMenu = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgressOnMenu = false;
			hideProgress();
			// Pushes in-memory cookies to storage after each page load.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
