/*
 * Runs an in-app browser that opens the site named in the launch intent and fills a stored
 * username and password into the page's login form. The fill happens only while the page is https
 * and the user has stayed on the launch site's host. Windows opened by page script are kept on a
 * stack of WebViews, and only the top one is attached to the container; back navigation and close
 * requests pop it. All WebViews share one chrome client, one credential client, the JavaScript
 * bridge and the navigatedAway flag. The bridge, host and scheme checks, and redirect tracking can
 * set that flag, and once set it stops automatic filling. A menu action can also write the current
 * URL into a field of the record named by the intent, through asynchronous record manager
 * callbacks.
 */
package com.garrobex.passwordkeeper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrobex.data.Field;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.util.PKUtil;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class WebViewActivity extends LockAwareActivity implements RecordManagerListener {
    /**
     * Exposed to page script as the global object Android. The fill script reports its progress
     * through postMessage.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            this.context = c;
        }

        @JavascriptInterface
        public void postMessage(String s) {
            // Only the exact message "done-p" matters; the fill script sends it after filling a
            // password field. It sets navigatedAway so later page loads in this activity are not
            // filled again; every other message is ignored.
            if ((s != null) && (s.equals("done-p"))) {
                navigatedAway = true;
            }
        }
    }

    private static final String TAG = "WebViewActivity";
    private RecordManager recordManager = null;
    private JavascriptBridge javascriptBridge = null;
    /**
     * A single instance serves every WebView on the stack, so its credentials and its pageLoaded
     * flag carry over into popup windows.
     */
    private CredentialWebViewClient credentialClient;
    // When set, credentials are no longer filled in automatically on page load
    private boolean navigatedAway;
    private ChromeClient chromeClient;
    /**
     * The top of the stack is the visible window. Lower entries are openers whose views were
     * removed from the container but not destroyed.
     */
    Stack<WebView> webViewStack;
    RelativeLayout webViewContainer;
    /**
     * The host that navigation is compared against. It starts as the launch site's host and can
     * move to a subdomain through followRedirectHost.
     */
    private String siteHost;
    /**
     * Updated on both page start and page finish. The site info, open in browser and set as
     * website actions use it.
     */
    private String currentUrl;
    private ContentLoadingProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the layout
        setContentView(R.layout.activity_web_view);

        recordManager = RecordManager.getInstance(this);

        // Setup the navigation bar
        Intent launchIntent = getIntent();
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        javascriptBridge = new JavascriptBridge(this);
        chromeClient = new ChromeClient();
        // Either extra may be null. injectCredentials skips filling only when both are null.
        credentialClient = new CredentialWebViewClient(launchIntent.getStringExtra("user_name"), launchIntent.getStringExtra("password"));

        webViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.page_load_progress);

        // createWebView reads chromeClient, credentialClient, javascriptBridge and
        // webViewContainer, so it must run after all four are set above.
        webViewStack = new Stack<WebView>();
        webViewStack.push(createWebView());

        String site = launchIntent.getStringExtra("web_site");

        if(site != null) {
            Uri siteUri = Uri.parse(site);
            if (siteUri.getScheme() == null) {
                // Assume https
                siteUri = Uri.parse("https://" + site);
            }
            siteHost = siteUri.getHost();
            webViewStack.peek().loadUrl(siteUri.toString());
        }
    }

    /**
     * Builds a configured WebView and adds it to the container immediately. Callers that want it
     * to be the only visible view must clear the container first, as onCreateWindow does.
     */
    private WebView createWebView() {
        WebView newWebView = new WebView(this);
        
        // Match the dark theme background
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme", false)) {
            newWebView.setBackgroundColor(getResources().getColor(R.color.primary_base_dark));
        }

        configureSettings(newWebView);
        newWebView.setWebChromeClient(chromeClient);
        newWebView.setWebViewClient(credentialClient);
        newWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webViewContainer.addView(newWebView);

        newWebView.addJavascriptInterface(javascriptBridge, "Android");

        // Enable third party cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookie acceptance is set per WebView, so each popup window needs this call
        // too.
        cookieManager.setAcceptThirdPartyCookies(newWebView, true);

        return newWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings(WebView wv) {
        WebSettings settings = wv.getSettings();

        settings.setGeolocationEnabled(false);
        // Together with setSupportMultipleWindows below, this routes window.open calls into
        // ChromeClient.onCreateWindow instead of loading the new page in the current view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Block mixed content
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is cleared through the top view only. Views are detached from the container
        // before destroy is called on each of them.
        if(!webViewStack.empty()) {
            webViewStack.peek().clearCache(true);
        }
        webViewContainer.removeAllViews();
        while(!webViewStack.empty()) {
            webViewStack.pop().destroy();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is shared by all WebViews of the app. Removing every cookie here means a
        // later visit starts without a session.
        cookieManager.removeAllCookies(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the history of the top window. If that window has no history and a
        // popup is open, the popup is destroyed and its opener is shown again. Otherwise the key
        // falls through to the default handling.
        if(webViewStack.size() > 0) {
            WebView wv = webViewStack.peek();

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (wv.canGoBack()) {
                    wv.goBack();
                    return true;
                } else if(webViewStack.size() > 1) {
                    WebView popped = webViewStack.pop();
                    webViewContainer.removeAllViews();
                    popped.destroy();
                    webViewContainer.addView(webViewStack.peek());
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the browser specific menu options
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem forwardButton = menu.findItem(R.id.action_forward);
        if(forwardButton != null && webViewStack.size() > 0) {
            forwardButton.setVisible(webViewStack.peek().canGoForward());
        }

        MenuItem backButton = menu.findItem(R.id.action_back);
        if(backButton != null && webViewStack.size() > 0) {
            backButton.setVisible(webViewStack.peek().canGoBack());
        }

        // The insert-login item is updated only when a URL is known. With no URL its visibility is
        // left as it was.
        String currentURL = webViewStack.empty() ? null : webViewStack.peek().getUrl();
        if(currentURL != null) {
            Uri urlScheme = Uri.parse(currentURL);
            String currentScheme = urlScheme.getScheme();
            boolean isSecure = (currentScheme != null && currentScheme.equals("https")) ? true : false;

            MenuItem insertLoginButton = menu.findItem(R.id.action_insert_login_info);
            if(insertLoginButton != null) {
                insertLoginButton.setVisible(!isSecure ? false : true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_forward:
                if(webViewStack.size() > 0) {
                    webViewStack.peek().goForward();
                }
                break;

            case R.id.action_back:
                if(webViewStack.size() > 0) {
                    webViewStack.peek().goBack();
                }
                break;

            case R.id.action_reload:
                if(webViewStack.size() > 0) {
                    webViewStack.peek().reload();
                }
                break;

            case R.id.action_site_info:
                if(currentUrl != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.site_info_dialog_title)
                            .setMessage(currentUrl)
                            .setNeutralButton(R.string.copy_to_clipboard, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((PKApplication)WebViewActivity.this.getApplicationContext()).copyToClipboard(currentUrl);
                                    Toast copySuccessToast = Toast.makeText(WebViewActivity.this, R.string.copy_success, Toast.LENGTH_SHORT);
                                    copySuccessToast.setGravity(Gravity.CENTER, 0, 0);
                                    copySuccessToast.show();
                                }
                            })
                            .setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    // Create and show the dialog.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;

            case R.id.action_insert_login_info:
                if(webViewStack.size() > 0) {
                    // Manual filling ignores navigatedAway. The only guard is the https check in
                    // onPrepareOptionsMenu that decides whether this item is visible.
                    credentialClient.injectCredentials(webViewStack.peek());
                }
                break;

            case R.id.action_set_as_website:
                Intent intent = getIntent();
                if(intent.hasExtra("item_id")) {
                    // item_id is stored as a String extra and parsed here. field_id in
                    // onRecordManagerResponse is read as a long extra, so each must be put in the
                    // intent with that type. The result arrives later in onRecordManagerResponse
                    // with GET_RECORD_BY_ID.
                    recordManager.getRecordAsync(Long.parseLong(intent.getStringExtra("item_id")), this);
                }
                break;

            case R.id.action_open_in_browser:
                if(currentUrl != null) {
                    PKUtil.openUrl(this, currentUrl);
                }
                break;
        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The callback is never invoked, so a site's location request gets no answer.
            // Geolocation is also disabled in configureSettings.
            Log.d(TAG, "onGeolocationPermissionsShowPrompt");
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A mismatch is only logged. The new window is still pushed on top of whatever is
            // current.
            if(view != webViewStack.peek()) {
                Log.e(TAG, "Originating window not at the top of the stack");
            }

            // Clearing the container first leaves the new window as the only visible view, because
            // createWebView adds it. Handing it back through the transport message lets WebView
            // load the popup's content into it.
            webViewContainer.removeAllViews();
            webViewStack.push(createWebView());
            ((WebView.WebViewTransport)resultMsg.obj).setWebView(webViewStack.peek());
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // Only the top window can close itself. The window beneath it is reattached and
            // redrawn; a request from any other view is logged and ignored.
            if(view == webViewStack.peek()) {
                webViewStack.pop();
                webViewContainer.removeAllViews();
                view.destroy();
                if(!webViewStack.empty()) {
                    webViewContainer.addView(webViewStack.peek());
                    webViewStack.peek().postInvalidate();
                }
            } else {
                Log.e(TAG, "removing unknown webview");
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(true).show();
            // The result is confirmed right away, so page script continues without waiting for the
            // user to dismiss the dialog.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }
    }

    private class CredentialWebViewClient extends WebViewClient {

        private String username;
        private String password;
        /**
         * Stays false until the first page finishes. Until then, the String overload of
         * shouldOverrideUrlLoading treats every navigation as a redirect of the initial load.
         */
        private boolean pageLoaded = false;

        CredentialWebViewClient(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();

            // A direct navigation to any host other than siteHost stops filling. A redirect may
            // move within the site's domain through followRedirectHost. Returning false always
            // lets the WebView load the URL itself.
            if (!request.isRedirect()) {
                String host = url.getHost();
                if (host == null || siteHost == null || !(host.equals(siteHost))) {
                    navigatedAway = true;
                }
            } else {
                followRedirectHost(url.getHost());
            }

            String scheme = url.getScheme();
            // Independently of the host, any navigation whose scheme is not https also stops
            // filling.
            if (scheme == null || !(scheme.equals("https"))) {
                navigatedAway = true;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri urlUri = Uri.parse(url);

            // Without the redirect flag of the newer overload, navigations before the first
            // finished page are treated as redirects, and later ones are compared against
            // siteHost.
            if(pageLoaded) {
                String host = urlUri.getHost();
                if (host == null || siteHost == null || !(host.equals(siteHost))) {
                    navigatedAway = true;
                }
            } else {
                followRedirectHost(urlUri.getHost());
            }

            String scheme = urlUri.getScheme();
            if (scheme == null || !(scheme.equals("https"))) {
                navigatedAway = true;
            }

            return false;
        }

        // Follows a redirect within the site host or its subdomains; any other host stops automatic filling
        private void followRedirectHost(String host) {
            // With siteHost example.com, a redirect to login.example.com moves siteHost to
            // login.example.com. A later redirect back to example.com then fails both tests and
            // sets navigatedAway. badexample.com never matches, because the suffix test includes
            // the leading dot.
            if (host != null && siteHost != null && (host.equals(siteHost) || host.endsWith("." + siteHost))) {
                siteHost = host;
            } else {
                navigatedAway = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recording the URL at start keeps the site info action pointing at the page being
            // loaded, even before it finishes.
            currentUrl = url;
            progressBar.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the first completed load, after which the String overload stops treating
            // navigations as redirects.
            pageLoaded = true;
            if(view.isShown()) {
                view.postInvalidate();
            }
            progressBar.hide();

            currentUrl = url;

            // The https test is repeated on the finished URL. A page reached without passing
            // through shouldOverrideUrlLoading is still only filled over https.
            if(!navigatedAway && url != null && "https".equals(Uri.parse(url).getScheme())) {
                injectCredentials(view);
            }
        }

        private void injectCredentials(WebView view) {
            // Filling runs when at least one credential is present. The script builder leaves out
            // the missing one.
            if(username != null || password != null) {
                String script = buildFillScript(password, username);

                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }

        // Escapes a value for use inside a double-quoted JavaScript string literal
        private String escapeForJs(String value) {
            String quoted = JSONObject.quote(value);
            // JSONObject.quote escapes the value and wraps it in double quotes, and the substring
            // strips those quotes because the script supplies its own. For example, a"b becomes
            // "a\"b" and then a\"b.
            return quoted.substring(1, quoted.length() - 1);
        }

        /**
         * Note the argument order, password then username. The script walks every form and field,
         * and remembers the last visible text or email field as the username candidate. At the
         * first password field it fills both values, focuses and blurs that field, then stops
         * after the current form. Visibility is judged only by the field's inline style.display.
         */
        private String buildFillScript(String password, String username) {
            String script = "var F,j,f,i;var lastTextField = null;var foundPasswordField = false;F = document.forms;Android.postMessage(\"Number of forms:\" + F.length );for( j=0; j<F.length; ++j ) { f = F[j];Android.postMessage(\"Number of fields in form [\" + j + \"]\" + \":\" + f.length );for( i=0; i<f.length; ++i ) {Android.postMessage(\"Field, type=\" + f[i].type + \" name=\" + f[i].name + \" id=\" + f[i].id + \" r/o=\" + f[i].readonly + \" req=\" + f[i].required + \" dis=\" + f[i].disabled + \" style=\" + f[i].style.display + \" i=\" + i );if( f[i].type.toLowerCase() == \"text\" || f[i].type.toLowerCase() == \"email\" ) {if( f[i].style.display.toLowerCase() != \"none\" ) {Android.postMessage(\"Found text field, potential username\" );lastTextField = f[i];} else {Android.postMessage(\"Ignoring hidden text field\" );}}";

            if(password != null) {
                // This fragment opens the block for a password field and leaves it open. Both
                // branches of this choice and of the username choice must leave the same braces
                // open, because the closing text is appended at the end.
                script += "if( f[i].type.toLowerCase() == \"password\" ) {Android.postMessage(\"Inserting into password field, name=\" + f[i].name );f[i].value = \"" + escapeForJs(password) + "\";";
            } else {
                script += "if( f[i].type.toLowerCase() == \"password\" ) {Android.postMessage(\"Not inserting into password field, no password specified\" );";
            }

            // The username goes into the last visible text or email field seen before this
            // password field, even in an earlier form. If there is none, only the password is
            // filled.
            script += "if( lastTextField == null ) {Android.postMessage(\"No username field found.\" );} else {";

            if(username != null) {
                script += "Android.postMessage(\"Inserting into username, name=\" + lastTextField.name );lastTextField.value = \"" + escapeForJs(username) + "\";";
            } else {
                script += "Android.postMessage(\"Not inserting into username field, no username specified\" );";
            }

            // Closes the password block and both loops. It then reports done-p when a password
            // field was found, which the bridge turns into navigatedAway, or plain done otherwise.
            script += "}f[i].focus();f[i].blur();foundPasswordField = true;}}if( foundPasswordField ) {break;}}if( foundPasswordField ) {Android.postMessage( \"done-p\" );} else {Android.postMessage( \"done\" );}";

            return script;
        }
    }

    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object data) {
        boolean handled = false;
        // A response that arrives when recordManager is null is dropped but still reported as
        // handled.
        if(recordManager == null) {
            Log.e(TAG, "onRecordManagerResponse: Ignoring late response.");
            handled = true; // Late response, treated as handled
        } else {
            switch (operation) {
                case GET_RECORD_BY_ID:
                    Record record = (Record) data;
                    List<Field> recordFields = record.getFields();
                    boolean webSiteFieldFound = false;

                    // Find target field and assign url to the field
                    Intent intent = getIntent();
                    // When field_id is absent the default is -1, so no field matches unless one
                    // has that id. The website-not-updated toast is shown in that case.
                    long fieldId = intent.getLongExtra("field_id", -1L);
                    for (Field field : recordFields) {
                        if (field.getId() == fieldId) {
                            field.setValue(currentUrl);
                            webSiteFieldFound = true;
                            break;
                        }
                    }

                    // Save field and display success or failure depending on update
                    if(webSiteFieldFound) {
                        record.setFields(recordFields);
                        // Saving reports back through this same listener, so success appears as
                        // the SAVE_RECORD case below. Operations not listed in the switch return
                        // false.
                        RecordManager.getInstance(this).saveRecord(record, this);
                    } else {
                        Toast errorToast = Toast.makeText(WebViewActivity.this, R.string.website_not_updated, Toast.LENGTH_SHORT);
                        errorToast.setGravity(Gravity.CENTER, 0, 0);
                        errorToast.show();
                    }

                    handled = true;
                    break;
                case SAVE_RECORD:
                    // Notify user of successful save
                    Toast updateSuccessfulToast = Toast.makeText(WebViewActivity.this, R.string.website_updated, Toast.LENGTH_SHORT);
                    updateSuccessfulToast.setGravity(Gravity.CENTER, 0, 0);
                    updateSuccessfulToast.show();

                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Failures are only logged; the user sees no message. SubfieldLoadException is logged as a
     * closed database, and every other exception as unknown.
     */
    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable exception) {

        if(recordManager == null) {
            Log.e(TAG, "onRecordManagerResponse: Ignoring late response.");
        } else {
            if(exception instanceof SubfieldLoadException) {
                Log.e(TAG, "Failed async command. RecordManager database is closed. - " + exception.toString());
            } else {
                Log.e(TAG, "Failed async command. Unknown exception thrown! - " + exception.toString());
            }
        }

        return true; // Always reported as handled
    }
}
