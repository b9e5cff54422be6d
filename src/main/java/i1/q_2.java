/*
 * Holds resume state for emit on the owner g of type r_2. The resumed result is kept in e, the top
 * bit of f is set, and emit is called again with null and itself.
 */
package i1;

public final class q_2 extends N0.c {
    public r_2 d;
    public Object e;
    public int f;
    public Object h;
    public final r_2 g;

    public q_2(r_2 owner, L0.d_2 continuation) {
        super(continuation);
        this.g = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.e = result;
        this.f |= Integer.MIN_VALUE;
        return this.g.emit(null, this);
    }
}
