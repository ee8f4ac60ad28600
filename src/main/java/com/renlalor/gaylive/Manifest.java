/*
 * Permission-name string constants for push message reception and maps receive, scoped to this
 * package.
 */
package com.renlalor.gaylive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renlalor.gaylive.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.renlalor.gaylive.maps.permission.MAPS_RECEIVE";
    }
}
