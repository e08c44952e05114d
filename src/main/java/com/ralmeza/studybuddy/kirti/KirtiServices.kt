package com.ralmeza.studybuddy.kirti

import android.content.Context
import android.util.Log
import androidx.navigation.NavHostController
import com.ralmeza.studybuddy.R
import com.ralmeza.studybuddy.account.AuthSession
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.CloudSync
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.voice.AndroidTtsVoice
import com.ralmeza.studybuddy.kirti.voice.BuddyVoiceModelWorker
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import com.ralmeza.studybuddy.kirti.voice.SupertonicVoice
import com.ralmeza.studybuddy.kirti.voice.VoskEars
import com.ralmeza.studybuddy.kirti.voice.VoskModelWorker
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Process-wide services for the Kirti helper: backend API, voice,
 * on-device speech input and navigation.
 */
object KirtiServices {
  /** When set, [api] returns this instead of the HTTP backend. */
  @Volatile var apiOverride: KirtiApi? = null

  /** Backend base URL from the bundled config, or null when the config
   *  can't be read or cloud sync is disabled. */
  fun baseUrl(ctx: Context): String? =
    runCatching {
      // Any failure reading or parsing the config, including a missing resource, makes the whole
      // result null. The file is re-read on every call.
      val text = ctx.resources.openRawResource(R.raw.service_config).bufferedReader().use {
        it.readText()
      }
      ServiceConfig.parse(text)
    }.getOrNull()?.cloudSync?.takeIf { CloudSync.enabled(it) }?.baseUrl

  /**
   * Built on the first api() call and then reused, so the base URL read at that moment stays in
   * use for the rest of the process.
   */
  private var http: HttpKirtiApi? = null

  @Volatile var demoMode: Boolean = false

  /** Offline demo backend with gamification on. */
  internal val demo: FakeKirtiApi by lazy { FakeKirtiApi(500L).also { it.gamify = true } }


  // ---- Always-listen opt-in (beta, off by default) ----------------------
  // Persisted in shared preferences.
  const val PREFS_LISTEN = "kirti_listen"
  const val KEY_ALWAYS_LISTEN = "always_listen_beta"

  /**
   * Until this runs, alwaysListen keeps its default of false, so vosk() builds a non-continuous
   * recognizer unless barge-in is on.
   */
  fun loadListenSetting(ctx: Context) {
    alwaysListen = ctx.getSharedPreferences(PREFS_LISTEN, Context.MODE_PRIVATE)
      .getBoolean(KEY_ALWAYS_LISTEN, false)
  }

  fun saveListenSetting(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS_LISTEN, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_ALWAYS_LISTEN, on).apply()
    // apply() persists in the background, but the cached value changes at once, so the next vosk()
    // call already sees it.
    alwaysListen = on
  }

  /** Cached in memory by [loadListenSetting] and [saveListenSetting].
   *  Default off. */
  @Volatile var alwaysListen: Boolean = false

  /** Turns always-listen on or off for this run only (the saved setting stays). */
  @JvmName("updateAlwaysListen")
  fun setAlwaysListen(on: Boolean) {
    alwaysListen = on
  }

  @Volatile var listenEnabled: Boolean = true

  /** When set, [voice] uses this instead of the shared [SupertonicVoice]. */
  @Volatile var voiceFactory: ((Context) -> KirtiVoice)? = null

  fun api(ctx: Context): KirtiApi {
    // Checked on every call, so setting or clearing the override takes effect immediately and the
    // cached HTTP client is kept.
    apiOverride?.let { return it }
    if (demoMode) return demo
    return http ?: HttpKirtiApi(baseUrl(ctx.applicationContext))
      .also { http = it }
  }

  fun voice(ctx: Context): KirtiVoice =
    voiceFactory?.invoke(ctx)
      ?: SupertonicVoice.shared(ctx.applicationContext)

  /**
   * Routes helper log lines to logcat and crash breadcrumbs, warms the
   * Android TTS voice and prepares the on-device speech models in the
   * background.
   */
  fun warmUp(ctx: Context) {
    // The worker thread can outlive the caller, so it only holds the application context.
    val app = ctx.applicationContext
    // Mirror helper log lines to logcat and the crash breadcrumbs.
    KirtiLog.sink = { tag, msg ->
      Log.i(tag, msg)
      CrashLog.crumb(tag, msg)
    }
    // Warm the Android TTS voice; a failure here is ignored.
    runCatching { AndroidTtsVoice.shared(app) }
    thread(name = "kirti-warmup") {
      // Install the Vosk model bundled in assets, else schedule its download.
      if (!VoskModels.installFromAssets(app)) {
        // The download is scheduled only when the bundled model can't be installed. warm still
        // runs either way.
        VoskModelWorker.ensure(app)
      }
      VoskModels.warm(app)
      // Once Vosk is ready, make sure the Buddy voice model is present.
      if (VoskModels.isReady(app))
        // If the Vosk model is still downloading, this warm-up never requests the Buddy voice
        // model.
        BuddyVoiceModelWorker.ensure(app)
    }
  }

  /** A fresh on-device recognizer; it keeps listening when always-listen
   *  or barge-in is on. */
  fun vosk(ctx: Context): VoskEars =
    VoskEars(ctx.applicationContext,
      echoCancel = alwaysListen || bargeInEnabled)

  fun voskReady(ctx: Context) = VoskModels.isReady(ctx)

  /**
   * Keep the recognizer open while Buddy speaks so the child can interrupt.
   * Default off.
   */
  @Volatile var bargeInEnabled: Boolean = false

  /** Pending conversation turns and pages, in memory only. */
  val pendingTurns = ConcurrentHashMap<String, KTurn>()

  val pendingPages = ConcurrentHashMap<String, List<Pair<String, String>>>()

  /** Whether a parent has unlocked the guarded entry. In memory only. */
  @Volatile var parentUnlocked: Boolean = false

  /**
   * Held weakly so the controller can be collected with its screen. Once it is, openHub and
   * openTeacher return false again.
   */
  private var navRef: WeakReference<NavHostController>? = null

  /** Bind the NavHost's controller; a later call replaces it. */
  internal fun attach(nav: NavHostController) {
    navRef = WeakReference(nav)
  }

  /**
   * Navigate to the capture screen for the child; returns false until a
   * NavHost has attached.
   */
  fun openHub(childId: String): Boolean {
    val controller = navRef?.get() ?: return false
    controller.navigate(KirtiRules.Routes.capture(childId))
    return true
  }

  /**
   * Navigate to the teacher screen for the child; returns false until a
   * NavHost has attached.
   */
  fun openTeacher(childId: String): Boolean {
    val controller = navRef?.get() ?: return false
    controller.navigate(KirtiRules.Routes.teacher(childId))
    return true
  }

  /**
   * A null or blank id is ignored, and an existing bearer or family id is never overwritten.
   */
  fun ensureAuth(familyId: String?) {
    // Seed the family id only when no session exists yet.
    if (AuthSession.bearer == null && AuthSession.familyId == null &&
      !familyId.isNullOrBlank()
    ) AuthSession.familyId = familyId
  }
}
