/*
 * Marker interface with no members; implementing it adds no methods.
 */
package iofunction

interface IoVisitor
