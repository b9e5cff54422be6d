/*
 * Callback taking one value of any type, null allowed.
 */
package iofunction

interface IoCallback {
    fun accept(o: Any?)
}
