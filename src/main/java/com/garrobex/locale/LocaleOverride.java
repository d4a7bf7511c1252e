/*
 * Tracks the keyboard's input locale and keeps key shortcuts working in whichever view has focus
 * in a window. One instance is created by init on the main thread; its constructor subscribes to
 * the selected input method subtype setting and to system locale broadcasts, and both funnel into
 * onSubtypeChanged, which reloads shortcut labels under that locale. For each window a
 * WindowFocusTracker follows focus changes and installs a ShortcutKeyDispatcher as the key
 * listener of the focused view, chaining any listener already there, which is read by reflection.
 * It restores the view's listener and focus state when focus moves on or the window detaches.
 */
package com.garrobex.locale;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A manager for those shortcuts that are not natively compatible
 * with physical keyboards that have non QWERTY keys.
 */
public class LocaleOverride
{
    /**
     * Listens to shortcuts triggered by the manager.
     */
    public interface ShortcutListener
    {
        /**
         * Determines whether the key should work as a shortcut.
         * @param keyCode the code of the pressed key
         * @return <code>true</code> to make the key work as a shortcut
         */
        boolean isShortcut(int keyCode);

        /**
         * Handles triggered shortcut.
         * @param keyCode the code of the pressed key
         * @param shortcut the shortcut character for the locale corresponding to
         *                 the key pressed.
         */
        void onShortcut(int keyCode, char shortcut);
    }

    /**
     * Holds the single manager; stays null until init runs, so getInstance returns null before
     * that.
     */
    private static LocaleOverride instance;
    /**
     * Secure setting that changes when the user switches keyboard subtype; the constructor watches
     * it through SettingsObserver.
     */
    private static final Uri selectedSubtypeUri = Settings.Secure.getUriFor("selected_input_method_subtype");
    /**
     * Splits a locale string at '_' or '-': "en_US" gives group 1 "en", group 3 "US" and group 5
     * null, while "de-DE-x" gives "de", "DE" and "x".
     */
    private static final Pattern localePattern = Pattern.compile("^([^_-]*)([_-]([^_-]*)([_-]([^_-]*))?)?");

    /*
     * Warning: this is a private field from View class. It needs to be here to make
     * onKeyListenerField work as intended. This will likely break with new versions
     * of Android and would have to be reviewed.
     */
    private static final Field listenerInfoField;

    /*
     * Warning: this is a private field from View.ListenerInfo class. It needs
     * to be here to make mOnKeyListener field work as intended. This will
     * likely break with new versions of Android and would have to be reviewed.
     */
    private static final Field onKeyListenerField;

    static
    {
        // Locals are used so each static final field is assigned exactly once below, whether or
        // not the lookup throws.
        Field listenerInfo = null;
        Field onKeyListener = null;

        try
        {
            listenerInfo = View.class.getDeclaredField("mListenerInfo");
            listenerInfo.setAccessible(true);
            // The second field is looked up on the declared type of mListenerInfo. If the first
            // lookup fails, both fields stay null; if only this one fails, onKeyListenerField
            // alone is null.
            onKeyListener = listenerInfo.getType().getDeclaredField("mOnKeyListener");
            onKeyListener.setAccessible(true);
        }
        catch (NoSuchFieldException ex)
        {
            ex.printStackTrace();
        }

        listenerInfoField = listenerInfo;
        onKeyListenerField = onKeyListener;
    }

    /*
            EditText classes (that allow longer input than a single line)
            where shortcuts should be inactive.
    */
    private static final Class[] editTextClasses =
    {
        EditText.class,
    };

    /**
     * Returns false for any instance of a listed class, subclasses included, so updateFocus leaves
     * those views' key listeners untouched.
     */
    private static boolean isNonEditText(View view)
    {
        for (Class cls : editTextClasses)
        {
            if (cls.isInstance(view))
                return false;
        }

        return true;
    }

    /**
     * One shortcut key: it handles an event only when matches accepts it and its listener also
     * agrees via isShortcut. fire then reports the key code together with the character the
     * shortcut supplies.
     */
    private abstract static class KeyShortcut
    {
        ShortcutListener callback;
        int keyCode;

        abstract void updateLabel(Resources resources);

        abstract boolean matches(KeyEvent event);

