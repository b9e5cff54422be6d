/*
 * Maps a StreamElement to a result of any type, possibly null.
 */
package iofunction

import iostream.StreamElement

interface IoHandler {
    fun handle(element: StreamElement): Any?
}
