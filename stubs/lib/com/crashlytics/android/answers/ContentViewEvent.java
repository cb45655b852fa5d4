// Stands in for Answers' content-view event (com.crashlytics.android.answers.ContentViewEvent):
// keeps the content name it is given.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    private String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    @Override
    public String toString() {
        return "contentView:" + contentName;
    }
}
