/*
 * Shows one WebView in an action-bar activity, loading in onCreate an asset page named by an
 * intent extra, else saved WebView state, else a URL from a string resource. The inner
 * WebViewClient sets progressVisible and swaps the refresh item for a spinner during loads, and
 * onCreateOptionsMenu rereads that flag because the menu may appear mid-load. Lifecycle callbacks
 * forward to LifecycleHelper and pause or resume the WebView and cookie sync, and the back key
 * steps through web history first.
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

public class Html37980 extends SherlockActivity
{
	
	/**
	 * Static, so one instance serves every activity of this class; here it only supplies the
	 * action-bar icon.
	 */
	private static GalleryHelper     iconProvider		= new GalleryHelper();
	
	int                           themeId				= -1;
	/**
	 * Null until onCreateOptionsMenu finds a refresh item, hence the checks in showProgress and
	 * hideProgress.
	 */
	private MenuItem refreshItem;
	private int pendingState = -1;
	
	boolean                       tracking			= false;
	
	
	WebView                       webView;
	
	/**
	 * Lets a menu built while a page is loading still show the spinner.
	 */
	boolean                       progressVisible	= false;
	boolean						  geolocationEnabled = false;
	/**
	 * One flag drives all four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37980);
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			ActionBarHelper.setIcon(supportActionBar, iconProvider.getIcon(this, "gallery"));
		}
		
		// getInstance, used in onPause, onResume and onPageFinished, fails unless createInstance
		// ran first, so this must stay ahead of them.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new Html37980ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new Html37980WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API level 7, so plugins are switched on from level 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); 
		webView.getSettings().setSupportZoom(zoomEnabled); 
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new Html37980DownloadListener(this));
		
		// getStringExtra gives null when the extra is absent, hence the null test below.
		String navPage = "";
		Intent intent = getIntent();
		if (intent!=null)
		{
			navPage=intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		if (navPage!=null && !navPage.equals(""))
		{
			String filename = "file:///android_asset/Html37980"+navPage;
			webView.loadUrl(filename);	
		}
		else if (savedInstanceState != null)
		{
			// Reads back what onSaveInstanceState wrote with saveState.
			webView.restoreState(savedInstanceState);
		}		
		else	
		{
			webView.loadUrl(getString(R.string.Html37980_webview_content));
		}
		
		LifecycleHelper.onCreate(this,(LinearLayout) findViewById(R.id.contentLayout),AdPosition.NONE);
		
		AnalyticsTracker.track(this);
	}

	// Calls a WebView method by name, ignoring it where the platform lacks it.
	private void invokeWebViewMethod(String name)
	{
		if (webView!=null)
		{
			try
			{
				// Only a public no-argument method is found; a missing one, or an error thrown
				// inside it, is silently skipped.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
		}		
	}	

	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
		
			// Id 0 comes from DialogFactory; other ids go to the superclass, which returns null
			// for ids it does not know.
			case 0:
			{
				dlg = DialogFactory.createDialog(this);
				break;
			}
			default:
			{
				dlg = super.onCreateDialog(id);
			}
		}
		return dlg;
	}


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		ActionBarHelper.addMenuItems(inflater, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// A load begun before the menu existed found refreshItem null, so the spinner is applied
		// here to catch up.
		if (progressVisible)
			showProgress();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected final void showProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed only when the WebView has history; otherwise the superclass handles the
		// key.
		boolean consumed = false;
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			consumed = true;
		}
		else
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Starts true, so refresh reports handled even when webView is null and nothing reloads.
		boolean processed = true;
		switch (itemId)
		{
			// Request a reload of the page.
			case (R.id.refresh):
			{
				if (webView != null)
				{
					webView.reload();
				}
				break;
			}
			default:
			{
				// ActionBarHelper gets the item first; the superclass is asked only if it
				// declined.
				processed = ActionBarHelper.handleMenuItem(this, item);
				if (!processed)
				{
					processed = super.onOptionsItemSelected(item);
				}
			}
		}
		return processed;
	}
	
	@Override
	protected void onPause()
	{
		// LifecycleHelper runs before super.onPause here, while onResume calls it last, after
		// super and the WebView.
		LifecycleHelper.onPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView's history in the bundle that onCreate hands to restoreState.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
        getSupportActionBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		LifecycleHelper.onStop(this);
	}
	

	/**
	 * Static, holding the activity only as the Context used to start intents.
	 */
	static class Html37980DownloadListener implements DownloadListener {
		private Context context;

		Html37980DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Any download URL becomes an ACTION_VIEW intent; user agent, disposition, MIME type
			// and length go unused.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html37980ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants location to every asking origin without a prompt; the false retain flag keeps
			// the grant from being remembered.
			callback.invoke(origin, true, false);
		}
	}

	private class Html37980WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set first so a menu created later still shows the spinner.
			progressVisible = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressVisible = false;
			hideProgress();
			// Pushes cookies to storage after each page, besides the sync started in onResume.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
