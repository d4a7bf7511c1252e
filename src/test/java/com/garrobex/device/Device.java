package com.garrobex.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.data.RecordManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for runs and tests under Robolectric, and no more: puts the host parts in
 * place (vendor services app, keystore), launches activities the way the activity manager does
 * (the launcher from the manifest, then each activity the app starts, with results handed back
 * when one finishes) and runs the main looper while the app's background work completes.
 */
public final class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    /** The application of the previous Device in this JVM, whose process ends when a new one starts. */
    private static Application previous;

    /**
     * Puts the host parts in place. The app starts in a new process: the previous run's timers
     * stop, and the process-wide singletons (record manager, local broadcasts) start anew.
     */
    public Device() {
        VendorServices.install();
        DeviceKeyStore.install();
        try {
            if (previous != null && previous != app()) {
                Field timer = previous.getClass().getDeclaredField("timer");
                timer.setAccessible(true);
                ((Timer) timer.get(previous)).cancel();
            }
            previous = app();
            reset(RecordManager.class, "instance");
            reset(LocalBroadcastManager.class, "mInstance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void reset(Class<?> type, String name) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(name);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the app's icon: starts the MAIN/LAUNCHER activity that the manifest names. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> launchers = app().getPackageManager().queryIntentActivities(intent, 0);
        assertTrue("no launcher activity", launchers.size() == 1);
        intent.setClassName(app(), launchers.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts an activity of the app, as an intent from outside would, and what it starts in turn. */
    public Activity start(Intent intent) {
        open(intent);
        return settle();
    }

    /**
     * Starts the activity as the activity manager does: the one below is paused, the new one is
     * created and resumed, then the one below is stopped when the new one covers it. The new one
     * is created just before the pause, so that the app's real-time lock-on-leave timer (2 s from
     * a pause to the next resume) measures the switch, not the host's slow first inflation. An
     * activity started without FLAG_ACTIVITY_NEW_TASK joins its caller's task and is not its root.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (below != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                shadowOf(controller.get()).setIsTaskRoot(false);
            }
            stack.add(controller);
            controller.create();
            if (below != null && started.contains(below)) {
                below.pause();
            }
            // An activity that finishes in onCreate is not started.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                started.add(controller);
                if (below != null && started.contains(below) && !controller.get().getWindow().isFloating()) {
                    below.stop();
                    stopped.add(below);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the looper, starts the activities the app started (explicit ones of this app; others are
     * left in the started-activities list for the caller) and hands results back to the activity
     * below when one finishes. Returns the activity on top.
     */
    public Activity settle() {
        for (int hops = 0; hops < 50; hops++) {
            idle();
            Activity top = top();
            if (top != null && top.isFinishing()) {
                finishTop();
                continue;
            }
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && app().getPackageName().equals(next.getComponent().getPackageName())) {
                shadowOf(app()).getNextStartedActivity();
                open(next);
                continue;
            }
            return top;
        }
        throw new AssertionError("activities keep starting");
    }

    private void finishTop() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Activity finished = done.get();
        ShadowActivity shadow = shadowOf(finished);
        if (started.remove(done) && !stopped.remove(done)) {
            done.pause().stop();
        }
        done.destroy();
        if (!stack.isEmpty()) {
            Activity below = stack.get(stack.size() - 1).get();
            Intent request = findRequest(below, finished);
            if (request != null) {
                shadowOf(below).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            if (!below.isFinishing() && started.contains(controller)) {
                if (stopped.remove(controller)) {
                    controller.restart();
                }
                controller.resume();
            }
        }
    }

    private static Intent findRequest(Activity below, Activity finished) {
        for (ShadowActivity.IntentForResult request = shadowOf(below).peekNextStartedActivityForResult();
                request != null; request = null) {
            ComponentName component = request.intent.getComponent();
            if (component != null && component.getClassName().equals(finished.getClass().getName())) {
                shadowOf(below).getNextStartedActivityForResult();
                return request.intent;
            }
        }
        return null;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Presses the home button: the activity on top is paused and stopped. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        stopped.add(top);
        idle();
    }

    /** Comes back to the app from the recent apps: the activity on top is restarted and resumed. */
    public Activity returnToApp() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        stopped.remove(top);
        top.restart().resume();
        return settle();
    }

    /** Presses the device's back button on the activity on top. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }

    /** Runs the main looper until posted work and the app's background threads are quiet. */
    public static void idle() {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5; i++) {
            main.idle();
            main.poll(50);
        }
        main.idle();
    }

    /** Runs the main looper until done holds (two minutes at most). */
    public static void until(BooleanSupplier done) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        while (true) {
            main.idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < end);
            main.poll(100);
        }
    }

    /** The texts of the shown views of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The view with the given text on the activity's window, or null. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
