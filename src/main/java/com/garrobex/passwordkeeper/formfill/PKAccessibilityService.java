/*
 * Lets an accessibility service read and write login fields in the foreground app's window. State
 * that outside callers use sits in static fields (autofiller, serviceActive, focusRequested) and
 * is reached through static methods. Window-state events tell the state machine which package is
 * in front and whether it is one of the listed browser packages. They also re-click an input node
 * that captureFocus saved, once that node's window comes back. getUrl looks for a URI-type
 * EditText, while getUsernamePassword and fillUsernamePassword share findCredentialFields, which
 * pairs each password field with the last text field seen before it.
 */
package com.garrobex.passwordkeeper.formfill;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.InputTypeChecks;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * Accessibility service - used for form fill.
 */

public class PKAccessibilityService extends AccessibilityService {

    /**
     * Created in onCreate and set to null in onDestroy; it is static so injectCredentials can
     * reach it without a service instance, and that method checks it for null first.
     */
    private static AccessStateMachine autofiller;

    /**
     * Input-focused node held from captureFocus until the next window-state event for the same
     * window id; this service owns it and recycles it when it is replaced or used.
     */
    private AccessibilityNodeInfo focusedNode;

    /**
     * Set to true only in onServiceConnected when PKUtil.isBlackBerry() returns true; the finally
     * block in onDestroy resets it.
     */
    private static boolean serviceActive = false;

    /**
     * Set by captureFocus and cleared by clearFocusRequest; its value is passed to
     * autofiller.setInjectPending when the saved node is clicked.
     */
    private static boolean focusRequested = false;

    /**
     * isChromeBrowser matches these exactly, so any package not listed reaches setTarget as a
     * non-browser.
     */
    private static final String[] browserPackages = new String[]{
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs onCreate before onServiceConnected, so the machine exists when
        // onServiceConnected may call onAccessibilityOn on it.
        autofiller = new AccessStateMachine(this);
    }

    public static boolean isServiceActive() {
        return serviceActive;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = getServiceInfo();
        info.feedbackType = 8388608;
        // Unless PKUtil.isBlackBerry() returns true, both feedback type and flags are set to zero
        // before the info is written back, replacing the value assigned just above.
        if (!PKUtil.isBlackBerry()) {
            Log.d("AccessService", "Disabling accessibility messages");
            info.feedbackType = 0;
            info.flags = 0;
        }
        setServiceInfo(info);

        // Only on this branch is the service marked active and onAccessibilityOn called, so on
        // other devices isServiceActive stays false and onDestroy skips onAccessibilityOff.
        if (PKUtil.isBlackBerry()) {
            serviceActive = true;
            autofiller.onAccessibilityOn();
        }
    }

    @Override
    public void onDestroy() {
        // The finally block clears serviceActive even if super.onDestroy or onAccessibilityOff
        // throws.
        try {
            super.onDestroy();
            if (autofiller != null) {
                if (serviceActive) { autofiller.onAccessibilityOff(); }
                autofiller = null;
            }
        } finally {
            serviceActive = false;
        }
    }

