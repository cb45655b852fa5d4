// Stands in for Twitter Kit's callback result (com.twitter.sdk.android.core.Result): the data a
// successful call hands over.
package com.twitter.sdk.android.core;

public class Result<T> {
    private final T data;

    public Result(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
