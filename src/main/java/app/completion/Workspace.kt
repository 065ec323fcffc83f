/*
 * Holds the one folder given at construction; openFolder always returns it.
 */
package app.completion

import java.nio.file.Path

/** The folder the editor has open, if any. */
class Workspace(private val folder: Path?) {
    fun openFolder(): Path? = folder
}
