/*
 * Exposes permission names as string constants: the app's own C2D_MESSAGE permission and the
 * platform's CALL_PRIVILEGED.
 */
package th.go.obvivex.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "th.go.obvivex.app.permission.C2D_MESSAGE";

        public static final String CALL_PRIVILEGED = "android.permission.CALL_PRIVILEGED";
    }
}
