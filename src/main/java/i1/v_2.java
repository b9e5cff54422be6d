/*
 * Combines x_2, h and i_2 in one type, which has getValue, collect and emit.
 */
package i1;

public interface v_2 extends x_2, h, i_2 {
}
