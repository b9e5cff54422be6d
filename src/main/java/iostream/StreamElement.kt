/*
 * Marker interface with no members, the input IoHandler.handle takes.
 */
package iostream

interface StreamElement
