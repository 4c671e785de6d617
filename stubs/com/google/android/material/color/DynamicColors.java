/*
 * Stand-in for Material Components' DynamicColors: wallpaper-based colours exist only on
 * Android 12+ devices whose system offers them. This host offers none, so applying them leaves
 * the activity's theme as it is, which is what the library does on such a device.
 */
package com.google.android.material.color;

import android.app.Activity;

public final class DynamicColors {

    private DynamicColors() {}

    /** No dynamic colours on this host: the activity keeps its own theme. */
    public static void applyToActivityIfAvailable(Activity activity) {}
}
