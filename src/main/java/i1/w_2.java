/*
 * Wraps a v_2 and exposes getValue and collect but no emit. Both calls forward to d after casting
 * it to z_2, so a d of any other type fails with ClassCastException. c passes this wrapper, the
 * context, the capacity and the policy on to A_2.g.
 */
package i1;

public final class w_2 implements x_2, h, j1.f {
    public final v_2 d;

    public w_2(v_2 d) {
        this.d = d;
    }

    @Override
    public final h c(L0.i_2 context, int capacity, h1.a_2 bufferPolicy) {
        return A_2.g(this, context, capacity, bufferPolicy);
    }

    @Override
    public final Object collect(i_2 collector, L0.d_2 continuation) {
        return ((z_2) this.d).collect(collector, continuation);
    }

    @Override
    public final Object getValue() {
        return ((z_2) this.d).getValue();
    }
}
