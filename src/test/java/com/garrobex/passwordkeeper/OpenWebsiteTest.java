package com.garrobex.passwordkeeper;

import static com.garrobex.data.Answers.passwordRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Opening a record's website in the app or in the browser (issue 7). */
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

    /** Taps the website on the record's detail and answers the question how to open it. */
    private Activity openWebsite(String title, String website, int button) {
        OpenVault.tap(OpenVault.detail(device, title), website);
        Device.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return device.settle();
    }

    static WebView webView(Activity web) {
        return (WebView) ((ViewGroup) web.findViewById(R.id.webview_container)).getChildAt(0);
    }
}
