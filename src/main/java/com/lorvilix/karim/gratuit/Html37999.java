/*
 * Shows a single web page in a WebView activity with an action bar, a refresh item and back-key
 * navigation through the page history. onCreate configures the WebView (JavaScript, DOM storage,
 * databases, plugins, zoom) and then chooses what to load. It loads the page named by an intent
 * extra under this activity's asset folder if there is one. Otherwise it restores the saved
 * WebView state, and failing that it loads the URL held in a string resource. The page client and
 * the options menu share progressPending and refreshItem, so a spinner appears while a page loads
 * even when the menu is built after loading began. Lifecycle events go to LifecycleHelper and also
 * pause or resume the WebView and cookie syncing, while downloads are handed to any app that can
 * view the URL.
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

public class Html37999 extends SherlockActivity
{
	private int defaultIndex = -1;
	/**
	 * Static, so every instance of this activity shares one provider; onCreate asks it for the
	 * "gallery" icon.
	 */
	private static GalleryHelper iconProvider = new GalleryHelper();
	/**
	 * Stays null until onCreateOptionsMenu runs, and until then showProgress and hideProgress do
	 * nothing.
	 */
	private MenuItem refreshItem;
	int themeId = -1;
	WebView webView;
	boolean loaded = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so the menu can show the spinner again
	 * if it is built while a page is still loading.
	 */
	boolean progressPending = false;
	/**
	 * Read only in onCreate, so the geolocation setting is applied only if this flag is already
	 * true when the WebView is configured.
	 */
	boolean geolocationEnabled = false;
	/**
	 * One flag drives all four zoom and viewport settings in onCreate, so they are always on or
	 * off together.
	 */
	private boolean zoomEnabled = true;

	// Calls a no-argument WebView method by name, ignoring it where the platform lacks it
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// Only public methods are found this way; an exception thrown inside the WebView
				// method itself arrives as InvocationTargetException and is dropped like the
				// others.
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e)
			{
			} catch (IllegalAccessException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress layout; hideProgress clears the
	 * action view, which brings the plain item back.
	 */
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
		// LifecycleHelper is notified before super, because the default back handling finishes the
		// activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setContentView(R.layout.html37999);

		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setIcon(actionBar,
					iconProvider.getIcon(this, "gallery"));
		}

		// This must come before the getInstance() calls in onResume, onPause and onPageFinished,
		// because getInstance throws IllegalStateException if no instance was created.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient37999());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient37999());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Example: package com.lorvilix.karim.gratuit gives
		// /data/data/com.lorvilix.karim.gratuit/databases/.
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setPluginState exists only from API 8, so this call is skipped on ECLAIR_MR1 (API 7) and
		// earlier.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadHandler37999(this));

		// getStringExtra returns null when the extra is absent, so both null and "" mean that no
		// page was requested.
		String url = "";
		final Intent intent = getIntent();
		if (intent != null)
		{
			url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		// A requested page takes priority over saved state; the bundle is used only when the extra
		// is missing or empty.
		if (url == null || url.equals(""))
		{
			if (bundle != null)
			{
				// We are being re-created so restore the saved state
				webView.restoreState(bundle);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html37999_webview_content));
			}
		}
		else
		{
			url = "file:///android_asset/Html37999" + url;
			webView.loadUrl(url);
		}

		// Runs after loading has started, on both the restore path and the load path.
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout),
				AdPosition.NONE);
		AnalyticsTracker.track(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Only dialog id 0 is built here; every other id goes to the default handling.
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ActionBarHelper.addMenuItems(inflater, menu);

		// Kept so that the page client can swap this item's action view as loads start and finish.
		refreshItem = menu.findItem(R.id.refresh);

		// If a page began loading before the menu existed, showProgress had nothing to act on
		// then, so the spinner is applied now.
		if (progressPending)
		{
			showProgress();
		}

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
		boolean returnValue = true;
		// While the WebView has history, Back steps back a page and is consumed (true). On the
		// first page it falls through to the default handling, which reaches onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				break;

			default:

				// The result is false only when neither ActionBarHelper nor the superclass handles
				// the item.
				if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
				{
					returnValue = false;
				}

				break;
		}

		return returnValue;
	}

	@Override
	protected void onPause()
	{
		// The pause order is helper, super, WebView onPause, then stopping cookie sync; onResume
		// runs these steps in reverse.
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
		// Restarts the WebView and cookie syncing before LifecycleHelper hears of the resume.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Stores the WebView's back and forward list in the bundle, which onCreate restores only
		// when no page extra is given.
		webView.saveState(bundle);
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

	static class DownloadHandler37999 implements DownloadListener {
		private Context context;

		DownloadHandler37999(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Nothing is downloaded in the app: the URL is passed to whichever app handles
			// ACTION_VIEW, and only the url argument is used.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class ChromeClient37999 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants location access to every origin that asks; retain is false, so the grant is
			// not stored and later requests call this method again.
			callback.invoke(origin, true, false);
		}
	}

	private class WebPageClient37999 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before showProgress so it stays true even when refreshItem is still
			// null.
			progressPending = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressPending = false;
			hideProgress();
			// Cookies are flushed after each finished page, and the activity title then follows
			// the page title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
