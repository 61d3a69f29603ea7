/*
 * Shows one page in a WebView under an action bar, taking it from an intent extra, then saved
 * state, then a string resource. As pages start and finish, the WebViewClient swaps the refresh
 * item between a spinner and its icon, and showProgressOnCreate carries that state to a menu built
 * later. Lifecycle calls are forwarded to LifecycleHelper, the WebView and the cookie sync
 * manager. Downloads open in another app through an ACTION_VIEW intent.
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

public class Html38016 extends SherlockActivity{
    
    /**
     * Static, so one instance serves every instance of this activity; it only supplies the action
     * bar icon.
     */
    private static GalleryHelper galleryHelper = new GalleryHelper();

    WebView webView;
    int themeIndex = -1;
	private int savedIndex = -1;
    boolean unusedFlag = false;
    /**
     * True between page start and page finish; onCreateOptionsMenu reads it so a load begun before
     * the menu existed still shows the spinner.
     */
    boolean showProgressOnCreate = false;
    /**
     * While false the setting below is skipped, although the chrome client grants every prompt it
     * gets.
     */
    boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, or when the menu has no refresh item; showProgress and
     * hideProgress then do nothing.
     */
    private MenuItem refreshItem;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.html38016);
        
        if (this.themeIndex == -1) this.themeIndex = ActionBarHelper.getThemeId(this);
        
        final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setIcon(actionBar, galleryHelper.getIcon(this, "gallery"));
		}

        // Must run before getInstance is used in onResume, onPause and onPageFinished.
        CookieSyncManager.createInstance(this); 
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new Html38016ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new Html38016WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // A package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is only set from API level 8, the release after ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new Html38016DownloadListener(this));
        
		// Stays empty without an intent and becomes null when the extra is absent; either way the
		// next branch runs.
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
		}
		
        if (url != null && !url.equals("")) {
        	url = "file:///android_asset/Html38016" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html38016_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, adLayout, AdPosition.NONE);    

        AnalyticsTracker.track(this);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is only reached when no page extra is given.
		webView.saveState(outState);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when it cannot go back does the superclass
        // get the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called by name, so a WebView without a public onResume just skips this step.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        LifecycleHelper.onResume(this);   
    }
    
    @Override
    protected void onPause() {
        // The helper pauses before the superclass, the reverse of onResume where it runs last.
        LifecycleHelper.onPause(this);
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
    }
    
    /**
     * Calls a no-argument WebView method by name, ignoring it if it cannot be called.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods; exceptions thrown inside the
                // call arrive as InvocationTargetException and are dropped as well.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
	        // Dialog id 0 comes from DialogFactory; other ids go to the superclass.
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu); 
        ActionBarHelper.addMenuItems(inflater, menu);
        
        refreshItem = menu.findItem(R.id.refresh);
        if (showProgressOnCreate) {
        	showProgress();
        }
        
        return super.onCreateOptionsMenu(menu);      
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so refresh counts as handled even when webView is null.
        boolean handled = true;
        switch (item.getItemId()) { 
        	case R.id.refresh:
	    		if (webView != null) {
	    			webView.reload();
	    		}
	            break;
	        default:
	        	// ActionBarHelper tries other items first; the superclass sees them only when it
	        	// returns false.
	        	if (!ActionBarHelper.handleMenuItem(this, item)) {
	        		handled = super.onOptionsItemSelected(item);
	        	}
	            break;
        }
        return handled;
    }
    
    /**
     * Shows a progress indicator in the ActionBar.
     */
    protected final void showProgress() {
    	if (refreshItem != null) {
            // The progress layout replaces the refresh icon; hideProgress sets null to bring the
            // icon back.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    	}
    }
    
    /**
     * Hides the progress indicator in the ActionBar.
     */
    protected final void hideProgress() {
    	if (refreshItem != null) {
            refreshItem.setActionView(null);
    	}    	
    }
    
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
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

	static class Html38016DownloadListener implements DownloadListener {
		private Context context;

		Html38016DownloadListener(Activity a) {
			context = a;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only the URL is used; user agent, disposition, MIME type and length are ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// No app opens this URL: the page stays as it is.
			}
		}
	}

	private class Html38016ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants the origin (true) without retaining the grant (false), so the next request
			// from that origin calls this method again.
			callback.invoke(origin, true, false);
		}
	}

	private class Html38016WebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before showProgress so a menu built afterwards still starts the spinner.
			showProgressOnCreate = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			showProgressOnCreate = false;
			hideProgress();
			// Cookies are flushed once the page has loaded, then the activity title is taken from
			// the page.
			CookieSyncManager.getInstance().sync();
			setTitle(view.getTitle());
		}
	}
}
