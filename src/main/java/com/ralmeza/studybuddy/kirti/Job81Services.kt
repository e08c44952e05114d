package com.ralmeza.studybuddy.kirti

import android.content.Context

/**
 * Process-wide [Job81Api]: the HTTP backend at [KirtiServices.baseUrl], or the in-memory
 * demo beside [KirtiServices]' demo backend while [KirtiServices.demoMode] is on.
 */
object Job81Services {
  /** When set, [api] returns this instead of the HTTP backend. */
  @Volatile var apiOverride: Job81Api? = null

  private var http: HttpJob81Api? = null

  private val demo: FakeJob81Api by lazy { FakeJob81Api(KirtiServices.demo) }

  fun api(ctx: Context): Job81Api {
    apiOverride?.let { return it }
    if (KirtiServices.demoMode) return demo
    return http ?: HttpJob81Api(KirtiServices.baseUrl(ctx.applicationContext))
      .also { http = it }
  }
}
