/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package ru.telsalor.zemgo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.telsalor.zemgo.permission.C2D_MESSAGE";
    }
}
