/*
 * Holds resume state for collect on the owner j of type z_2. invokeSuspend stores the resumed
 * result in i, sets the top bit of k and calls collect again, passing itself.
 */
package i1;

import f1.T_2;

public final class y_2 extends N0.c {
    public z_2 d;
    public i_2 e;
    public B_2 f;
    public T_2 g;
    public Object h;
    public Object i;
    public int k;
    public final z_2 j;

    public y_2(z_2 owner, L0.d_2 continuation) {
        super(continuation);
        this.j = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.i = result;
        this.k |= Integer.MIN_VALUE;
        return this.j.collect(null, this);
    }
}
