package com.ralmeza.studybuddy.kirti

import java.io.File

class MathsObjectsCache(
  private val file: File,
  // Injectable clock for the refresh and mtime-stamp math; defaults to the wall clock.
  private val clock: () -> Long = System::currentTimeMillis
) {

  /** The cached catalog, or null if absent/corrupt/empty (caller falls back). */
  fun load(): KMathsObjects? = try {
    KirtiRewardsJson.mathsObjects(file.readText())
      ?.takeIf { it.objects.isNotEmpty() }
  } catch (_: Throwable) {
    null
  }

  /** True when the cache is missing or older than [DAY_MS] → refresh. */
  fun needsRefresh(): Boolean = !file.exists() || (clock() - file.lastModified()) > DAY_MS

  /** Stale-safe save: only overwrite with a non-empty catalog; stamp mtime. */
  fun save(o: KMathsObjects) {
    // An empty catalog never overwrites the file, so the last good one survives.
    if (o.objects.isEmpty()) return
    try {
      file.parentFile?.mkdirs()
      file.writeText(KirtiRewardsJson.encodeObjects(o))
      // Stamp with the injected clock so needsRefresh compares against the same time source, not
      // the file system's write time.
      file.setLastModified(clock())
    } catch (_: Throwable) {
      // a failed cache write is non-fatal
    }
  }

  companion object {
    const val DAY_MS: Long = 24L * 60 * 60 * 1000
  }
}
