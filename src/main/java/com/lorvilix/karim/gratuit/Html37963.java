/*
 * Shows web content in a WebView inside an action-bar activity, loading a non-empty intent extra
 * that names an asset page if there is one, else the saved state, else a string resource. onCreate
 * configures the WebView and attaches the nested chrome, page and download callbacks. The page
 * client shows and hides progress on the refresh menu item. showProgressOnMenu carries that state
 * to onCreateOptionsMenu, since a load can start before refreshItem is set. Lifecycle calls pause
 * and resume the WebView and cookie syncing.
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

public class Html37963 extends SherlockActivity
{
	WebView webView;

	/**
	 * Static, so all instances share one helper; onCreate reads it only to fetch the action bar
	 * icon.
	 */
	private static GalleryHelper galleryHelper = new GalleryHelper();
	int styleId = -1;
	private int pendingId = -1;

	boolean debugFlag = false;
	/**
	 * Set true when a page starts and false when it finishes; onCreateOptionsMenu reads it so a
	 * load begun before the menu existed still shows progress.
	 */
	boolean showProgressOnMenu = false;
	boolean geolocationEnabled = false;
	/**
	 * One switch for four settings in onCreate: zoom controls, zoom support, overview mode and
	 * wide viewport change together.
	 */
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name, ignoring it where unavailable
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only public methods, inherited ones included; an exception
				// thrown inside the called method arrives as InvocationTargetException and is
				// dropped like the lookup failures.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Ignore
			}
			catch (IllegalAccessException e)
			{
				// Ignore
			}
			catch (InvocationTargetException e)
			{
				// Ignore
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs, and stays null if the menu has no refresh item;
	 * showProgress and hideProgress then do nothing.
	 */
	private MenuItem refreshItem;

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
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.html37963);

		if (this.styleId == -1) {
			this.styleId = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));
		}

		// Must run before any CookieSyncManager.getInstance() call, which onResume, onPause and
		// onPageFinished all make.
		CookieSyncManager.createInstance(this);
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient37963());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient37963());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API level 7, so plugins are switched on only from API level 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		webView.setDownloadListener(new PageDownloadListener37963(this));

		String startPage = "";
		Intent i = this.getIntent();
		if (i != null)
			startPage = i.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		if ((startPage != null) && (!startPage.equals("")))
		{
			String url = "file:///android_asset/Html37963" + startPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(this.getString(R.string.Html37963_webview_content));
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		AnalyticsTracker.track(this);

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case 0:
			return DialogFactory.createDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.addMenuItems(inflater, menu);

		// Runs after both inflations so the item can be found; if a load is already under way, the
		// flag makes progress appear now.
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnMenu)
			this.showProgress();

		return super.onCreateOptionsMenu(menu);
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
		boolean captured = true;
		// Back steps through WebView history first and reports the key as consumed; only with no
		// earlier page does the key reach default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
			webView.goBack();
		else
			captured = super.onKeyDown(keyCode, event);
		return captured;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		// Refresh counts as handled even when webView is null; other items go to ActionBarHelper
		// first and reach the superclass only if it declines.
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			if (!ActionBarHelper.handleMenuItem(this, item))
				handled = super.onOptionsItemSelected(item);
			else
				handled = true;
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// Stops the cookie syncing that onResume started; the WebView's onPause is reached by
		// reflection, so it is skipped where WebView lacks it.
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
		// Stores WebView history in the bundle that onCreate passes to restoreState when no start
		// page extra is given.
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

	static class PageDownloadListener37963 implements DownloadListener {
		private Context context;

		PageDownloadListener37963(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class PageChromeClient37963 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants the requesting origin access without a prompt; the false third argument keeps
			// the grant from being retained.
			callback.invoke(origin, true, false);
		}
	}

	private class PageWebViewClient37963 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressOnMenu = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgressOnMenu = false;
			hideProgress();
			// After each load, cookies are flushed and the activity title becomes the page's
			// title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
