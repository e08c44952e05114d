package com.ralmeza.studybuddy.kirti.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmeza.studybuddy.data.CrashLog
import com.ralmeza.studybuddy.kirti.ActiveClock
import com.ralmeza.studybuddy.kirti.BuddyNames
import com.ralmeza.studybuddy.kirti.KAwardBrief
import com.ralmeza.studybuddy.kirti.KHint
import com.ralmeza.studybuddy.kirti.KPage
import com.ralmeza.studybuddy.kirti.KQuestion
import com.ralmeza.studybuddy.kirti.KirtiApi
import com.ralmeza.studybuddy.kirti.KTurn
import com.ralmeza.studybuddy.kirti.KirtiApiException
import com.ralmeza.studybuddy.kirti.KirtiRules
import com.ralmeza.studybuddy.kirti.KirtiServices
import com.ralmeza.studybuddy.kirti.KirtiSessionController
import com.ralmeza.studybuddy.kirti.LikesSync
import com.ralmeza.studybuddy.kirti.MathsObjectsCache
import com.ralmeza.studybuddy.kirti.MathsObjectsRepo
import com.ralmeza.studybuddy.kirti.MutableVoice
import com.ralmeza.studybuddy.kirti.RewardsStore
import com.ralmeza.studybuddy.kirti.SttChoice
import com.ralmeza.studybuddy.kirti.SttEngine
import com.ralmeza.studybuddy.kirti.VoicePrefs
import com.ralmeza.studybuddy.kirti.voice.KirtiEars
import com.ralmeza.studybuddy.kirti.voice.KirtiVoice
import com.ralmeza.studybuddy.kirti.voice.SttAlt
import com.ralmeza.studybuddy.kirti.voice.SttHeard
import com.ralmeza.studybuddy.kirti.voice.SupertonicEngine
import com.ralmeza.studybuddy.kirti.voice.VoskEars
import com.ralmeza.studybuddy.kirti.voice.VoskModels
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Owns the Kirti session: controller + MutableVoice, the buddy's name,
 * questions, heartbeat/active-time, hints and voice prefs.
 */
class KirtiSessionViewModel(app: Application) : AndroidViewModel(app) {

  var controller: KirtiSessionController? = null
    private set
  lateinit var api: KirtiApi
    private set

  private var voice: KirtiVoice? = null
  private var outVoice: MutableVoice? = null
  private var vosk: VoskEars? = null
  var micGranted = false
  var cheersSeen = 0
  var hintConfirmed = false
  private var vocabulary: List<String> = emptyList()

  // --- Hero / questions / heartbeat / awards ---
  var teacher by mutableStateOf(BuddyNames.of(null, null))
  var childId by mutableStateOf<String?>(null)
  var questions by mutableStateOf<Map<String, KQuestion>>(emptyMap())
  var heartbeatAwards by mutableStateOf<List<KAwardBrief>>(emptyList())
  var pages by mutableStateOf<List<KPage>>(emptyList())

  // --- Active-time clock ---
  val clock = ActiveClock(now = System.currentTimeMillis())
  var timerSec by mutableStateOf(0L)
  var timerPaused by mutableStateOf(false)
  var autoPaused by mutableStateOf(false)

  // --- Hints ---
  var hintsUsed by mutableStateOf<Map<String, Int>>(emptyMap())
  var hintMax by mutableStateOf(3)
  var hint by mutableStateOf<Pair<String, KHint>?>(null)
  var hintBusy by mutableStateOf(false)
  var hintNote by mutableStateOf<String?>(null)
  var hintCost by mutableStateOf<String?>(null)
  var hintCostKey by mutableStateOf(0)

  // --- Voice panel ---
  var muted by mutableStateOf(false); private set
  var volume by mutableStateOf(1f); private set
  var questionExpanded by mutableStateOf(false)

  // --- Hype ---
  var rechargeSent by mutableStateOf(false)

