/*
 * Shows one web page in a WebView inside an action-bar activity, loading an asset page named by an
 * Intent extra, the saved WebView history, or a URL from a string resource, in that order of
 * preference. onCreate configures the WebView and installs three helpers: a page client that
 * toggles progressVisible and the refresh item's spinner, a chrome client that answers geolocation
 * prompts, and a download listener that passes URLs to other apps. Because refreshItem is only
 * known once the options menu is built, progressVisible carries load state to onCreateOptionsMenu.
 * Lifecycle callbacks forward to LifecycleHelper and pause or resume both the WebView and cookie
 * syncing.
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

public class Html37927 extends SherlockActivity {
	WebView webView;
	private MenuItem refreshItem;
	
	/**
	 * Starts at -1 as a not-yet-fetched marker; onCreate fills it from ActionBarHelper only while
	 * it still holds -1.
	 */
	int themeId = -1;
	private static GalleryHelper galleryHelper = new GalleryHelper();
	private int savedIndex = -1;
	boolean stateFlag = false;

	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	boolean progressVisible = false;
	boolean geolocationEnabled = false;
	/**
	 * Drives four WebView settings together in onCreate: built-in zoom controls, zoom support,
	 * overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;


	// Calls a no-argument WebView method by name, ignoring it where the platform lacks it
	private void callWebViewMethod(String name) {

		if (webView != null) {
			try {
				// Reached through reflection rather than a direct call; a missing method, a
				// refused access or an exception thrown inside the method are all swallowed, so
				// pausing or resuming never throws out of the lifecycle callback.
				java.lang.reflect.Method method =
						WebView.class.getMethod(name);
				method.invoke(webView);

			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

	}

	/**
	 * Swaps the refresh item's view for an indeterminate progress layout; before
	 * onCreateOptionsMenu has run, refreshItem is null and this does nothing.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Clearing the action view brings back the plain refresh item; a no-op while refreshItem is
	 * null.
	 */
	protected final void hideLoadingIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}


	@Override
	public void onBackPressed() {
		// LifecycleHelper is told before super.onBackPressed, which may finish the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();

	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html37927);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar =
				getSupportActionBar();
		// getSupportActionBar may return null; the gallery icon is then skipped.
		if (actionBar != null) {

			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));

		}

		// CookieSyncManager must be created before getInstance is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient37927());

		// Geolocation is switched on in the settings only when geolocationEnabled is true; the
		// chrome client's prompt handler is installed either way.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ViewClient37927());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name: package com.example.app gives
		// /data/data/com.example.app/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true); 

		// Plugin state is set only above API level 7 (ECLAIR_MR1).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled); 
		webView.getSettings().setSupportZoom(zoomEnabled);  

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);  
		webView.getSettings().setUseWideViewPort(zoomEnabled);  

		webView.setDownloadListener(new DownloadListener37927(this));

		String page = "";
		// An Intent extra may name a page inside this activity's asset folder
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		
		if ((page != null) && (!page.equals(""))) {
			String url = "file:///android_asset/Html37927" + page;
			webView.loadUrl(url);
		} else {
			// After a configuration change savedInstanceState is non-null, so restoreState brings
			// back the history written by onSaveInstanceState instead of reloading the default
			// page.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {

				// The default address comes from a string resource specific to this activity.
				String url = getString(R.string.Html37927_webview_content);
				webView.loadUrl(url);
			}
		}

		LinearLayout rootLayout = (LinearLayout)
				findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, rootLayout, AdPosition.NONE);

		AnalyticsTracker.track(this);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog id 0 is built by DialogFactory; any other id goes to the platform default.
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

		MenuInflater menuInflater =
				getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.addMenuItems(menuInflater, menu);

		// refreshItem is set only here; progressVisible covers a page that began loading before
		// the menu existed.
		refreshItem = menu.findItem(R.id.refresh);
		if (progressVisible) {
			showLoadingIndicator();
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
		boolean result = true;
		// Back walks the WebView history first; only when no earlier page exists does the key go
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && 
				webView.canGoBack()) {
			webView.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Reload triggers onPageStarted again, which brings up the spinner.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// Other items go to ActionBarHelper first and reach the superclass only when it
			// reports them unhandled; otherwise result stays true.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			}
			break;

		}
		return result;
	}
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// The WebView is paused after super.onPause and cookie syncing stops last; LifecycleHelper
		// is notified first here but last in onResume.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {


		super.onPrepareDialog(id, dialog);
	}
	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		LifecycleHelper.onResume(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores the WebView history only when no page extra is present.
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

	/**
	 * Holds the activity as a Context to start the viewer; being static, it keeps no hidden
	 * reference to the outer activity beyond this field.
	 */
	static class DownloadListener37927 implements DownloadListener {
		private Context context;

		DownloadListener37927(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not fetched in the app: the URL is offered to whatever app handles
			// ACTION_VIEW for it, and user agent, disposition, MIME type and length are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class ChromeClient37927 extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants every requesting origin (true) without retaining the choice (false), so each
			// later prompt is answered the same way without asking the user.
			callback.invoke(origin, true, false);
		}
	}

	private class ViewClient37927 extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the spinner so a menu created afterwards still shows it.
			progressVisible = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressVisible = false;
			hideLoadingIndicator();
			// Cookies are flushed after each finished load, and the activity title follows the
			// page's own title.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
