// Stands in for Answers' custom event (com.crashlytics.android.answers.CustomEvent): a named event.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "custom:" + eventName;
    }
}
