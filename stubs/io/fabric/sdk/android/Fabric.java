package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash reporting set-up, which is not served: it reports nothing.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
