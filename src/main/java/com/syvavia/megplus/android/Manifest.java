/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.syvavia.megplus.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvavia.megplus.android.permission.C2D_MESSAGE";
    }
}
