/*
 * Shows one web page in a WebView, choosing it from an intent extra that names a file under this
 * screen's asset folder, from saved WebView state, or from a string resource. The WebViewClient
 * subclass reports page starts and finishes, which turn a spinner on the action bar refresh item
 * on and off. The flag showProgressOnMenu carries that state to onCreateOptionsMenu, because a
 * load can begin before the menu exists. Each lifecycle callback is forwarded to LifecycleHelper,
 * and onPause and onResume also pause or resume the WebView and stop or restart cookie syncing.
 * CookieSyncManager.createInstance in onCreate has to run before any of the getInstance calls
 * elsewhere.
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

public class Html37934 extends SherlockActivity 
{

   /**
    * Static, so one GalleryHelper is shared by every instance of this activity; onCreate uses it
    * only to fetch the action bar icon.
    */
   private static GalleryHelper provider = new GalleryHelper();
   /**
    * Stays null until onCreateOptionsMenu runs, which is why showProgress and hideProgress check
    * it first.
    */
   private MenuItem refreshItem;
   /**
    * The value -1 marks the theme as not yet read; onCreate fills it from
    * ActionBarHelper.getThemeId, and onStart switches on the same value.
    */
   int themeIndex = -1;
   private int pendingIndex = -1;
   WebView webView;
   boolean pendingFlag = false;
   /**
    * True from onPageStarted until onPageFinished, so a menu built in the middle of a load still
    * gets the spinner.
    */
   boolean showProgressOnMenu = false;
   /**
    * Starts false, so onCreate turns geolocation on in the settings only if this has been set to
    * true before onCreate reads it.
    */
   boolean geolocationEnabled = false;
   /**
    * One flag drives four settings in onCreate: zoom controls, zoom support, overview mode and
    * wide viewport.
    */
   private boolean zoomEnabled = true;

  /**
  * Invokes a WebView method indirectly through reflection.
  * 
  * @param methodName
  *           The name of the method to invoke.
  */
 private void invokeWebViewMethod(String methodName)
 {
  /*
   * Missing methods and failed calls are ignored.
   */ if (webView != null) {
    try {
     // getMethod finds only a public method with no parameters, and invoke passes none. Where
     // WebView lacks the named method, the lookup throws NoSuchMethodException and the call does
     // nothing. An exception thrown inside the method arrives wrapped in InvocationTargetException
     // and is dropped as well.
     WebView.class.getMethod(methodName).invoke(webView);
    } catch (NoSuchMethodException e) {
     // Ignore
    } catch (IllegalAccessException e) {
     // Ignore
    } catch (InvocationTargetException e) {
     // Ignore
    }
   } 
 }
   
   protected final void showProgress() {
      // Replaces the refresh icon with the indeterminate progress layout. With no menu yet nothing
      // happens, and onCreateOptionsMenu applies the spinner later from showProgressOnMenu.
      if (refreshItem != null)
       refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
     }

    protected final void hideProgress() {
      if (refreshItem != null)
         refreshItem.setActionView(null);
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
    setContentView(R.layout.html37934);  
       
    // A value other than -1 is kept; only the unread state triggers the lookup.
    if (themeIndex == -1)
     themeIndex = ActionBarHelper.getThemeId(this);
    
    final ActionBar ab = getSupportActionBar();
    
    if (ab != null) 
    {
     // The icon is looked up under the key "gallery" through the shared provider, and only when an
     // action bar exists.
     ActionBarHelper.setIcon(ab, provider.getIcon(this, "gallery"));
     switch (themeIndex) 
     {
      case 0:
                  break;
      case 1:
                  break;
      case 2:
                  break;
      case 3:
                  break;
      case 4:
                  break;
     }
    }
    
    /*
     * Create the cookie sync manager.
     */
    CookieSyncManager.createInstance(this);   
    
    /*
     * Find the WebView.
     */
    webView = (WebView) findViewById(R.id.webView1);
    
    /*
     * Set WebView Chrome client.
     */
    webView.setWebChromeClient(new WebChromeClient37934()); 
    
    /*
     * Enable geolocation if enabled.
     */    
    if (geolocationEnabled)
    {
       // Only reached when geolocationEnabled is true; the Chrome client set above then grants
       // every prompt.
       webView.getSettings().setGeolocationEnabled(true);
    } 
    
    /*
     * Set WebView client.
     */ 
    webView.setWebViewClient(new WebViewClient37934()); 
    
    /*
     * Enable JavaScript support in the view.
     */
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    
    /*
     * Enable light touch selection.
     */
    webView.getSettings().setLightTouchEnabled(true);   
    
    /*
     * Turn on Database support for HTML5 applications.
     */
    webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name; for this package it gives
    // "/data/data/com.lorvilix.karim.gratuit/databases/".
    webView.getSettings().setDatabasePath(
      "/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    /*
     * Enabled the plugin infrastructure.
     */
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
    { 
     // ECLAIR_MR1 is API level 7, so plugins are switched on from API level 8 upward, the level
     // that added setPluginState.
     webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    } 
    
    /*
     * Turn on Zoom support on the WebView.
     */
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setSupportZoom(zoomEnabled);
     
    /*
     * On high resolution devices zoom out the displayed content.
     */
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
           
    /*
     * Make sure wide-view port meta tag is used.
     */    
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    /*
     * Set download listener.
     */
    webView.setDownloadListener(new DownloadListener37934(this));
    
    // getStringExtra returns null when the extra is absent, so both null and empty mean that no
    // page was named.
    String url = "";
    Intent intent = getIntent();
    if (intent != null)
    {
     url = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
    }
       
    /*
     * Load the Web page into the view.
     */
    if (url != null && !url.equals(""))
    {           
     url = "file:///android_asset/Html37934" + url;
     webView.loadUrl(url);
    } 
    else 
    {
     // A named page wins over saved state, so after recreation with the same intent the page loads
     // afresh. State is restored only when no page was named; with neither, the string resource
     // supplies the start URL.
     if (savedInstanceState != null) 
     {
      /*
       * Restores the WebView state.
       */
      webView.restoreState(savedInstanceState);
     } 
     else
     {
      /*
       * Load the Web page into the view.
       */
      webView.loadUrl(this.getString(R.string.Html37934_webview_content));
        }
       }
    
    // Runs after the WebView is set up and passes LifecycleHelper the contentLayout container
    // along with AdPosition.NONE.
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
     case 0 : 
      // Dialog id 0 is built by DialogFactory, and every other id gets the default handling.
      dialog = DialogFactory.createDialog(this);
      break;
     default :
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
    /*
     * Inflate the menu.
     */
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);
    ActionBarHelper.addMenuItems(menuInflater, menu);
    // Kept so that the page-load callbacks can reach the item. findItem returns null if the
    // inflated menus have no refresh entry, and the progress methods then do nothing.
    refreshItem = menu.findItem(R.id.refresh);
    
    /*
     * If the progress indicator was already on, show it as needed.
     */
    if (showProgressOnMenu == true)
     showProgress();
    return super.onCreateOptionsMenu(menu);
   }
   
  @Override
  protected void onDestroy()
  {
   LifecycleHelper.onDestroy(this);
   super.onDestroy();
  }
  
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
    /*
     * Process the back event to navigate within the WebView component.
     */
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

     // Back steps through the WebView's history first and consumes the key. Only when there is no
     // earlier page does the key reach the activity, which may then call onBackPressed.
     webView.goBack();
     return true;
    } 
    return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
    boolean result = true;
    switch (item.getItemId()) 
    {
     case R.id.refresh : 
             if (webView != null) 
             {
               // Refresh reloads the current page, and result stays true to report the item
               // handled.
               webView.reload();
             }
             break;
     default : 
             // Other items go to ActionBarHelper first; only when it returns false does the
             // superclass decide the result.
             if (ActionBarHelper.handleMenuItem(this, item) == false)
             {
              result = super.onOptionsItemSelected(item);
             }
             break;
    }
    return result;
   }
   @Override
   protected void onPause() 
   {
    // LifecycleHelper is told before the superclass pauses, and then the WebView is paused and
    // cookie syncing stopped. The getInstance call relies on createInstance from onCreate.
    LifecycleHelper.onPause(this);
    super.onPause();
    
    /*
     * Pauses the WebView.
     */
    invokeWebViewMethod("onPause");
    
    /*
     * Stops the cookie data update.
     */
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
    // Reverses onPause: the superclass first, then the WebView and cookie syncing resume, then
    // LifecycleHelper.
    super.onResume();
    
    /*
     * Resumes the WebView paused during onPause().
     */
    invokeWebViewMethod("onResume");
    
    /*
     * Starts the cookie data update.
     */
    CookieSyncManager.getInstance().startSync();
    
    LifecycleHelper.onResume(this);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
    // The WebView history goes into the same Bundle that onCreate passes to restoreState when no
    // page is named.
    super.onSaveInstanceState(outState);
    /*
     * Saves the state of the WebView.
     */
    webView.saveState(outState);
   }

   @Override
   protected void onStart() {
    super.onStart();
    
    // themeIndex was already set in onCreate, which runs before onStart.
    LifecycleHelper.onStart(this);
    
    ActionBar ab = getSupportActionBar();

    if (ab != null) {
     switch (themeIndex) {
      case 0 :           
       break;
      case 1 :           
       break;
      case 2 :          
       break;
      case 3 :          
       break;
      case 4 :
       break;
     }
    }
   }

   @Override
   protected void onStop() {
    super.onStop();
    LifecycleHelper.onStop(this);
   }

    /**
     * Static, so its only link to the activity is the one passed to the constructor.
     */
    static class DownloadListener37934 implements DownloadListener {
        private Context context;

        DownloadListener37934(Activity a) {
            context = a;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // Every download is handed to whatever app views the URL; the user agent, content
            // disposition, MIME type and length are not used.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app opens this URL: the page stays as it is.
            }
        }
    }

    private class WebChromeClient37934 extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Grants location to every origin that asks. Passing false for retain means the grant
            // is not remembered, so the next request reaches this method again.
            callback.invoke(origin, true, false);
        }
    }

    private class WebViewClient37934 extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the spinner is shown, so a menu created afterwards sees the
            // load in progress.
            showProgressOnMenu = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgressOnMenu = false;
            hideProgress();
            // Writes cookies to storage after each finished page; getInstance relies on
            // createInstance having run in onCreate.
            CookieSyncManager.getInstance().sync();
            // The activity title follows the title of the page that just loaded.
            setTitle(view.getTitle());
        }
    }
}
