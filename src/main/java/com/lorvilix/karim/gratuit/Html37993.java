/*
 * Shows one WebView page, taken from one of three sources: an asset page named by the launching
 * intent, state saved by an earlier instance, or a default URL from string resources. onCreate
 * configures the view and attaches three inner helpers. A view client keeps every link inside the
 * view, a download listener passes download URLs to another app, and a chrome client sets the
 * action-bar title and drives the refresh item's spinner. The progressVisible flag is shared by
 * the chrome client and onCreateOptionsMenu, because progress can arrive before the menu exists.
 * Lifecycle callbacks forward to LifecycleHelper and pause or resume the WebView and cookie
 * syncing along with the activity.
 */
package com.lorvilix.karim.gratuit;

import android.annotation.SuppressLint;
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

public class Html37993 extends SherlockActivity {
    WebView webView;
    private MenuItem refreshItem;
    private int pendingIndex = -1;
    boolean pendingFlag = false;
    /**
     * Shared between the chrome client and onCreateOptionsMenu: it is true while a load sits below
     * 100 percent, so a menu built mid-load can put the spinner back.
     */
    boolean progressVisible = false;
    private static GalleryHelper imageLoader = new GalleryHelper();
    /**
     * With false as written, onCreate leaves WebView geolocation off and every page prompt is
     * answered with a denial.
     */
    boolean geolocationEnabled = false;
    /**
     * Feeds four zoom settings at once, so flipping it turns zoom controls, zoom support, overview
     * mode and wide viewport on or off together.
     */
    private boolean zoomEnabled = true;
    int themeId = -1;
    @Override
    public void onBackPressed() {
                // Reached only when onKeyDown passed the back key on, meaning the WebView had no
                // history left; the helper runs before the default handling finishes the activity.
                LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html37993);
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setIcon(actionBar, imageLoader.getIcon(this, "gallery"));
        }
        // The sync manager must exist before onResume and onPause call getInstance, so it is
        // created here, before any page loads.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClient webChromeClient = new ChromeClient37993();
        webView.setWebChromeClient(webChromeClient);
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ViewClient37993());
        // JavaScript runs and may open windows without a user gesture; the matching lint warning
        // is suppressed on this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // ECLAIR_MR1 is API 7, so the plugin setting is applied only from API 8, where
        // setPluginState first exists.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Handles downloads
        webView.setDownloadListener(new DownloadClient37993(this));
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
        }
        // A non-empty page extra wins even over saved state, so a recreated activity started with
        // it reloads that page and loses its history; saved state comes second, and the string
        // resource is used only on a fresh start.
        if (page!=null && !page.equals("")) {
            page = "file:///android_asset/Html37993" + page;
            webView.loadUrl(page);
        } else if (savedInstanceState!=null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37993_webview_content));
        }
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout, AdPosition.NONE);
        AnalyticsTracker.track(this);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 0 comes from DialogFactory; other ids go to the superclass, which returns null for
        // ids it does not know.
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        ActionBarHelper.addMenuItems(inflater, menu);
        // Stored so showProgress and hideProgress can swap its action view; if a load is already
        // running, the spinner goes on the new item straight away.
        refreshItem = menu.findItem(R.id.refresh);
        if (progressVisible) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView!=null) {
                webView.reload();
            }
            handled = true;
            break;
        default:
            // The superclass is asked only if ActionBarHelper does not take the item.
            if (ActionBarHelper.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item)) {
                handled = true;
            }
            break;
        }
        return handled;
    }
    protected final void showProgress() {
        if (refreshItem!=null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }
    protected final void hideProgress() {
        if (refreshItem!=null) {
            refreshItem.setActionView(null);
        }
    }
    @Override
    protected void onDestroy() {
                LifecycleHelper.onDestroy(this);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // NOTE: must be called manually on WebViews
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
                LifecycleHelper.onResume(this);
    }
    @Override
    protected void onPause() {
                LifecycleHelper.onPause(this);
        super.onPause();
        // NOTE: must be called manually on WebViews
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    private class ViewClient37993 extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link, whatever its scheme,
            // inside this WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
    private class DownloadClient37993 implements DownloadListener {
        Context context;
        public DownloadClient37993(Context context) {
            super();
            this.context = context;
        }
        public void onDownloadStart(String url, String userAgent,
                String disposition, String type, long length) {
            // Only the URL is used; user agent, disposition, MIME type and length are ignored, and
            // whichever app handles ACTION_VIEW for the URI does the fetching.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens this URL: the page stays as it is.
            }
        }
    }
    /**
     * Calls a public no-argument WebView method by name. It is skipped before onCreate sets
     * webView, and a missing method, blocked access or an exception thrown inside it are all
     * swallowed, so the lifecycle callback carries on.
     */
    private void invokeWebViewMethod(String method) {
        if (webView!=null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is used without a check, so this relies on onCreate having run; this Bundle is
        // what onCreate restores when no page extra is given.
        webView.saveState(outState);
    }
    private class ChromeClient37993 extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            getSupportActionBar().setTitle(title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants or denies according to geolocationEnabled, with retain set to false, so
            // nothing is remembered and each request prompts again.
            callback.invoke(origin, geolocationEnabled, false);
        }

        public void onProgressChanged(WebView view, int progress) {
            // Acts only on transitions: for progress 10, 60, 100 the spinner is shown once at 10
            // and hidden once at 100, so repeated callbacks do not reset the action view.
            if (progress<100) {
                if (!progressVisible) {
                    showProgress();
                    progressVisible = true;
                }
            } else {
                if (progressVisible) {
                    progressVisible = false;
                    hideProgress();
                }
            }
        }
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first steps through WebView history; only when no history is left does the key
        // reach the superclass and, from there, onBackPressed.
        if ((keyCode==KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
