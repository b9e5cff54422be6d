/*
 * An h that also has getValue, which returns an Object.
 */
package i1;

public interface x_2 extends h {
    Object getValue();
}
