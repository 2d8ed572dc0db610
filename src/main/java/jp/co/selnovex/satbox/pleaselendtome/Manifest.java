/*
 * Holds the C2D_MESSAGE permission name string as a compile-time constant.
 */
package jp.co.selnovex.satbox.pleaselendtome;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.selnovex.satbox.pleaselendtome.permission.C2D_MESSAGE";
    }
}
