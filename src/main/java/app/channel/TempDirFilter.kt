package app.channel

import java.io.File
import java.io.FileFilter

class TempDirFilter : FileFilter {
    /**
     * Accepts only directories whose name passes both checks against ".tmp_" and "_upload_".
     */
    override fun accept(pathname: File): Boolean = pathname.isDirectory &&
        d1.k.n(pathname.name, ".tmp_") &&
        d1.k.b(pathname.name, "_upload_")
}
