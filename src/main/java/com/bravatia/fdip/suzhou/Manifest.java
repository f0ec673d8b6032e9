/*
 * Holds permission name strings as constants: the platform's cross-user permission and a
 * permission scoped to this package name.
 */
package com.bravatia.fdip.suzhou;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "com.bravatia.fdip.suzhou.permission.JPUSH_MESSAGE";
    }
}
