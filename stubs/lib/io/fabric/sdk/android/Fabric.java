// Stands in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with(context, kits...) keeps the kits
// it is given; a run reads them with Fabric.getKits(). Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = Collections.synchronizedList(new ArrayList<Kit>());

    public static void with(Context context, Kit... given) {
        kits.addAll(Arrays.asList(given));
        for (Kit kit : given) {
            Log.i("Fabric", "kit started: " + kit.getClass().getName());
        }
    }

    public static List<Kit> getKits() {
        return new ArrayList<>(kits);
    }
}
