/*
 * Holds resume state for collect on the owner f. invokeSuspend stores the resumed result in e,
 * sets the top bit of g and calls collect again, passing itself.
 */
package i1;

public final class a_2 extends N0.c {
    public j1.i_2 d;
    public Object e;
    public int g;
    public final F.p_2 f;

    public a_2(F.p_2 owner, L0.d_2 continuation) {
        super(continuation);
        this.f = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.e = result;
        // OR with Integer.MIN_VALUE sets only the top bit and keeps the lower bits. For example, a
        // g of 1 becomes -2147483647.
        this.g |= Integer.MIN_VALUE;
        return this.f.collect(null, this);
    }
}
