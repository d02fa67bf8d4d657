/*
 * Renames a file into place, then fsyncs its parent directory so the rename itself is flushed to
 * disk.
 */
package com.welvarix.app

import android.system.Os
import android.system.OsConstants
import java.io.File

internal object RenameAndSyncParent : Function2<File, File, Unit> {
  override fun invoke(source: File, target: File) {
    // A rename failure propagates to the caller; only the directory sync below is guarded.
    Os.rename(source.absolutePath, target.absolutePath)
    try {
      val parent =
        Os.open(
          target.parentFile!!.absolutePath,
          OsConstants.O_RDONLY,
          0,
        )
      try {
        Os.fsync(parent)
      } finally {
        Os.close(parent)
      }
    } catch (exception: Exception) {
      // Syncing the parent directory is best effort; failures are ignored.
    }
  }
}
