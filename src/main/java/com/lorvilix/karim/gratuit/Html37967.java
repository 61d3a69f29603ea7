/*
 * Shows web pages in a WebView inside an action-bar activity, loading a page named by an intent
 * extra, a saved state or a string resource. onCreate sets up the WebView and attaches three
 * helpers: a chrome client that answers location prompts, a page client that shows a spinner on
 * the refresh menu item and copies the page title, and a download listener that hands links to
 * other apps. The page client and onCreateOptionsMenu share the showProgressOnMenu flag, because
 * loading can start before the menu exists. The lifecycle callbacks call LifecycleHelper and pause
 * or resume the WebView and cookie syncing together.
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

public class Html37967 extends SherlockActivity {
    /**
     * Created once in the static block and shared by every instance of this class; onCreate only
     * uses it to fetch the action bar icon.
     */
    private static GalleryHelper imageResolver;
    private int unusedIndex;
    /**
     * Set in onCreateOptionsMenu and null until then, which is why showProgress and hideProgress
     * check it first.
     */
    private MenuItem refreshItem;
    boolean geolocationEnabled;
    boolean pendingFlag;
    /**
     * True from page start to page finish, so a menu built during a load can still show the
     * spinner.
     */
    boolean showProgressOnMenu;
    /**
     * Feeds all four zoom and viewport settings in onCreate; it is true unless changed before
     * onCreate runs.
     */
    private boolean zoomEnabled;

    WebView webView;
    /**
     * A value of -1 means the theme id has not been fetched yet; onCreate fills it in.
     */
    int actionBarStyle;

    public Html37967() {
        this.actionBarStyle = -1;
        this.unusedIndex = -1;
        this.pendingFlag = false;
        this.showProgressOnMenu = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(final String methodName) {
        // Before onCreate the WebView is null and this does nothing. A missing method, an
        // exception inside it or an access failure are all swallowed, so callers get no signal.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (final NoSuchMethodException ex) {}
            catch (final InvocationTargetException ex2) {}
            catch (final IllegalAccessException ex3) {}
        }
    }

    protected final void showProgress() {
        if (this.refreshItem != null) {
            // Swaps the refresh icon for an indeterminate progress layout until hideProgress
            // clears it.
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    protected final void hideProgress() {
        if (this.refreshItem != null) {
            // A null action view brings back the item's normal icon.
            this.refreshItem.setActionView(null);
        }
    }

    @Override
    public void onBackPressed() {
        // The helper runs before super, because the default back handling may finish the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.html37967);
        // The id is fetched only while it still holds the -1 set by the constructor.
        if (this.actionBarStyle == -1) {
            this.actionBarStyle = ActionBarHelper.getThemeId(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setIcon(supportActionBar, Html37967.imageResolver.getIcon(this, "gallery"));
        }
        // This must run before CookieSyncManager.getInstance() is called in onResume, onPause or
        // onPageFinished; getInstance throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html37967ChromeClient());
        // The constructor leaves the flag false, so location stays off unless it is set before
        // onCreate.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new Html37967WebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data folder; for example, package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // setPluginState only exists after ECLAIR_MR1, so older devices skip the call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives built-in controls, zoom support, overview mode and wide viewport
        // together.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new Html37967DownloadListener(this));
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.lorvilix.karim.gratuit.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            final String urlRelative = "file:///android_asset/Html37967" + navigationPage;
            this.webView.loadUrl(urlRelative);
        }
        else if (savedInstanceState != null) {
            // Reads back the history that onSaveInstanceState wrote into this bundle.
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Html37967_webview_content));
        }
        // Runs after the WebView is fully set up and its first page is requested.
        LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout), AdPosition.NONE);
        AnalyticsTracker.track(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Only id 0 builds a dialog here; every other id gets the platform default.
        switch (id) {
            case 0: {
                dialog = DialogFactory.createDialog(this);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        ActionBarHelper.addMenuItems(inflater, menu);
        // Kept so that the page client can swap this item's action view later.
        this.refreshItem = menu.findItem(R.id.refresh);
        // This brings back the spinner when a load started before the menu was built.
        if (this.showProgressOnMenu) {
            this.showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Page history is used up first, and the key reaches the activity only
        // when there is nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts true; only the default branch can clear it.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (this.webView != null) {
                    // With a null WebView nothing reloads, but the item still counts as handled.
                    this.webView.reload();
                    break;
                }
                break;
            }
            default: {
                // The result is false only when neither ActionBarHelper nor the superclass claims
                // the item.
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
                    handled = false;
                    break;
                }
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Pausing goes helper, framework, the WebView's own onPause by reflection, then cookie
        // sync stops; onResume runs in roughly the reverse order.
        LifecycleHelper.onPause(this);
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list into the same bundle that onCreate later hands to
        // restoreState.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        this.getSupportActionBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.onStop(this);
    }

    static {
        // Runs once when the class loads, before any instance uses imageResolver.
        Html37967.imageResolver = new GalleryHelper();
    }

    /**
     * Turns a download request into an ACTION_VIEW intent for the URL; the user agent,
     * disposition, MIME type and length are not used.
     */
    static class Html37967DownloadListener implements DownloadListener {
        private Context context;

        Html37967DownloadListener(Activity a) {
            context = a;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                // The activity passed in is the context, so the viewer opens as a new activity
                // from it.
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app opens this URL: the page stays as it is.
            }
        }
    }

    private class Html37967ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Grants location to this origin without keeping the choice (the third argument is
            // false), so the next request calls here again.
            callback.invoke(origin, true, false);
        }
    }

    private class Html37967WebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showProgress so that a menu built later in the load also
            // shows the spinner.
            showProgressOnMenu = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgressOnMenu = false;
            hideProgress();
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // The activity title follows the title of the loaded page.
            setTitle(view.getTitle());
        }
    }
}
