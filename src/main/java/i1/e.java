/*
 * Holds resume state for emit on the owner e. The result goes into d, the top bit of f is set, and
 * emit is called again with a null value.
 */
package i1;

public final class e extends N0.c {
    public Object d;
    public int f;
    public final f e;

    public e(f owner, L0.d_2 continuation) {
        super(continuation);
        this.e = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.d = result;
        this.f |= Integer.MIN_VALUE;
        return this.e.emit(null, this);
    }
}
