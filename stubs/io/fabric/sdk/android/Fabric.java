package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK, which no registry here serves: it only lets App start its kits.
 * Nothing is sent anywhere.
 */
public final class Fabric {

    private Fabric() {
    }

    /**
     * Does nothing in this stub, unlike Fabric, whose with() initializes the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
