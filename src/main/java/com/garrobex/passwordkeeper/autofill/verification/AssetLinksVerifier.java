/*
 * verify starts a new thread for each call, and check does the work on it. check gathers the app's
 * certificate fingerprints from the package manager, gets the domain's statement list through
 * fetch, and scans that list for a matching statement. The handler hands the outcome back to the
 * main thread. A verdict goes to onResult; any exception goes to onError, whether it comes from
 * the package lookup, the download or JSON parsing. The package manager and the handler are the
 * only state that calls share.
 */
package com.garrobex.passwordkeeper.autofill.verification;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks through Digital Asset Links that a web domain vouches for an app: the domain's
 * https://DOMAIN/.well-known/assetlinks.json has to hold a statement that grants the scope's
 * relation to the app's package with the SHA-256 fingerprint of each of its signing
 * certificates. The check runs on a thread of its own; the callback is called on the main thread.
 */
public class AssetLinksVerifier {
    private final PackageManager packageManager;
    /**
     * Bound to the main looper, so posted callbacks run on the main thread whichever thread
     * created the verifier.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AssetLinksVerifier(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public static AssetLinksVerifier create(PackageManager packageManager) {
        return new AssetLinksVerifier(packageManager);
    }

    public void verify(final VerificationScope scope, final VerificationRequest request, final VerificationCallback<VerificationResult> callback) {
        new Thread(() -> {
            try {
                VerificationResult result = check(scope, request);
                handler.post(() -> callback.onResult(result));
            } catch (Exception e) {
                // The exception is the second format argument after the domain; an unknown
                // package, a non-200 reply or a body that is not a JSON array all end here.
                handler.post(() -> callback.onError("Asset links of %s could not be checked: %s", request.domain, e));
            }
        }).start();
    }

    /**
     * The app is verified only if one statement on its own lists every signing certificate;
     * fingerprints spread over two statements don't count.
     */
    private VerificationResult check(VerificationScope scope, VerificationRequest request) throws Exception {
        Set<String> fingerprints = new HashSet<>();
        for (Signature signature : packageManager.getPackageInfo(request.packageName, PackageManager.GET_SIGNATURES).signatures) {
            fingerprints.add(fingerprint(signature.toByteArray()));
        }
        // A top level that is not a JSON array throws here, so the caller gets onError rather than
        // an unverified result.
        JSONArray statements = new JSONArray(fetch(request.domain));
        for (int i = 0; i < statements.length(); i++) {
            // optJSONObject gives null for elements that are not objects, so such entries are
            // skipped instead of failing the check.
            JSONObject statement = statements.optJSONObject(i);
            JSONObject target = statement != null ? statement.optJSONObject("target") : null;
            if (target == null || !contains(statement.optJSONArray("relation"), scope.relation)
                    || !"android_app".equals(target.optString("namespace"))
                    || !request.packageName.equals(target.optString("package_name"))) {
                continue;
            }
            JSONArray listed = target.optJSONArray("sha256_cert_fingerprints");
            Set<String> certs = new HashSet<>();
            for (int j = 0; listed != null && j < listed.length(); j++) {
                // Upper-cased so a lower-case listed fingerprint still matches the upper-case form
                // built by fingerprint; the listed form must still use colons.
                certs.add(listed.optString(j).toUpperCase(Locale.US));
            }
            // Without the emptiness test, an app with no signatures would match any statement,
            // since containsAll of an empty set is true.
            if (!fingerprints.isEmpty() && certs.containsAll(fingerprints)) {
                return new VerificationResult(true, null);
            }
        }
        return new VerificationResult(false, "no statement grants " + scope.relation + " to " + request.packageName + " with its certificate");
    }

    private static boolean contains(JSONArray values, String value) {
        // A missing relation array counts as not containing the value.
        for (int i = 0; values != null && i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the SHA-256 of the certificate in upper-case hex, the bytes separated by colons.
     */
    private static String fingerprint(byte[] certificate) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The 32 digest bytes become 32 hex pairs joined by 31 colons; bytes 0x0A, 0xFF start the
        // string as 0A:FF.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            if (hex.length() > 0) {
                hex.append(':');
            }
            // %02X keeps the leading zero and formats a negative byte as unsigned, so -1 gives FF.
            hex.append(String.format(Locale.US, "%02X", b));
        }
        return hex.toString();
    }

    /**
     * Redirects are not followed: the statement has to be served by the domain itself.
     */
    private static String fetch(String domain) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + domain + "/.well-known/assetlinks.json").openConnection();
        connection.setInstanceFollowRedirects(false);
        // Ten seconds for connecting and for each read, so a silent server ends in onError instead
        // of holding the thread indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            // With redirects off, a 3xx reply arrives here as its own code and fails like any
            // other non-200 reply.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
