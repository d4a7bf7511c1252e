package com.garrobex.passwordkeeper.formfill;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's side of an accessibility service, for the parts Robolectric leaves to the
 * connection with the system: the service info (built from the manifest's meta-data XML, as the
 * system builds it) and the node that has input focus in the active window. Window events carry
 * fresh node trees of the screen in front, as the system sends them.
 */
@Implements(AccessibilityService.class)
public class AccessibilityHost extends ShadowAccessibilityService {
    private AccessibilityServiceInfo info;

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        if (info == null) {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName());
            ResolveInfo service = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
            info = ReflectionHelpers.callConstructor(AccessibilityServiceInfo.class,
                    ClassParameter.from(ResolveInfo.class, service), ClassParameter.from(Context.class, app));
        }
        return info;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        this.info = info;
    }

    /** The node of the active window that has input focus, or null. */
    @Implementation
    protected AccessibilityNodeInfo findFocus(int focus) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null ? null : focused(root);
    }

    private static AccessibilityNodeInfo focused(AccessibilityNodeInfo node) {
        if (node.isFocused()) {
            return AccessibilityNodeInfo.obtain(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focused(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Brings the screen to the front: it becomes the active window and its window event is sent.
     * Nodes tell their window only to a service whose info has flagRetrieveInteractiveWindows.
     */
    public void front(AccessibilityService service, Screen screen) {
        boolean windows = (getServiceInfo().flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) != 0;
        setRootInActiveWindow(screen.tree(windows));
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(screen.packageName);
        ShadowAccessibilityRecord record = Shadow.extract(event);
        record.setSourceNode(screen.tree(windows));
        record.setWindowId(screen.windowId);
        service.onAccessibilityEvent(event);
    }

    /**
     * The window of an app as the accessibility nodes show it: a layout, and for a login screen a
     * username and a password field; ACTION_SET_TEXT sets a field's text, as the app's view does.
     */
    public static class Screen {
        final String packageName;
        final int windowId;
        final boolean login;
        public String username = "";
        public String password = "";

        public Screen(String packageName, int windowId, boolean login) {
            this.packageName = packageName;
            this.windowId = windowId;
            this.login = login;
        }

        AccessibilityNodeInfo tree(boolean windows) {
            AccessibilityWindowInfo window = null;
            if (windows) {
                window = AccessibilityWindowInfo.obtain();
                ShadowAccessibilityWindowInfo shadowWindow = Shadow.extract(window);
                shadowWindow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
                shadowWindow.setId(windowId);
            }
            AccessibilityNodeInfo root = node("android.widget.FrameLayout", 0, window);
            if (login) {
                AccessibilityNodeInfo user = node("android.widget.EditText",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, window);
                user.setText(username);
                user.setFocused(true);
                ((ShadowAccessibilityNodeInfo) Shadow.extract(user)).setOnPerformActionListener((action, args) ->
                        action == AccessibilityNodeInfo.ACTION_SET_TEXT && (username = text(args)) != null);
                AccessibilityNodeInfo pass = node("android.widget.EditText",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, window);
                pass.setPassword(true);
                ((ShadowAccessibilityNodeInfo) Shadow.extract(pass)).setOnPerformActionListener((action, args) ->
                        action == AccessibilityNodeInfo.ACTION_SET_TEXT && (password = text(args)) != null);
                ShadowAccessibilityNodeInfo shadowRoot = Shadow.extract(root);
                shadowRoot.addChild(user);
                shadowRoot.addChild(pass);
            }
            return root;
        }

        private AccessibilityNodeInfo node(String className, int inputType, AccessibilityWindowInfo window) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setPackageName(packageName);
            node.setClassName(className);
            node.setInputType(inputType);
            node.setEnabled(true);
            ReflectionHelpers.setField(node, "mWindowId", windowId);
            if (window != null) {
                ((ShadowAccessibilityNodeInfo) Shadow.extract(node)).setAccessibilityWindowInfo(window);
            }
            return node;
        }

        private static String text(android.os.Bundle args) {
            return String.valueOf(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        }
    }
}
