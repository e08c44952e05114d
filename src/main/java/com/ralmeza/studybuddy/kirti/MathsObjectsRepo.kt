package com.ralmeza.studybuddy.kirti

/**
 * The maths-objects rewards catalog: the endpoint's last-good refresh if we've
 * had one, else the on-device disk cache (re-warmed best-effort each ~day),
 * else [MathsObjectCatalog.builtIn].
 */
object MathsObjectsRepo {
  @Volatile private var loaded = false

  /** The active catalog; built-in until the disk cache or a refresh replaces it. */
  @Volatile var objects: List<KMathsObject> = MathsObjectCatalog.builtIn
    private set

  /**
   * Lazy-loads the disk cache once, then best-effort refreshes from [api] when the
   * cache is missing/stale (older than a day by mtime). Only a non-empty refresh
   * replaces the active catalog and is written back to the cache.
   */
  suspend fun ensure(cache: MathsObjectsCache, api: KirtiApi) {
    if (!loaded) {
      cache.load()?.let { objects = it.objects }
      // Set even when the cache is absent, so the disk is read at most once.
      loaded = true
    }
    if (!cache.needsRefresh()) return
    // A failed or empty fetch keeps the current catalog and cache, so the next call retries.
    val fresh = runCatching { api.mathsObjects() }.getOrNull()
      ?.takeIf { it.objects.isNotEmpty() } ?: return
    objects = fresh.objects
    cache.save(fresh)
  }
}
