/*
 * Holds resume state for A_2.c. invokeSuspend stores the result in h, sets the top bit of i and
 * calls A_2.c again with null arguments, false and itself.
 */
package i1;

public final class j_2 extends N0.c {
    public i_2 d;
    public h1.r_2 e;
    public h1.b_2 f;
    public boolean g;
    public Object h;
    public int i;

    @Override
    public final Object invokeSuspend(Object result) {
        this.h = result;
        this.i |= Integer.MIN_VALUE;
        return A_2.c(null, null, false, this);
    }

    public j_2(L0.d_2 continuation) {
        super(continuation);
    }
}