  fun init(homeworkId: String) {
    // Wire once.
    if (controller != null) return
    val app = getApplication<Application>()
    api = KirtiServices.api(app)
    val tts = MutableVoice(KirtiServices.voice(app))   // mute + global volume (VoicePrefs), used LIVE for the panel
    voice = tts
    outVoice = tts
    volume = VoicePrefs.volume(app)
    outVoice!!.setVolume(volume)
    val c = KirtiSessionController(
      api, outVoice!!, viewModelScope, homeworkId, { ears() },
      bargeInEnabled = KirtiServices.bargeInEnabled,
      alwaysListen = KirtiServices.alwaysListen,
    )
    controller = c
    VoskModels.warm(app)
    SupertonicEngine.warm(app)

    viewModelScope.launch {
      // A failed homework fetch still starts the session, with no child id and the "in_session"
      // mode.
      val homework = try { api.homework(homeworkId) } catch (e: KirtiApiException) { null }
      if (homework != null) {
        c.childId = homework.childId
        childId = homework.childId
        questions = homework.questions.associateBy { it.id }
        pages = homework.pages
        // Rewards meta into the shared store.
        launch { runCatching { api.rewards(homework.childId) }.getOrNull()?.let { RewardsStore.put(homework.childId, it) } }
        // Maths-objects catalogue → local cache.
        launch { MathsObjectsRepo.ensure(MathsObjectsCache(File(app.filesDir, "maths-objects.json")), api) }
        teacher = BuddyNames.of(homework.childId, homework.teacherName)
        // Push the buddy name to the server only when it needs syncing, then take the server's voice.
        runCatching {
          val current = api.teacher(homework.childId)
          if (BuddyNames.needsSync(current.name, teacher)) {
            api.setTeacherName(homework.childId, teacher)
          }
          tts.configure(current.voice)
        }
        LikesSync.fillServer(api, homework.childId)
        // Server vocabulary → offline mic grammar.
        launch {
          val v = api.vocab(homework.childId)
          vocabulary = v.hardWords + v.childWords
          vosk?.vocabulary(vocabulary)
        }
      }
      // Removed rather than read, so pending turns are handed to the controller once.
      val pending = KirtiServices.pendingTurns.remove(homeworkId)
      // Runs after the homework fetch and the teacher sync, but does not wait for the rewards,
      // catalogue or vocabulary jobs.
      c.start(KirtiRules.modeFor(homework?.status ?: "in_session"), pending)
    }
  }

  /**
   * Mic engine per the platform selector (SttChoice): offline Vosk ears when picked
   * (created once and fed the current vocabulary), else null for tap-only.
   */
  fun ears(): KirtiEars? {
    // Without mic permission or with listening off, the session is tap-only whatever SttChoice
    // would pick.
    if (!KirtiServices.listenEnabled || !micGranted) return null
    val app = getApplication<Application>()
    return when (SttChoice.pick(micGranted, VoskModels.isReady(app))) {
      SttEngine.VOSK ->
        (vosk ?: KirtiServices.vosk(app)
          .also { vosk = it; it.vocabulary(vocabulary) })  // offline ears + server words
      SttEngine.TOUCH -> null                               // tap-only
    }
  }

