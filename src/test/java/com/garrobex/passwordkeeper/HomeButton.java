package com.garrobex.passwordkeeper;

import android.app.Activity;

import com.garrobex.device.Device;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The device's part when the user leaves the app with the home button and comes back to it, for
 * the activities Device started: the one on top is paused and stopped, then restarted and resumed.
 */
final class HomeButton {
    private HomeButton() {
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> top(Device device) throws ReflectiveOperationException {
        Field stack = Device.class.getDeclaredField("stack");
        stack.setAccessible(true);
        List<ActivityController<? extends Activity>> controllers =
                (List<ActivityController<? extends Activity>>) stack.get(device);
        return controllers.get(controllers.size() - 1);
    }

    /** Leaves the app: its screen is paused and stopped. */
    static void press(Device device) throws ReflectiveOperationException {
        top(device).pause().stop();
    }

    /** Comes back to the app from the recent apps: its screen is restarted and resumed. */
    static Activity returnToApp(Device device) throws ReflectiveOperationException {
        top(device).restart().resume();
        return device.settle();
    }
}
