/*
 * Hosts one WebView page under an action bar. onCreate sets up the view and decides between an
 * explicit page, restored history and a default URL. The nested clients push load start and finish
 * back into the activity. The showProgressOnMenu flag links those callbacks to the refresh menu
 * item, which may be created before or after loading starts. Lifecycle callbacks pause and resume
 * the WebView and cookie syncing, and CookieSyncManager.createInstance in onCreate has to precede
 * every later getInstance call.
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

public class Html37959 extends SherlockActivity
{
    /**
     * Static, so every instance of this activity shares one loader.
     */
    private static GalleryHelper iconLoader = new GalleryHelper();
    /**
     * Null until onCreateOptionsMenu runs, so the progress methods check it before use.
     */
    private MenuItem refreshItem;
    WebView webView;
    /**
     * onCreate applies this one value to built-in zoom, zoom support, overview mode and wide
     * viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * The constructor sets -1 as the "not yet fetched" mark, so the first onCreate always asks
     * ActionBarHelper for the id.
     */
    int themeId;
    /**
     * Read only in onCreate before the first load, so later changes do not reach the WebView
     * settings.
     */
    boolean geolocationEnabled = false;
    private int cachedValue = -1;
    boolean isReady = false;
    /**
     * True while a page loads; set and cleared by the WebView client and read when the menu is
     * created.
     */
    boolean showProgressOnMenu = false;

    public Html37959()
    {
        this.themeId = -1;
    }

    // Calls a no-argument WebView method by name; failures are ignored.
    private void invokeWebViewMethod(String name)
    {
        // The null check covers calls before onCreate assigns webView; a runtime WebView without
        // the named method ends in the NoSuchMethodException branch and nothing is called.
        if(this.webView != null)
            try
            {
                Method m = WebView.class.getMethod(name);
                m.invoke(this.webView);
            }
            catch(NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
    }

    /**
     * Puts an indeterminate progress layout in place of the refresh icon; hideProgress passes null
     * to restore it.
     */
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
    public void onBackPressed()
    {
        // The helper runs before super.onBackPressed, which can finish the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which looks up webView1 and contentLayout in this layout.
        setContentView(R.layout.html37959);

        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null){
            ActionBarHelper.setIcon(supportActionBar, iconLoader.getIcon(this, "gallery"));
        }

        // Must run before CookieSyncManager.getInstance in onPause, onResume or onPageFinished,
        // which throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        this.webView = ((WebView) this.findViewById(R.id.webView1));

        this.webView.setWebChromeClient(new Html37959ChromeClient());

        if (this.geolocationEnabled == true)
            this.webView.getSettings().setGeolocationEnabled(true);

        this.webView.setWebViewClient(new Html37959WebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL files go in the app's private databases directory; a package named p gives
        // /data/data/p/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // setPluginState arrived in API 8; devices on API 7 (ECLAIR_MR1) or lower skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new Html37959DownloadListener(this));

        // getStringExtra gives null when the extra is missing, so this empty value survives only
        // when there is no intent.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");

        // A null or empty extra falls back to restored history, and then to the default URL
        // string.
        if ((navigationPage == null) || (navigationPage.equals("")))
        {
            if (savedInstanceState != null) {
                // Restores the history saved in onSaveInstanceState when the activity is
                // recreated, such as after a rotation.
                this.webView.restoreState(savedInstanceState);
            } else {
                String defaultContent = getString(R.string.Html37959_webview_content);
                this.webView.loadUrl(defaultContent);
            }
        }
        else
        {
            // The extra is appended as is: "/help.html" gives Html37959/help.html under the app's
            // assets, so it must start with a slash.
            navigationPage = "file:///android_asset/Html37959" + navigationPage;
            this.webView.loadUrl(navigationPage);
        }

        LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout), AdPosition.NONE);
        AnalyticsTracker.track(this);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Only id 0 builds a custom dialog; other ids get the default, which is null for ids the
        // framework does not know.
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Extra items are added to the same menu after the WebView menu is inflated.
        ActionBarHelper.addMenuItems(inflater, menu);
        // Kept so the page callbacks can swap its action view later.
        this.refreshItem = menu.findItem(R.id.refresh);
        // Replays the spinner when loading began before the menu existed.
        if (this.showProgressOnMenu)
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
        // Back first steps through WebView history; only with no earlier page does the key reach
        // default handling, which can close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
        {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each branch below overwrites this initial false.
        boolean eventConsumed = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The refresh item counts as handled even when webView is null.
                if (this.webView != null)
                {
                    this.webView.reload();
                }
                eventConsumed = true;
                break;
            default:
                // The helper gets the first try at other items; super is asked only if it returns
                // false.
                eventConsumed = ActionBarHelper.handleMenuItem(this, item);

                if (!eventConsumed) {
                    eventConsumed = super.onOptionsItemSelected(item);
                }
        }
        return eventConsumed;
    }

    @Override
    protected void onPause()
    {
        // Pause order is helper, framework, WebView, then stopping cookie sync; onResume runs the
        // same steps in reverse.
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
        // Stores WebView history in the bundle that onCreate restores from when no page extra is
        // given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        this.getSupportActionBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LifecycleHelper.onStop(this);
    }

    static class Html37959DownloadListener implements DownloadListener {
        private Context context;

        /**
         * Keeps the activity as a Context only to start the viewer activity.
         */
        Html37959DownloadListener(Activity a) {
            context = a;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // The download URL is passed to whatever activity handles ACTION_VIEW for it, so
            // nothing is fetched inside this app.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app opens this URL: the page stays as it is.
            }
        }
    }

    private class Html37959ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Allows location for this origin (true) without keeping the decision (false), so each
            // later request is granted again here.
            callback.invoke(origin, true, false);
        }
    }

    private class Html37959WebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set first so a menu rebuilt during this load also shows the spinner.
            showProgressOnMenu = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgressOnMenu = false;
            hideProgress();
            // Flushes cookies to storage after each loaded page instead of waiting for the
            // periodic sync.
            CookieSyncManager.getInstance().sync();
            // The activity title follows the page's title.
            setTitle(view.getTitle());
        }
    }
}
