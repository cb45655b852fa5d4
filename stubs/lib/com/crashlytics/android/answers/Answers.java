// Stands in for Answers (com.crashlytics.android.answers.Answers): keeps every logged event in
// memory, in order, as "custom:<name>" / "contentView:<name>" (getLoggedEvents), and writes a log
// line for each. Nothing is sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {
    private static final Answers instance = new Answers();

    private final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        log(event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        log(event.toString());
    }

    public List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    private void log(String event) {
        loggedEvents.add(event);
        Log.i("Answers", event);
    }
}
