/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.payment.fahrerapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.payment.fahrerapp.permission.C2D_MESSAGE";
    }
}
