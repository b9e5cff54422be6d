package files

import java.io.File

object LineReader {
    /** The file's lines, without their line ends. */
    fun readLines(file: File): List<String> = file.readLines()
}
