/*
 * Holds resume state for A_2.a. The result is stored in e, the top bit of f is set, and A_2.a is
 * called again with null arguments and this object.
 */
package i1;

public final class k extends N0.c {
    public Throwable d;
    public Object e;
    public int f;

    @Override
    public final Object invokeSuspend(Object result) {
        this.e = result;
        this.f |= Integer.MIN_VALUE;
        return A_2.a(null, null, null, this);
    }

    public k(L0.d_2 continuation) {
        super(continuation);
    }
}
