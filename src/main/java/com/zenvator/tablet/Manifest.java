/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.zenvator.tablet;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenvator.tablet.permission.C2D_MESSAGE";
    }
}
