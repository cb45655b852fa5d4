// Stands in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with(context, kits...) writes a log
// line for each kit it is given. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... given) {
        for (Kit kit : given) {
            Log.i("Fabric", "kit started: " + kit.getClass().getName());
        }
    }
}
