package com.garrobex.passwordkeeper;

import static com.garrobex.data.Answers.passwordRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** Opening a record's website in the app or in the browser. */
@RunWith(RobolectricTestRunner.class)
public class OpenWebsiteTest {
    private final Device device = new Device();

    @Test
    public void openWebsiteInTheAppOrTheBrowser() {
        InstalledApps.installBrowser("com.example.browser", "Browser");
        OpenVault.open(device, passwordRecord("Bank", "bank.example/login", "alice", "s3\"cret"));

        Activity web = openWebsite("Bank", "bank.example/login", DialogInterface.BUTTON_POSITIVE);
        WebView view = webView(web);
        ShadowWebView page = shadowOf(view);
        assertEquals("https://bank.example/login", page.getLastLoadedUrl());
        // The fill script reports back through the bridge it is given.
        assertTrue(page.getJavascriptInterface("Android") instanceof WebViewActivity.JavascriptBridge);
        // The page has loaded: the web engine tells the activity's client.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("lastTextField.value = \"alice\";"));
        assertTrue(script, script.contains("f[i].value = \"s3\\\"cret\";"));

        openWebsite("Bank", "bank.example/login", DialogInterface.BUTTON_NEUTRAL);
        Intent browse = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://bank.example/login", browse.getDataString());
    }

    @Test
    public void loginIsFilledOnlyOnTheRecordsSiteOverHttps() {
        OpenVault.open(device, passwordRecord("Bank", "https://bank.example/", "alice", "pw1"));
        // The user follows a link to another site before the page has loaded.
        assertEquals(null, loadInApp(false, "https://other.example/"));
        device.back();
        // A redirect to a subdomain of the site is followed.
        String script = loadInApp(true, "https://login.bank.example/");
        assertTrue(script, script.contains("\"alice\""));
        device.back();
        // A redirect to a plain http page is not filled.
        assertEquals(null, loadInApp(true, "http://bank.example/"));
    }

    @Test
    public void theOpenWebsiteSettingSkipsTheQuestion() {
        InstalledApps.installBrowser("com.example.browser", "Browser");
        OpenVault.open(device, passwordRecord("Bank", "https://bank.example/", "alice", "pw1"));
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("pref_open_website_in", "2").commit();
        Steps.tap(OpenVault.detail(device, "Bank"), "https://bank.example/");
        Device.idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("https://bank.example/", shadowOf(Device.app()).getNextStartedActivity().getDataString());

        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("pref_open_website_in", "1").commit();
        Steps.tap(device.top(), "https://bank.example/");
        assertTrue(device.settle() instanceof WebViewActivity);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /**
     * Opens the record Bank's website in the app; the page goes to the address (by a redirect or by
     * the user's navigation) and finishes loading. Returns the fill script run, or null.
     */
    private String loadInApp(final boolean redirect, String address) {
        Activity web = openWebsite("Bank", "https://bank.example/", DialogInterface.BUTTON_POSITIVE);
        WebView view = webView(web);
        final Uri url = Uri.parse(address);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        client.onPageFinished(view, address);
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** Taps the website on the record's detail and answers the question how to open it. */
    private Activity openWebsite(String title, String website, int button) {
        Steps.tap(OpenVault.detail(device, title), website);
        Device.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return device.settle();
    }

    private static WebView webView(Activity web) {
        return (WebView) ((ViewGroup) web.findViewById(R.id.webview_container)).getChildAt(0);
    }

    @Test
    public void aPlainHttpWebsiteIsNotFilled() {
        OpenVault.open(device, passwordRecord("Bank", "http://bank.example/", "alice", "pw1"));
        Activity web = openWebsite("Bank", "http://bank.example/", DialogInterface.BUTTON_POSITIVE);
        WebView view = webView(web);
        ShadowWebView page = shadowOf(view);
        assertEquals("http://bank.example/", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        assertEquals(null, page.getLastEvaluatedJavascript());
    }
}
