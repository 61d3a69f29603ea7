/*
 * Shows bundled HTML content in a WebView inside an action-bar activity, and keeps the page,
 * cookies and refresh spinner in step with the activity lifecycle. onCreate configures the WebView
 * and attaches a chrome client, a page client and a download listener. It then loads the asset
 * page named by the NAVIGATION_PAGE extra, or else the saved history, or else the default URL from
 * a string resource. The page client raises and clears the showProgress flag, which showProgress()
 * and hideProgress() copy onto the refresh menu item once onCreateOptionsMenu has stored it. Each
 * lifecycle callback forwards to LifecycleHelper while pausing, resuming and syncing the WebView
 * and the cookie store.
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

public class Html38008 extends SherlockActivity {
    private static GalleryHelper iconHelper = new GalleryHelper();
    /**
     * -1 means not yet read; the first onCreate on this instance replaces it with
     * ActionBarHelper's theme id.
     */
    int colorScheme = -1;
    private int pendingState = -1;
    
	WebView webView;
	boolean active = false;
	/**
	 * Set while a page loads, so onCreateOptionsMenu can restart the spinner for a load that began
	 * before the menu existed.
	 */
	boolean showProgress = false;
    boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate, so turning it off also
     * drops wide viewport and overview mode.
     */
    private boolean zoomEnabled = true;
	
   	
    
    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view. If
     * the view is null, the method does not exist or the call throws, nothing happens, so
     * lifecycle code can name methods the running WebView may lack.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore.
            } catch (IllegalAccessException e) {
                // Ignore.
            } catch (InvocationTargetException e) {
                // Ignore.
            }
        }
    }
    
    //##################################################################
    // Progress
    protected final void showProgress() {
		// refreshItem stays null until onCreateOptionsMenu runs, so an earlier call shows nothing;
		// the showProgress flag carries the request until then.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}


	private MenuItem refreshItem;

	//#################################################!!
	// Back Pressed
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
	}

	//#################################################!!
	// On Create
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html38008);
        
        if (colorScheme == -1) {
            colorScheme = ActionBarHelper.getThemeId(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setIcon(actionBar, iconHelper.getIcon(this, "gallery"));
        }
        
        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which fail if no instance exists.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new Html38008ChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new Html38008WebViewClient());

        // WebView settings.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Enable plugins (Flash)
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // setPluginState exists from API level 8, the first level above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // With zoomEnabled at its initial true, pinch zoom and the built-in controls are on, and
        // pages are laid out on a wide viewport and then scaled to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new Html38008DownloadListener(this));

        // Page to open, passed with the intent
        String navigationPage = "";
       	Intent intent = getIntent();
    	if (intent != null) {
        	// getStringExtra returns null when the extra is absent, and the next test treats that
        	// like an empty string.
        	navigationPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
    	}
    	// A non-empty extra wins over saved state: after recreation the activity reloads that
    	// page, and the history saved in onSaveInstanceState is not restored.
    	if ((navigationPage == null) || navigationPage.equals("")) {
    		if (savedInstanceState != null) {
            	webView.restoreState(savedInstanceState);
            } else {
            	webView.loadUrl(getString(R.string.Html38008_webview_content));
            }
    	} else {
    		String url = "file:///android_asset/Html38008" + navigationPage;
    		webView.loadUrl(url);
    	}
    	
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
        AnalyticsTracker.track(this);
    }

	//#################################################!!
	// On Create D
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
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

	//#################################################!!
	// On Create OM
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        ActionBarHelper.addMenuItems(inflater, menu);
           
        // findItem returns null if the menu has no refresh item, and both progress methods then do
        // nothing.
        refreshItem = menu.findItem(R.id.refresh);
        if (showProgress) {
            showProgress();
        }
        
        return(super.onCreateOptionsMenu(menu));
	}

	//#################################################!!
	// On Destroy
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
	}

	//#################################################!!
	// On Key Down
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;

	    // Back first steps through the WebView history, and only when there is none does the key
	    // reach the default handling. For example, after following two links, two presses return
	    // to the first page and a third leaves.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        result = true;
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}

    //#################################################!!
    // On Options item Selected
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true, so a refresh and any item ActionBarHelper handles are both reported as
		// consumed.
		boolean result = true;
		
		switch (item.getItemId()) {
        	case R.id.refresh: {
        		if (webView != null) {
        			webView.reload();
        		}
        		break;
        	}
        	
        	default: {
        		// ActionBarHelper gets the first chance at shared items; super sees only the ones it
        		// declines.
        		if (!ActionBarHelper.handleMenuItem(this, item)) {
        			result = super.onOptionsItemSelected(item);
        		}
        	}
        }

		return result;
	}

    //#################################################!!
    // On Pause
	@Override
    protected void onPause() {
		// LifecycleHelper hears of the pause before super.onPause(), and the WebView and cookie
		// sync are paused after it; onResume runs these steps in reverse order.
		LifecycleHelper.onPause(this);

        super.onPause();
        
        // Pause the WebView.
        invokeWebViewMethod("onPause");
        
        CookieSyncManager.getInstance().stopSync();
	}
	
	//#################################################!!
	// On Prepare
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	}
	
	//#################################################!!
	// On Resume
    @Override
	protected void onResume() {
        super.onResume();
        
        // Resume the WebView.
        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
        
        LifecycleHelper.onResume(this);
	}

    //#################################################!!
    // On Save Instance State
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the bundle that onCreate later passes to restoreState.
		webView.saveState(outState);
	}

	//#################################################!!
	// On Start
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
    	getSupportActionBar();
	}

	//#################################################!!
	// On Stop
	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}

	/**
	 * Static, so it captures no activity implicitly; it keeps the activity only as the Context
	 * used to start the viewer.
	 */
	static class Html38008DownloadListener implements DownloadListener {
		private Context context;

		Html38008DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is used; the user agent, disposition, MIME type and length are ignored,
			// and the system picks the app.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html38008ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants geolocation to every origin that asks, with retain false, so the answer is
			// not stored and the next request calls this again.
			callback.invoke(origin, true, false);
		}
	}

	private class Html38008WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgress = false;
			hideProgress();
			// Writes the cookies from the finished page now instead of waiting for the periodic
			// sync.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
