// Stands in for Answers (com.crashlytics.android.answers.Answers): writes a log line for each logged
// event, as "custom:<name>" / "contentView:<name>". Nothing is sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        log(event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        log(event.toString());
    }

    private void log(String event) {
        Log.i("Answers", event);
    }
}
