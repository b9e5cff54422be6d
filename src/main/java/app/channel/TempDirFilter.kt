/*
 * Accepts only directories named like .tmp_x_upload_y; plain files never match.
 */
package app.channel

import java.io.File
import java.io.FileFilter

class TempDirFilter : FileFilter {
    override fun accept(pathname: File): Boolean = pathname.isDirectory &&
        pathname.name.startsWith(".tmp_") &&
        pathname.name.contains("_upload_")
}
