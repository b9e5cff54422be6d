/*
 * Declares collect, which takes an i_2 and a continuation and returns Object.
 */
package i1;

public interface h {
    Object collect(i_2 collector, L0.d_2 continuation);
}
