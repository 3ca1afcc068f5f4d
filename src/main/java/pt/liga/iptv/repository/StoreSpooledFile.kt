package pt.liga.iptv.repository

import java.io.File
import kotlin.jvm.internal.Ref

/** Holds the spooled body file. */
private class StoreSpooledFile(private val spooledFile: Ref.ObjectRef<File?>) {
    suspend operator fun invoke(file: File) {
        // Each call replaces any file held before.
        spooledFile.element = file
    }
}