  /**
   * Debug path (DEBUG_SAY): typed text goes down the same answer path as heard speech.
   */
  fun inject(text: String) {
    val c = controller ?: return
    Log.i(DEBUG_TAG, "DEBUG_SAY heard='$text' phase=${c.state.value.phase}")
    val now = System.currentTimeMillis()
    // UNDISPATCHED: runs on the caller's thread until the first suspension.
    viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
      c.answer(
        SttHeard(text = text.trim(), alternatives = listOf(SttAlt(text.trim(), 1.0)),
          engine = "debug_text", confidence = 1.0, speechStartAt = now, speechEndAt = now),
        inputMode = "voice",
      )
    }
  }

  /**
   * Debug path: feeds a WAV file through the offline Vosk model instead of the mic.
   */
  fun feedWav(file: File) {
    val c = controller ?: return
    val app = getApplication<Application>()
    if (!VoskModels.isReady(app)) {
      Log.w(DEBUG_TAG, "VOSK_WAV model not ready (state=${VoskModels.state.value})")
      return
    }
    Log.i(DEBUG_TAG, "VOSK_WAV feeding ${file.absolutePath} phase=${c.state.value.phase}")
    c.listenNow(VoskEars(app, file))
  }

  /**
   * The active-time beacon: fire-and-forget; the reply updates the shared rewards
   * store, the active clock and the awards to celebrate.
   */
  fun heartbeat(homeworkId: String, active: Boolean = true) {
    viewModelScope.launch { beat(homeworkId, active) }
  }

  suspend fun beat(homeworkId: String, active: Boolean) {
    // Until the homework has loaded there is no child id, and beats are dropped.
    val cid = childId ?: return
    // A failed beat is dropped silently, leaving the store and clock untouched.
    val ack = runCatching { api.heartbeat(cid, homeworkId, active) }.getOrNull() ?: return
    RewardsStore.applyHeartbeat(cid, ack)
    // Day rollover: carry the old day's total, then trust the server's today_sec.
    clock.carryFrom(ActiveClock.dayKey(cid))
    ack.activeTime?.let { clock.sync(it.todaySec) }
    // Jackpot win → a celebrate-sheet award.
    val award = (ack.jackpot?.takeIf { ack.won })?.let {
      KAwardBrief("jackpot", "Jackpot! +${it.prizeGold} gold coins", "🎁", "gold")
    }
    (listOfNotNull(award) + ack.newAwards)
      .takeIf { it.isNotEmpty() }?.let { heartbeatAwards = it }
  }

  /**
   * Progressive hints: asks the server for the next level for this question.
   * `onScene` opens the scene panel.
   */
  fun askHint(homeworkId: String, questionId: String, questionIndex: Int,
              sceneAvailable: Boolean, onScene: () -> Unit) {
    val cid = childId ?: return
    val c = controller ?: return
    // Blocks overlapping asks, and the finally below always clears it.
    if (hintBusy) return
    // The next level is one past the highest seen for this question, so with 2 used this asks for
    // level 3.
    val level = (hintsUsed[questionId] ?: 0) + 1
    hintBusy = true
    hintNote = null
    viewModelScope.launch {
      try {
        val h = api.hint(cid, homeworkId, questionIndex, level)
        // Never moves backwards: asking for 3 and getting 2 back still records 3.
        hintsUsed = hintsUsed + (questionId to h.level.coerceAtLeast(level))
        hintMax = h.maxLevel.coerceAtLeast(1)
        hint = questionId to h
        h.coins?.let { RewardsStore.applyCoins(cid, it) }
        h.cost?.takeIf { it.silver > 0 }?.let {
          hintCost = "-${it.silver} silver"
          // Bumped every time so an identical cost text still counts as a new change.
          hintCostKey++
        }
        // The scene opens only with the first hint level.
        if (h.scene && h.level == 1) onScene()
        c.speakHint(h.say.ifBlank { h.text })
      } catch (e: KirtiApiException) {
        hintNote = if (e.code == 404) "Hints are coming soon!" else "No hint just now. Try again in a moment."
        // No hints on the server: a level-1 ask still opens the scene when there is one.
        if (e.code == 404 && level == 1 && sceneAvailable) {
          hintsUsed = hintsUsed + (questionId to 1)
          hintNote = null
          onScene()
        }
      } finally {
        hintBusy = false
      }
    }
  }

  /** The hint button's ask for the open question; the screen opens the scene itself. */
  fun requestHint(homeworkId: String, turn: KTurn) {
    askHint(homeworkId, turn.questionId ?: return, turn.questionIndex ?: return, false) {}
  }

  /** Typing in the answer field counts as activity for the active-time clock. */
  fun onTyping() {
    clock.input(System.currentTimeMillis())
  }

  fun setMute(on: Boolean) {
    muted = on
    outVoice?.muted = on
    CrashLog.crumb("kirti", "voice panel: mute=$on")
    if (on) controller?.skipSpeech()  // stop speaking right away
  }

  fun changeVolume(v: Float) {
    // Kept between 0.1 and 1, so 0 becomes 0.1 and 1.5 becomes 1.
    volume = v.coerceIn(0.1f, 1f)
    outVoice?.setVolume(volume)
    VoicePrefs.setVolume(getApplication<Application>(), volume)
  }

  fun askRecharge() {
    // Set before the request, and cleared again if it fails so the child can ask once more.
    rechargeSent = true
    viewModelScope.launch {
      runCatching { api.requestRecharge(controller?.childId, note = "from Kirti session") }
        .onFailure { rechargeSent = false }
    }
  }

  override fun onCleared() {
    controller?.release()
    voice?.release()
    vosk?.release()
    // The Supertonic engine is told to idle rather than released here.
    SupertonicEngine.idleSoon()
  }

  companion object {
    const val DEBUG_TAG = "KirtiDebug"
    const val ACTION_DEBUG_SAY = "com.ralmeza.studybuddy.DEBUG_SAY"
  }
}
