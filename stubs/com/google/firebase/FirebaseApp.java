// Stand-in for Firebase (com.google.firebase.FirebaseApp): keeps the app instances initialized in
// this process; nothing connects to Firebase.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Repeat calls add more instances here, whereas Firebase throws IllegalStateException once the
     * default app exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        Log.d("FirebaseApp", "initialized " + options.getApplicationId());
        return app;
    }
}
