/*
 * Holds the app's custom permission name, which restricts the broadcasts MainActivity's receivers
 * accept.
 */
package ir.selmeria.carcontrol;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.selmeria.carcontrol.permission.C2D_MESSAGE";
    }
}
