/*
 * Holds resume state for emit on the owner g. The resumed result is kept in field f, the top bit
 * of h is set, and emit is called again with null and this object.
 */
package i1;

public final class o_2 extends N0.c {
    public f d;
    public Object e;
    public Object f;
    public int h;
    public final f g;

    public o_2(f owner, L0.d_2 continuation) {
        super(continuation);
        this.g = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.f = result;
        this.h |= Integer.MIN_VALUE;
        return this.g.emit(null, this);
    }
}
