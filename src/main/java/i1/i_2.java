/*
 * Declares emit, which takes a value and a continuation; C_2 implements it by throwing.
 */
package i1;

public interface i_2 {
    Object emit(Object value, L0.d_2 continuation);
}
