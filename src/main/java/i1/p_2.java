/*
 * Holds resume state for collect on the owner f of type E.d_2. The result goes into d, the top bit
 * of e is set, and collect is entered again with this object.
 */
package i1;

public final class p_2 extends N0.c {
    public Object d;
    public int e;
    public r_2 g;
    public final E.d_2 f;

    public p_2(E.d_2 owner, L0.d_2 continuation) {
        super(continuation);
        this.f = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.d = result;
        this.e |= Integer.MIN_VALUE;
        return this.f.collect(null, this);
    }
}
