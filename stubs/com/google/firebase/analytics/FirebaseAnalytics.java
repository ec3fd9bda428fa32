// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), written for this
// project: the members the app calls, collecting nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // Builds a new object on every call, unlike Firebase's single shared instance.
        return new FirebaseAnalytics();
    }

    public void setMinimumSessionDuration(long milliseconds) {
    }
}
