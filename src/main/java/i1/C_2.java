/*
 * An i_2 whose emit never accepts a value. Each call throws the stored Throwable d, whether
 * checked or unchecked, through the generic rethrow helper, and so never returns.
 */
package i1;

public final class C_2 implements i_2 {
    public final Throwable d;

    public C_2(Throwable d) {
        this.d = d;
    }

    @Override
    public final Object emit(Object value, L0.d_2 continuation) {
        throw rethrow(this.d);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves as it is, without
        // being wrapped.
        throw (T) thrown;
    }
}
