// Stands in for Fabric's kit base type (io.fabric.sdk.android.Kit): what Fabric.with is handed.
// Crashlytics and Twitter extend it.
package io.fabric.sdk.android;

public abstract class Kit {
}
