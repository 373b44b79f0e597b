package com.tormevel.EstevanBruins;

/**
 * Wrapper class for the constants found in AndroidManifest.xml. Only the
 * classes are included, since variables and enums can change values between
 * when library projects are built and when they are consumed by client
 * applications.
 */
public final class Manifest {

    /** Manifest constants for com.tormevel.EstevanBruins */
    public static final class permission {
        /**
         * Permission name built from the package name; the constant exists so code can refer to it
         * without repeating the string.
         */
        public static final java.lang.String RECEIVE_ADM_MESSAGE = "com.tormevel.EstevanBruins.permission.RECEIVE_ADM_MESSAGE";
    }
}
