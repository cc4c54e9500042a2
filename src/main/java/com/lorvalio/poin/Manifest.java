/*
 * Holds the app's custom push-receive permission name as a constant.
 */
package com.lorvalio.poin;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.lorvalio.poin.permission.MIPUSH_RECEIVE";//小米push
    }
}