    /**
     * The record is dropped without notice when the service has not been created yet or has
     * already been destroyed.
     */
    public static void injectCredentials(Record record) {
        if (autofiller != null) {
            autofiller.cacheRecord(record);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        AccessibilityNodeInfo source = event.getSource();
        // Events without a source node are ignored; on every other path the finally block at the
        // end recycles the source.
        if (source == null) {
            return;
        }
        try {
            switch (eventType) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                    AccessibilityWindowInfo windowInfo = source.getWindow();
                    try {
                        // Only application-type windows update the target, and the package name
                        // comes from the event rather than the window.
                        if (windowInfo != null && windowInfo.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                            String pkgName = null;
                            CharSequence appPackage = event.getPackageName();
                            if (appPackage != null) {
                                pkgName = appPackage.toString();
                            }
                            if (pkgName != null) {
                                final boolean isBrowser = isChromeBrowser(pkgName);
                                autofiller.setTarget(pkgName, isBrowser);
                            }
                        }
                        // The click happens only for an event from the saved node's own window, so
                        // events from other windows leave the node waiting. Clearing it afterwards
                        // means each captureFocus call leads to at most one click.
                        if ((focusedNode != null) && (focusedNode.getWindowId() == event.getWindowId())) {
                            // focusedNode will only not be null if we were
                            // waiting for this window to become active.
                            focusedNode.performAction(AccessibilityNodeInfo.ACTION_CLICK, null);
                            focusedNode.recycle();
                            focusedNode = null;
                            autofiller.setInjectPending(focusRequested);
                        }
                    } finally {
                        if (windowInfo != null) {
                            windowInfo.recycle();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        } finally {
            source.recycle();
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Remembers the node that currently has input focus so it can be
     * clicked again once its window becomes active.
     */
    public void captureFocus(boolean gainedFocus) {
        // Any node saved earlier is recycled first, so at most one is held at a time; if findFocus
        // returns null, nothing waits for a window event.
        if (focusedNode != null) {
            focusedNode.recycle();
            focusedNode = null;
        }
        focusedNode = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        this.focusRequested = gainedFocus;
    }

    /**
     * focusedNode is left as is, so a saved node is still clicked on its window's next event, but
     * setInjectPending then receives false.
     */
    public static void clearFocusRequest() {
        focusRequested = false;
    }

    public String getUrl() {
        // Returns null when there is no active root or no URL field; this method recycles the
        // root, and findUrlText recycles each child it fetches.
        String url = null;
        final AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            Log.e("AccessService", "getUrl but no root window");
        } else {
            try {
                url = findUrlText(root, 0);
            } finally {
                root.recycle();
            }
        }
        return url;
    }

    /**
     * Returns the text of the first EditText that passes isUriVariation, searching depth-first. If
     * that EditText has no text it returns null without searching its siblings. WebView subtrees
     * are skipped, and indent does not affect the result.
     */
    private String findUrlText(AccessibilityNodeInfo parent, int indent) {
        String url = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Each fetched child is recycled in the finally block, even on the return paths,
            // because its text has already been copied into a String.
            AccessibilityNodeInfo child = parent.getChild(i);
            if (child == null) {
                continue;
            }
            try {
                final int ct = child.getInputType();
                final CharSequence cn = child.getClassName();

                // Class names must match exactly, so an EditText subclass that reports another
                // class name falls through to the recursive branch.
                if (cn.equals("android.widget.EditText") && InputTypeChecks.isUriVariation(ct)) {
                    // the first matching EditText holds the URL text
                    CharSequence cs = child.getText();
                    if (cs == null) {
                        return null;
                    }
                    return cs.toString();
                } else if (cn.equals("android.webkit.WebView")) {
                    //don't bother looking inside a webview
                } else {
                    if (child.getChildCount() > 0) {
                        // A null from the subtree, including an empty matching EditText inside it,
                        // lets this loop go on to later siblings.
                        url = findUrlText(child, indent + 4);
                        if (url != null) {
                            return url;
                        }
                    }
                }
            } finally {
                child.recycle();
            }
        }
        return url;

    }

    public FillData getUsernamePassword() {
        Log.d("AccessService", "getUsernamePassword");
        // Stays null only when there is no active root; otherwise packageName is filled in, and so
        // are the label and input type of the text field that comes before the first password
        // field.
        FillData fillData = null;
        final AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            Log.e("AccessService", "getUsernamePassword but no root window");
        } else {
            try {
                fillData = new FillData();
                // find the package name
                final CharSequence appPackage = root.getPackageName();
                if (appPackage != null) {
                    fillData.packageName = appPackage.toString();
                }

                // With set false the walk writes to no node and stops at the first password field.
                findCredentialFields(root, 0, fillData, false, 0);
                // In collect mode, a candidate with no password field after it still supplies the
                // label and input type.
                if (fillData.node != null) {
                    fillData.username = getUsernameLabel(fillData.node);
                    fillData.usernameInputType = fillData.node.getInputType();
                    fillData.node.recycle();
                    fillData.node = null;
                }
            } finally {
                root.recycle();
            }
        }
        return fillData;
    }

    public void fillUsernamePassword(Record creds) {
        Log.d("AccessService", "setUsernamePassword");
        PKApplication app = (PKApplication) getApplicationContext();
        // The event is sent before the root check, so it is recorded even when nothing gets
        // filled.
        app.sendEvent(app.createEvent("pkAutofillInject"));
        final AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            Log.e("AccessService", "setUsernamePassword - no root window");
        } else {
            try {
                final String password = creds.getFieldValue(FieldType.PASSWORD);
                final String username = creds.getFieldValue(FieldType.USERNAME);

                // Will not fill either field if there is no credential data for it.
                if ((password == null) && (username == null)) {
                    Log.d("AccessService", "setUsernamePassword - nothing to inject");
                    // Returning inside try still runs the finally block, so the root is recycled.
                    return;
                }

                FillData fillData = new FillData();
                fillData.username = username;
                fillData.password = password;

                // Example: for text A, password P1, text B, password P2 in tree order, A is filled
                // before P1 and B before P2, and the walk returns 2.
                final int numberFilled = findCredentialFields(root, 0, fillData, true, 0);

                if (fillData.node != null) {
                    // If a password field was found, any candidate still held is a text field
                    // after it and is only recycled, not filled; with no password field, the last
                    // text field seen gets the username.
                    if (numberFilled == 0) {
                        // no password field was found:
                        // fill the username field cached in fillData
                        fillUsername(fillData.node, fillData.username);
                    }
                    fillData.node.recycle();
                    fillData.node = null;
                }
            } finally {
                root.recycle();
            }
        }
    }

    /**
     * Fill username into EditText node if possible.
     *
     * @param node     Node contains EditText.
     * @param username Username to fill.
     */
    private void fillUsername(AccessibilityNodeInfo node, String username) {
        // A null username writes nothing to the field.
        if (username == null) {
            Log.d("AccessService", "Username is empty");
            return;
        }

        // Match numeric username to numeric-only field
        if (InputTypeChecks.hasNumberClassBit(node.getInputType())) {
            // Example: "abc12" meant for a field of the number class shows a toast and leaves the
            // field unchanged.
            if (PKUtil.containsNonDigit(username)) {
                Toast toast = Toast.makeText(this, R.string.alpha_username_into_numeric, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }

        if (node.isEnabled()) {
            // -1 means no limit; with a limit of 8, a 10-character username shows a toast instead
            // of setting the text.
            int maxTextLength = node.getMaxTextLength();
            if (maxTextLength == -1 || username.length() <= maxTextLength) {
                Bundle args = new Bundle();
                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, username);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            } else {
                Toast toast = Toast.makeText(this, R.string.accessibility_username_too_long, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        } else {
            Log.d("AccessService", "Username not editable");
            return;
        }
    }

    /**
     * Attempt to get the label associated with the input field
     */
    private String getUsernameLabel(AccessibilityNodeInfo child) {
        String usernameLabel;
        // Reads the node text first, falling back to the content description when the text is
        // null.
        CharSequence cs = child.getText();
        if (cs == null) {
            cs = child.getContentDescription();
        }
        if (cs != null) {
            usernameLabel = cs.toString();
            String lcLabel = usernameLabel.toLowerCase();
            // The check is case-insensitive through the lower-cased copy: "Email address" gives
            // null, while "Member ID" is returned as it is.
            if (lcLabel.contains("email") || lcLabel.contains("phone") || lcLabel.contains("username")) {
                //stick with the default
                usernameLabel = null;
            }
        } else {
            usernameLabel = null;
            Log.d("AccessService", "Missing Username Input type:" + child.getInputType());
            Log.d("AccessService", "Missing Username Class Name:" + child.getClassName());
            Log.d("AccessService", "Missing Username Content Description:" + child.getContentDescription());
        }

        return usernameLabel;
    }

    /**
     * Walks the tree depth-first, parent before children. fillData.node holds the latest username
     * candidate, and numberFilled counts password fields reached, whether or not they were
     * written, carried through each recursive call and returned to the caller.
     */
    private int findCredentialFields(AccessibilityNodeInfo parent, int indent, FillData fillData, boolean set, int numberFilled) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo child = parent.getChild(i);
            if (child == null) {
                continue;
            }
            // true while the child is kept as the username candidate and must not be recycled here
            boolean found = false;
            try {
                final int ct = child.getInputType();

                // A node counts as a password field if it is flagged as one or its input type is a
                // password type.
                if (child.isPassword() || InputTypeChecks.isAnyPasswordType(ct)) {
                    // a password field: handle the username candidate seen before it
                    if (fillData.node != null) {
                        if (set) {
                            // fill username field
                            fillUsername(fillData.node, fillData.username);
                        } else {
                            // collect the username label and input type
                            fillData.username = getUsernameLabel(fillData.node);
                            fillData.usernameInputType = fillData.node.getInputType();
                        }

                        // Recycling the used candidate means a later password field only pairs
                        // with a text field seen after this one.
                        fillData.node.recycle();
                        fillData.node = null;
                    }

                    // fill password field
                    if (set && fillData.password != null) {
                        // Match alphabetic password to numeric-only field
                        if (InputTypeChecks.hasNumberClassBit(child.getInputType())
                                && PKUtil.containsNonDigit(fillData.password)) {
                            Toast toast = Toast.makeText(this, R.string.alpha_password_into_numeric, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (child.isEnabled()) {
                            // Check the password length against the maxTextLength of the node
                            int maxTextLength = child.getMaxTextLength();
                            // Example: with a limit of 6, a 10-character password shows a toast
                            // and the field is left as it is.
                            if (maxTextLength != -1 && fillData.password.length() > maxTextLength) {
                                Toast toast = Toast.makeText(this, R.string.accessibility_password_too_long, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                Bundle args = new Bundle();
                                args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, fillData.password);
                                child.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                            }
                        } else {
                            Log.d("AccessService", "Password not editable");
                        }
                    }

                    // state update
                    numberFilled++;
                    // filling stops after two password fields, collecting after one
                    if ((!set && numberFilled >= 1)
                            || (set && numberFilled >= 2)) {
                        // The child is not a candidate here, so the finally block still recycles
                        // it.
                        return numberFilled;
                    }
                } else if ((InputTypeChecks.isWebTextType(ct) || InputTypeChecks.hasTextClassBit(ct))
                        && !InputTypeChecks.isAnyPasswordType(ct)
                        && !InputTypeChecks.isUriVariation(ct)) {
                    // remember the latest candidate for the username field
                    if (fillData.node != null) {
                        fillData.node.recycle();
                    }
                    // Ownership passes to fillData, and found stops the finally block from
                    // recycling the node.
                    fillData.node = child;
                    found = true;
                }

                // Children of every node are searched, password fields and candidates included;
                // the same stop limits are checked after each subtree so an early stop returns all
                // the way up.
                if (child.getChildCount() > 0) {
                    numberFilled = findCredentialFields(child, indent + 4, fillData, set, numberFilled);
                    if (set && numberFilled >= 2 || !set && numberFilled >= 1) {
                        return numberFilled;
                    }
                }
            } finally {
                if (!found) {
                    child.recycle();
                }
            }
        }
        return numberFilled;
    }

    private boolean isChromeBrowser(String pkgName) {
        // Linear exact match over the short list; a null name would simply match nothing.
        boolean browser = false;
        for (String pkg : browserPackages) {
            if (pkg.equals(pkgName)) {
                browser = true;
                break;
            }
        }
        return browser;
    }

}
