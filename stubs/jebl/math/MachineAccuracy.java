// Stand-in for the JEBL library (jebl.math.MachineAccuracy): written from the callers in this tree, not the library's source.
package jebl.math;

/**
 * Floating point comparison within the machine's relative precision.
 */
public final class MachineAccuracy {
    /** Relative precision of a double. */
    public static final double EPSILON = Math.ulp(1.0);

    private MachineAccuracy() {
    }

    /** True when a and b are equal up to a few units of relative precision (or both are zero). */
    public static boolean same(double a, double b) {
        return Math.abs(a - b) <= 4 * EPSILON * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
    }
}
