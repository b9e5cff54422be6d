/*
 * Holds resume state for the owner's method b. invokeSuspend saves the result in e, sets the top
 * bit of g and calls f.b(null, this) again.
 */
package i1;

public final class b_2 extends N0.c {
    public h1.q_2 d;
    public Object e;
    public int g;
    public final c f;

    public b_2(c owner, N0.c completion) {
        super(completion);
        this.f = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.e = result;
        this.g |= Integer.MIN_VALUE;
        return this.f.b(null, this);
    }
}
