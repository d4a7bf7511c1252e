// Stand-in for Firebase (com.google.firebase.FirebaseOptions): the options of the local app
// instance; nothing is read from a Firebase project.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Options for this app, named by its package.
     */
    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions(context.getPackageName());
    }

    String getApplicationId() {
        return applicationId;
    }
}
