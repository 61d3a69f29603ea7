/*
 * Shows HTML in a single WebView with a refresh action in the action bar. onCreate configures the
 * view and picks what to load: first the asset page named by the NAVIGATION_PAGE extra, else the
 * history saved in the instance-state bundle, else the URL in a string resource. ViewClient37948
 * sets the shared progressVisible flag and swaps the refresh item's spinner. onCreateOptionsMenu
 * reapplies that flag when the menu appears later. The lifecycle methods forward to
 * LifecycleHelper and pause or resume the WebView and cookie syncing, which depends on the
 * CookieSyncManager instance that onCreate creates.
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

public class Html37948 extends SherlockActivity {

  /**
   * -1 means not yet looked up; onCreate then asks ActionBarHelper once and keeps any other value
   * already set.
   */
  int themeId = -1;
  private MenuItem refreshItem;
  private int menuId = -1;
  boolean hasMenus = false;
  
  /**
   * True between onPageStarted and onPageFinished; kept so onCreateOptionsMenu can show the
   * spinner for a load that began before refreshItem existed.
   */
  boolean progressVisible = false;
  boolean geolocationEnabled = false;
  
  /**
   * Shows the progress UI for indeterminate progress scenarios.
   */
  protected final void showProgress() {
  	  // Does nothing while refreshItem is still null, which is the case until onCreateOptionsMenu
  	  // has run.
  	  if (refreshItem != null) {
  	      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
  	  }
  }

  /**
   * Hides the progress UI for indeterminate progress scenarios.
   */
  protected final void hideProgress() {
  	  if (refreshItem != null) {
  	      refreshItem.setActionView(null);
  	  }
  }
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.html37948);

    if (themeId == -1) {
      themeId = ActionBarHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar) {

      ActionBarHelper.setIcon(actionBar, mIconProvider.getIcon(this, "gallery"));
    }

    // Has to come before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance(), which throws IllegalStateException when no instance exists.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
   
    webView.setWebChromeClient(new ChromeClient37948());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    
    webView.setWebViewClient(new ViewClient37948());
    
    
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    
    // ECLAIR_MR1 is API 7, so plugins are turned on only from API 8, where WebSettings.PluginState
    // exists.
    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    // zoomEnabled is never changed from true, so zoom controls, pinch zoom, overview mode and wide
    // viewport are all on.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener37948(this));
    String baseUrl = "file:///android_asset/Html37948";
    String htmlPage = null;
    Intent intent = getIntent();
    if (intent != null) 
    {
      htmlPage = intent.getStringExtra(NAVIGATION_PAGE);
    }
    // A non-empty extra wins even when the activity is recreated, so saved history is then not
    // restored; a null or empty extra falls through to the bundle or the default URL.
    if (htmlPage != null && !htmlPage.equals("")) 
    {
        baseUrl += htmlPage;
        webView.loadUrl(baseUrl);
    } else {
      
      // Restore the state
      if (savedInstanceState != null) 
      {
          webView.restoreState(savedInstanceState);
      } else 
      {
      
        webView.loadUrl(getString(R.string.Html37948_webview_content));}
    }

    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
    // LifecycleHelper gets the content container with AdPosition.NONE here, and the start, stop,
    // resume, pause, destroy and back-press events in the methods below.
    LifecycleHelper.onCreate(this, layout, AdPosition.NONE);
    
    AnalyticsTracker.track(this);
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
  
  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    LifecycleHelper.onResume(this);
  }

  @Override
  protected void onPause() { 
    // LifecycleHelper hears of the pause before super.onPause(), while the WebView and cookie
    // timer are paused after it.
    LifecycleHelper.onPause(this);
    super.onPause();
    invokeWebViewMethod("onPause");
   //Stop the timer which is syncing cookies
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onDestroy() {
    LifecycleHelper.onDestroy(this);
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed() {
    LifecycleHelper.onBackPressed(this);
    super.onBackPressed();
  }
  
  /**
   * Looks up a public no-argument WebView method by name and calls it; a missing method or a
   * failing call is swallowed so the lifecycle callback still completes.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        if (method != null) {
          method.invoke(webView);
        }
      } catch (NoSuchMethodException ignore) {
        // Ignore this.
      } catch (IllegalAccessException ignore) {
      } catch (InvocationTargetException ignore) {
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView's back/forward list in the bundle that onCreate hands to restoreState
    // when no page extra is given.
    webView.saveState(outState);
  }

  WebView webView;

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
    // Id 0 is built by DialogFactory; any other id gets the Activity default.
    case 0:
      dialog = DialogFactory.createDialog(this);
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
    ActionBarHelper.addMenuItems(inflater, menu);

    // Initialize the reference to the action item and
    // initialize the progress to be visible or not
    // based on the current state
    refreshItem = menu.findItem(R.id.refresh);
    // Reapplies a spinner that showProgress could not set while refreshItem was still null.
    if (this.progressVisible) {
        showProgress();
    }
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int itemId = item.getItemId();
      switch (itemId) {
  	      case R.id.refresh:
  	    	if (webView != null) {
  	    		webView.reload();
  	    	}
  	    	// Counts as handled even when webView is null, so refresh never reaches
  	    	// ActionBarHelper or the superclass.
  	    	handled = true;
  	
  	            break;
  	        default:
  	      if (ActionBarHelper.handleMenuItem(this, item)) {
  	        handled = true;
  	      } else {
  		      handled = super.onOptionsItemSelected(item); 
  	      }
      }
      return handled;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // Back first walks the WebView history; only when canGoBack() is false does the key reach the
    // default handling that leads to onBackPressed.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    	webView.goBack();
    	handled = true;
    } else {
    	handled = super.onKeyDown(keyCode, event); 
    }
    return handled;
  }
    
  private static final String NAVIGATION_PAGE =
      "com.lorvilix.karim.gratuit.NAVIGATION_PAGE";
  
  private boolean zoomEnabled = true;
  
  private static GalleryHelper mIconProvider = new GalleryHelper();

    static class DownloadListener37948 implements DownloadListener {
        private Context context;

        DownloadListener37948(Activity a) {
            context = a;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // Only the URL goes into the intent, so the system picks the handling app from that
            // URI alone.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app opens this URL: the page stays as it is.
            }
        }
    }

    private class ChromeClient37948 extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Grants every origin's location request at once with allow true and retain false, so
            // no prompt is shown and the origin is asked about again on its next request.
            callback.invoke(origin, true, false);
        }
    }

    private class ViewClient37948 extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressVisible = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressVisible = false;
            hideProgress();
            // Flushes cookies to storage at the end of each page load, on top of the timer started
            // in onResume.
            CookieSyncManager.getInstance().sync();
            setTitle(view.getTitle());
        }
    }
}