        abstract char getKeyChar();

        boolean handles(KeyEvent event)
        {
            return matches(event) && callback.isShortcut(keyCode);
        }

        public void fire()
        {
            callback.onShortcut(keyCode, getKeyChar());
        }
    }

    /**
     * Offers each key event to primary first; fallback sees it only when primary returns false, so
     * a consumed shortcut never reaches the view's own listener.
     */
    private static class KeyListenerChain implements View.OnKeyListener
    {
        View.OnKeyListener primary, fallback;

        KeyListenerChain(View.OnKeyListener primary, View.OnKeyListener fallback)
        {
            this.primary = primary;
            this.fallback = fallback;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            boolean result = primary.onKey(view, keyCode, event);
            if (!result)
            {
                result = fallback.onKey(view, keyCode, event);
            }
            return result;
        }
    }

    /*
        This listener relies on the fact that immediately after onKeyDown()
        and onKeyLongPress() come onKeyMultiple() and onKeyUp(). If that
        order changes with future Android releases, the handler will stop
        working.
    */
    private static class ShortcutKeyDispatcher implements KeyEvent.Callback, View.OnKeyListener
    {
        List<KeyShortcut> shortcuts;
        KeyShortcut activeShortcut;

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            // KeyEvent.dispatch calls the onKey* callbacks below that match the event's action,
            // using the view's dispatcher state to track long presses.
            return event.dispatch(this, view.getKeyDispatcherState(), view);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // The first shortcut in list order that handles the key wins, and the key down is
            // consumed.
            for (KeyShortcut shortcut : shortcuts)
            {
                if (shortcut.handles(event))
                {
                    activeShortcut = shortcut;
                    return true;
                }
            }
            // Cleared on every unmatched key down, so a shortcut chosen on an earlier press cannot
            // fire on a later key up.
            activeShortcut = null;
            return false;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event)
        {
            // Long presses of the active shortcut key are consumed so they do not reach the
            // chained listener.
            return activeShortcut != null;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            if (activeShortcut != null)
            {
                // The shortcut fires on key up, not key down; clearing it afterward makes one
                // press fire exactly once.
                activeShortcut.fire();
                activeShortcut = null;
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
        {
            // Repeats of the active shortcut key are consumed just like the long press.
            return activeShortcut != null;
        }

        public void clear()
        {
            shortcuts.clear();
            activeShortcut = null;
        }
    }

    private class WindowFocusTracker implements ViewTreeObserver.OnGlobalFocusChangeListener,
            ViewTreeObserver.OnWindowAttachListener, ViewTreeObserver.OnWindowFocusChangeListener
    {
        /**
         * focusedView is the view currently carrying the hooked listener, possibly rootView
         * itself; the saved* fields hold what must be put back when it loses focus.
         */
        ViewGroup rootView;
        View focusedView;

        View.OnKeyListener savedKeyListener;

        int savedImportance;
        int savedDescendantFocusability;
        boolean savedFocusableInTouchMode;
        boolean savedFocusable;

        ShortcutKeyDispatcher keyHandler;
        List<KeyShortcut> shortcuts;

        WeakReference<Window> windowRef;
        LocaleOverride manager;

        boolean detached;
        boolean skipKeyListener;

        List<KeyShortcut> getShortcuts()
        {
            return shortcuts;
        }

        void detach()
        {
            // rootView is set to null at the end, so a second call does nothing.
            if (rootView != null)
            {
                ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                viewTreeObserver.removeOnGlobalFocusChangeListener(this);
                viewTreeObserver.removeOnWindowAttachListener(this);
                viewTreeObserver.removeOnWindowFocusChangeListener(this);
                restoreKeyListener();
                shortcuts.clear();
                keyHandler.clear();
                rootView = null;
                if (windowRef.get() != null)
                {
                    // Removes this tracker from the manager's map only while the window is still
                    // reachable through the weak reference.
                    manager.windowStates.remove(windowRef.get());
                }
            }
        }

        private void restoreKeyListener()
        {
            if (focusedView != null)
            {
                // skipKeyListener means updateFocus found an excluded view and installed nothing,
                // so there is no listener to restore.
                if (skipKeyListener)
                {
                    skipKeyListener = false;
                }
                else
                {
                    if (savedKeyListener != null)
                        focusedView.setOnKeyListener(savedKeyListener);
                    else
                        focusedView.setOnKeyListener(null);
                    savedKeyListener = null;
                }
                // Root focus settings are reverted only when the root itself was the hooked view,
                // because only that branch of updateFocus changed them.
                if (focusedView == rootView)
                {
                    restoreFocusState();
                }
                focusedView = null;
            }
        }

        private void updateFocus(View newFocus)
        {
            // Also runs when both are null, so the root gets hooked even when nothing is focused.
            if (newFocus != focusedView || focusedView == null)
            {
                restoreKeyListener();
                // With no focused child, the root is made focusable and takes focus before its
                // descendants so key events still reach a hooked view; its previous settings are
                // saved first.
                if (newFocus == null || newFocus == rootView)
                {
                    saveFocusState();
                    focusedView = rootView;
                    // Accessibility importance is changed only from AUTO, and restoreFocusState
                    // reverts it only if it is still NO.
                    if(savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
                    {
                        rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                    rootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    rootView.setFocusableInTouchMode(true);
                    rootView.setFocusable(true);
                }
                else
                {
                    focusedView = newFocus;
                }
                if (isNonEditText(focusedView))
                {
                    // The existing listener is read by reflection; restoreKeyListener later puts
                    // it back, or sets null when there was none.
                    savedKeyListener = getOnKeyListener(focusedView);
                    if (savedKeyListener != null)
                    {
                        focusedView.setOnKeyListener(new KeyListenerChain(keyHandler, savedKeyListener));
                    }
                    else
                    {
                        focusedView.setOnKeyListener(keyHandler);
                    }
                }
                else
                {
                    skipKeyListener = true;
                }
            }
        }

        private void saveFocusState()
        {
            savedImportance = rootView.getImportantForAccessibility();
            savedDescendantFocusability = rootView.getDescendantFocusability();
            savedFocusableInTouchMode = rootView.isFocusableInTouchMode();
            savedFocusable = rootView.isFocusable();
        }

        @SuppressLint("WrongConstant")
        private void restoreFocusState()
        {
            if(savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                && focusedView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            {
                rootView.setImportantForAccessibility(savedImportance);
            }
            rootView.setDescendantFocusability(savedDescendantFocusability);
            rootView.setFocusableInTouchMode(savedFocusableInTouchMode);
            rootView.setFocusable(savedFocusable);
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus)
        {
            // Focus changes arriving after the window detached are ignored, since detach has
            // already cleaned up.
            if (!detached)
            {
                updateFocus(newFocus);
            }
        }

        @Override
        public void onWindowAttached()
        {
            detached = false;
        }

        @Override
        public void onWindowDetached()
        {
            detached = true;
            detach();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            if (hasFocus)
            {
                // On regaining window focus, resynchronizes with whichever view now holds focus,
                // or with the root if findFocus returns null.
                updateFocus(rootView.findFocus());
            }
        }
    }

    private static View.OnKeyListener getOnKeyListener(View view)
    {
        Object listenerInfo = null;
        // Returns null when either reflected field could not be found, when the view has no
        // ListenerInfo yet, or when reading fails.
        if (listenerInfoField == null || onKeyListenerField == null)
            return null;
        try
        {
            listenerInfo = listenerInfoField.get(view);
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        }

        Object listener = null;
        if (listenerInfo != null)
        {
            try
            {
                listener = onKeyListenerField.get(listenerInfo);
            }
            catch (IllegalAccessException ex)
            {
                ex.printStackTrace();
            }
        }

        return (View.OnKeyListener) listener;
    }

    private Locale currentLocale;
    private Context context;
    private Resources resources;

    /**
     * Keys are held weakly, so a tracker in this map does not keep its Window alive.
     */
    private WeakHashMap<Window, WindowFocusTracker> windowStates = new WeakHashMap<>();

    private LocaleOverride(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        this.context = context;
        this.resources = this.context.getResources();

        ContentResolver contentResolver = this.context.getContentResolver();
        // Both registrations use the context passed to init and are never undone by the code here.
        contentResolver.registerContentObserver(selectedSubtypeUri, false, new SettingsObserver());

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        BroadcastReceiver localeChangeReceiver = new LocaleChangeReceiver();

        this.context.registerReceiver(localeChangeReceiver, intentFilter);
        // May be null when no subtype is active or its locale string does not parse.
        currentLocale = currentInputLocale();
    }

    private void onSubtypeChanged()
    {
        Locale newLocale = currentInputLocale();
        // A null locale is ignored, so currentLocale keeps the last locale that parsed; an
        // unchanged locale skips the reload.
        if (newLocale != null && !newLocale.equals(currentLocale))
        {
            currentLocale = newLocale;
            runWithLocale(new Callable<Void>()
            {
                @Override
                public Void call()
                {
                    reloadShortcutLabels();
                    return null;
                }
            });
        }
    }

    private Locale currentInputLocale()
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subtype = imm.getCurrentInputMethodSubtype();
        return subtype != null ? parseLocale(subtype.getLocale()) : null;
    }

    /**
     * Every shortcut of every tracked window is relabeled; runWithLocale makes resources resolve
     * against the input locale while this runs.
     */
    private void reloadShortcutLabels()
    {
        for (WindowFocusTracker windowFocusTracker : windowStates.values())
        {
            for (KeyShortcut shortcut : windowFocusTracker.getShortcuts())
            {
                shortcut.updateLabel(resources);
            }
        }
    }

    /**
     * Needs a non-empty language: "fr_CA" gives Locale("fr", "CA"), "fr" gives Locale("fr"), while
     * "_CA" or an empty string gives null.
     */
    private static Locale parseLocale(String str)
    {
        if (!TextUtils.isEmpty(str))
        {
            Matcher matcher = localePattern.matcher(str);
            if (matcher.find())
            {
                String lang = matcher.group(1);
                String country = matcher.group(3);
                String variant = matcher.group(5);

                if (!TextUtils.isEmpty(lang))
                {
                    if (!TextUtils.isEmpty(country))
                    {
                        return !TextUtils.isEmpty(variant)
                                ? new Locale(lang, country, variant)
                                : new Locale(lang, country);
                    }
                    else
                    {
                        return new Locale(lang);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mutates the Configuration object held by resources and pushes it back; a null locale leaves
     * the configuration unchanged.
     */
    private void applyConfigLocale(Locale locale)
    {
        if (locale != null)
        {
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, null);
        }
    }

    private Locale currentConfigLocale()
    {
        return resources.getConfiguration().locale;
    }

    private <T> T runWithLocale(Callable<T> operation)
    {
        // The configuration locale is swapped to the input locale, the operation runs, and the
        // finally block puts the old locale back even if the operation throws.
        Locale old = currentConfigLocale();
        applyConfigLocale(currentLocale);
        try
        {
            return operation.call();
        }
        catch (Exception ex)
        {
            // Any exception from the operation, checked ones included, is rethrown unchecked with
            // the locale in its message.
            throw new RuntimeException("Execution with '" + currentLocale + "' locale failed.", ex);
        }
        finally
        {
            applyConfigLocale(old);
        }
    }

    /*
        Observes the "selected_input_method_subtype" secure setting to detect keyboard locale changes.
     */
    private class SettingsObserver extends ContentObserver
    {
        public SettingsObserver()
        {
            // A Handler built without a Looper binds to the constructing thread's looper; because
            // init enforces the main thread, onChange runs on the main thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            onSubtypeChanged();
        }
    }

    /*
        The BroadcastReceiver handles system locale changes.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onSubtypeChanged();
        }
    }

    /*
     * Ensures the API is called from the main thread.
     */
    private static void checkMainThread()
    {
        // Compares this thread's Looper with the main one; a thread with no Looper returns null
        // here and also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new RuntimeException("ShortcutManager API must only be used from the main thread");
        }
    }

    public static LocaleOverride getInstance()
    {
        checkMainThread();
        return instance;
    }

    public static void init(Context context)
    {
        // The thread check comes first, so a wrong-thread call fails even with valid arguments.
        checkMainThread();
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        // Only one initialization is allowed; a second call throws instead of replacing the
        // existing instance and its registrations.
        if (instance != null)
            throw new IllegalStateException("The instance has already been created");

        instance = new LocaleOverride(context);
    }
}
