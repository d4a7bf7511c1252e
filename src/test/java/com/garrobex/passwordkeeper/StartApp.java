package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): taps the app's icon under Robolectric, or starts the activity or
 * service that the system property "start" names, then prints the texts on screen and writes a PNG
 * of the window to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        String name = System.getProperty("start", "");
        Activity screen;
        if (name.isEmpty()) {
            screen = device.launch();
        } else {
            Class<?> type = Class.forName(name);
            Intent intent = new Intent(Device.app(), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (android.app.Service.class.isAssignableFrom(type)) {
                Device.app().startService(intent);
                screen = device.settle();
            } else {
                screen = device.start(intent);
            }
        }
        if (screen == null) {
            System.out.println("No screen shown.");
            return;
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Device.texts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        Device.screenshot(screen, png);
        System.out.println("Picture: " + png.getPath());
    }
}
