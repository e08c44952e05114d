/*
 * Holds the family's stored data for the screens and routes every change through a FamilyStore
 * update launched in viewModelScope. Screens read the data through the eagerly shared state and
 * loadedState flows, and loadedState stays null until the store has emitted. The init block starts
 * four long-running coroutines: two collectors with their own state, reminder rearming, and a
 * single remote config fetch. The LLM key and classroom credentials pass through KeyVault before
 * they are stored. Callbacks such as onDone and onResult are called inside the launched coroutine
 * once the store work before them has returned. The active child and tutorial visibility live only
 * in memory.
 */
package com.ralmeza.studybuddy

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmeza.studybuddy.config.ClassroomResult
import com.ralmeza.studybuddy.config.ServiceConfig
import com.ralmeza.studybuddy.data.AccountClient
import com.ralmeza.studybuddy.data.ChildPinMigration
import com.ralmeza.studybuddy.data.BackupCodec
import com.ralmeza.studybuddy.data.ChildProfile
import com.ralmeza.studybuddy.data.ClassroomCreds
import com.ralmeza.studybuddy.data.CloudSync
import com.ralmeza.studybuddy.data.CloudSyncClient
import com.ralmeza.studybuddy.data.ConfigClient
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore
import com.ralmeza.studybuddy.data.Homework
import com.ralmeza.studybuddy.data.KeyVault
import com.ralmeza.studybuddy.data.Limits
import com.ralmeza.studybuddy.data.LlmChoice
import com.ralmeza.studybuddy.data.Mascot
import com.ralmeza.studybuddy.data.Pins
import com.ralmeza.studybuddy.data.Reward
import com.ralmeza.studybuddy.data.RewardAssignment
import com.ralmeza.studybuddy.data.recordSession
import com.ralmeza.studybuddy.nav.ChildDraft
import com.ralmeza.studybuddy.reminders.NotificationScheduler
import com.ralmeza.studybuddy.reminders.NotificationSlot
import com.ralmeza.studybuddy.rewards.EarnedThrough
import com.ralmeza.studybuddy.rewards.RewardAssignments
import com.ralmeza.studybuddy.rewards.RewardAwards
import com.ralmeza.studybuddy.rewards.RewardCatalog
import com.ralmeza.studybuddy.rewards.RewardIconGenerator
import com.ralmeza.studybuddy.tutor.HelpLevel
import com.ralmeza.studybuddy.tutor.TutorState
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * UI-facing layer for state changes. Exposes the `FamilyState` flow, holds the active
 * profile and offers mutation helpers.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /** Who is logged in right now (null = parent). */
    var activeChildId: String? = null

    /**
     * When this is null, addReward stores the reward with its emoji only and skips the icon step.
     */
    private var rewardIconGenerator: RewardIconGenerator? = null

    /**
     * Every persisted change in this class goes through this store's update, including the ones
     * made by the job classes that receive this view model.
     */
    internal val store = FamilyStore(app)
    /**
     * Encrypts the LLM key and the classroom credentials before they are written to the store, and
     * decrypts the credentials again in connectClassroom.
     */
    private val vault = KeyVault()

    /**
     * Sharing starts eagerly so that synchronous readers such as verifyParentPin and
     * maybeShowTutorialOnFirstLogin can use state.value. Before the store emits, they see a
     * default FamilyState().
     */
    val state: StateFlow<FamilyState> =
        store.state.stateIn(viewModelScope, SharingStarted.Eagerly, FamilyState())

    /** Null until the store has produced its first stored value. */
    val loadedState: StateFlow<FamilyState?> =
        store.state.map<FamilyState, FamilyState?> { it }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Bundled service configuration from `res/raw/service_config`; falls back to
     * [ServiceConfig.DEFAULT] when it can't be read or parsed.
     */
    val serviceConfig: ServiceConfig =
        runCatching {
            // runCatching covers a missing resource, read errors and parse failures alike, and use
            // closes the reader in every case.
            app.resources.openRawResource(R.raw.service_config)
                .bufferedReader().use { ServiceConfig.parse(it.readText()) }
        }.getOrDefault(ServiceConfig.DEFAULT)

    /** The bundled [serviceConfig], replaced by the remote one once [ConfigClient] fetches it. */
    private val _effectiveConfig = MutableStateFlow(serviceConfig)
    /**
     * Only the fetch in init replaces this value. googleWebClientId reads it, but the config, sync
     * and account clients are built from the bundled serviceConfig, so a remote config does not
     * change where they connect.
     */
    val effectiveConfig: StateFlow<ServiceConfig> = _effectiveConfig

    /** Clients are built lazily from the bundled [serviceConfig]. */
    private val configClient by lazy { ConfigClient(serviceConfig.cloudSync) }

    /**
     * Held as Compose state so that composables reading it recompose when it is set.
     */
    var pendingShare: PendingShare? by mutableStateOf(null)

    /**
     * Visibility is kept in memory only. The persisted counterpart is FamilyState.tutorialSeen.
     */
    private val _showTutorial = MutableStateFlow(false)
    val showTutorial: StateFlow<Boolean> = _showTutorial

    init {
        // Each collector needs its own coroutine because collect on a StateFlow never returns.
        viewModelScope.launch {
            state.collect(FamilyIdCollector)
        }
        viewModelScope.launch {
            // The collector gets this view model and two fresh mutable holders, which it keeps for
            // as long as it collects.
            loadedState.collect(FamilySyncCollector(this@AppViewModel, Ref.BooleanRef(), Ref.ObjectRef()))
        }
        viewModelScope.launch {
            // Reminders are rearmed once for the first stored state, then only when the list of
            // (child id, notification slots) pairs changes. Renaming a child leaves the list
            // unchanged, so nothing is rearmed. Moving a slot from 17:00 to 18:00 changes it, so
            // alarms are rearmed.
            var armed = false
            // Starts as null, and armed starts false, so the first loaded state always rearms.
            var lastReminders: List<Pair<String, List<NotificationSlot>>>? = null
            loadedState.collect { loaded ->
                if (loaded == null) return@collect
                // Lists and Pairs compare element by element and in order, so reordering the
                // children also counts as a change and triggers a rearm.
                val reminders = loaded.children.map { it.id to it.notifications }
                if (!armed || reminders != lastReminders) {
                    armed = true
                    lastReminders = reminders
                    // Passes the label "state" to the scheduler; restoreFromCloud passes
                    // "restore".
                    NotificationScheduler.rearmAsync(getApplication<Application>(), "state")
                }
            }
        }
        viewModelScope.launch {
            // Runs once per view model. A null result keeps the bundled config.
            configClient.fetch()?.let { _effectiveConfig.value = it }
        }
    }

    /**
     * A null versionName or any lookup exception both fall back to "0".
     */
    private val appVersion: String =
        runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0"
        }.getOrDefault("0")

    /**
     * Because it is lazy, the client is built on the first backup or restore and captures
     * appVersion at that moment.
     */
    private val syncClient: CloudSyncClient by lazy {
        CloudSyncClient(serviceConfig.cloudSync, appVersion)
    }
    private val accountClient: AccountClient by lazy { AccountClient(serviceConfig.cloudSync) }

    // ---- Parent ----
    fun setupParent(pin: String, onDone: () -> Unit) = viewModelScope.launch {
        // Storing the PIN and the consent flag in one update writes them together.
        store.update { it.copy(parentPin = Pins.create(pin), consentGiven = true) }
        onDone()
    }

    /**
     * Returns false when no parent PIN has been set yet, and also before the store has loaded.
     */
    fun verifyParentPin(pin: String): Boolean = state.value.parentPin?.let { Pins.verify(pin, it) } ?: false

    fun addChild(
        name: String, schoolClass: Int, school: String, mascot: Mascot, childPin: String,
        dob: String,
        onDone: () -> Unit,
    ) = viewModelScope.launch {
        // Inserting the child and calling onDone are left to AddChildJob.
        AddChildJob(name, schoolClass, dob, school, mascot, childPin, this@AppViewModel, onDone).execute()
    }

    /** How many children each bot currently serves. */
    internal fun botLoad(children: List<ChildProfile>): Map<String, Int> =
        children.mapNotNull { it.botId }.groupingBy { it }.eachCount()

    /**
     * Returns false for an unknown child id.
     */
    fun verifyChildPin(childId: String, pin: String): Boolean =
        state.value.children.firstOrNull { it.id == childId }?.let { Pins.verify(pin, it.pin) } ?: false

    /**
     * The write happens even when no child has this id; in that case the list is left as it was.
     */
    fun updateChild(childId: String, transform: (ChildProfile) -> ChildProfile) = viewModelScope.launch {
        store.update { st -> st.copy(children = st.children.map { if (it.id == childId) transform(it) else it }) }
    }

    /**
     * Replaces the child's whole Limits object, not single fields of it.
     */
    fun updateLimits(childId: String, limits: Limits) =
        updateChild(childId) { it.copy(limits = limits) }

    // ---- Tutor / session record ----
    fun recordSession(
        childId: String, topic: String, stuckOn: String?, states: List<TutorState>,
        passed: Boolean?, skill: String, helpUsed: HelpLevel,
    ) = viewModelScope.launch {
        // The store as receiver makes this call resolve to the imported extension rather than
        // this member.
        store.recordSession(childId, topic, stuckOn, states, passed, skill, helpUsed)
    }

    // ---- My Day actions ----
    fun toggleTask(taskId: String) = viewModelScope.launch {
        // myDay is one family-wide list, so the task is found by id alone. An unknown id changes
        // nothing.
        store.update { st ->
            st.copy(myDay = st.myDay.map { if (it.id == taskId) it.copy(done = !it.done) else it })
        }
    }

    fun snoozeTask(taskId: String) = viewModelScope.launch {
        store.update { st ->
            st.copy(myDay = st.myDay.map {
                // A snooze always reopens the task and adds one to its count; for example, snoozes
                // 2 becomes 3.
                if (it.id == taskId) it.copy(done = false, snoozes = it.snoozes + 1) else it
            })
        }
    }

    // ---- Homework ----
    fun addHomework(
        childId: String, title: String, dueDate: LocalDate?, source: String,
        questions: List<String>,
        pages: List<String> = emptyList(),
    ) = viewModelScope.launch {
        AddHomeworkJob(childId, title, dueDate, source, pages, questions, this@AppViewModel).execute()
    }

    // ---- Rewards ----
    fun addReward(childId: String, title: String, forWhat: String = "any") = viewModelScope.launch {
        // Set only inside the update lambda. It stays null when a duplicate is found, which ends
        // the coroutine before the icon step.
        var newId: String? = null
        store.update { st ->
            if (RewardCatalog.findDuplicate(st.rewards, childId, title) != null) return@update st
            val reward = Reward(
                UUID.randomUUID().toString(), childId, "parent_defined", title.trim(),
                forWhat = forWhat, symbolEmoji = RewardCatalog.emojiFor(title),
            )
            newId = reward.id
            st.copy(rewards = st.rewards + reward)
        }
        // The reward is already stored with its emoji here, so it shows right away; the icon
        // follows in a second write.
        val id = newId ?: return@launch
        val generator = rewardIconGenerator ?: return@launch
        val icon = generator.generate(title.trim()) ?: return@launch
        // The reward is looked up again by id, so a reward removed in the meantime is not brought
        // back.
        store.update { st ->
            st.copy(rewards = st.rewards.map { if (it.id == id) it.copy(symbolRef = icon) else it })
        }
    }

    fun assignReward(rewardId: String, targetType: String, targetId: String) = viewModelScope.launch {
        // The same reward assigned again to the same target type and id is skipped.
        store.update { st ->
            if (RewardAssignments.exists(st.rewardAssignments, rewardId, targetType, targetId)) {
                st
            } else {
                st.copy(
                    rewardAssignments = st.rewardAssignments +
                        RewardAssignment(UUID.randomUUID().toString(), rewardId, targetType, targetId),
                )
            }
        }
    }

    /** Sets a homework's status; moving it to "done" marks the rewards it unlocks as earned. */
    fun setHomeworkStatus(homeworkId: String, status: String) = viewModelScope.launch {
        store.update { st ->
            val homework = st.homework.firstOrNull { it.id == homeworkId } ?: return@update st
            val updated = st.homework.map { if (it.id == homeworkId) it.copy(status = status) else it }
            // Rewards are awarded only on the change into "done". Setting "done" again awards
            // nothing, and leaving "done" does not clear earned flags.
            if (status == "done" && homework.status != "done") {
                val earned = RewardAwards.onHomeworkDone(
                    st.rewards, st.rewardAssignments, homework.childId, homeworkId,
                ).map { it.id }.toSet()
                st.copy(
                    homework = updated,
                    rewards = st.rewards.map { if (it.id in earned) it.copy(earned = true) else it },
                )
            } else {
                st.copy(homework = updated)
            }
        }
    }

    fun awardSheetRewards(e: EarnedThrough.SheetDone) = viewModelScope.launch {
        store.update { st ->
            val earned = EarnedThrough.toEarn(st.rewards, st.rewardAssignments, e).map { it.id }.toSet()
            // When nothing is earned, the same state object is returned instead of a copy.
            if (earned.isEmpty()) {
                st
            } else {
                st.copy(rewards = st.rewards.map { if (it.id in earned) it.copy(earned = true) else it })
            }
        }
    }

    fun setReminderHour(childId: String, hour: Int?) =
        updateChild(childId) { it.copy(reminderHour = hour) }

    fun setChildPhoto(childId: String, path: String) =
        updateChild(childId) { it.copy(photoRef = path) }

    /**
     * Marks the reward fulfilled without checking whether it was earned or requested.
     */
    fun fulfilReward(rewardId: String) = viewModelScope.launch {
        store.update { st ->
            st.copy(rewards = st.rewards.map { if (it.id == rewardId) it.copy(fulfilled = true) else it })
        }
    }

    fun saveLlmKey(provider: String, key: String) = viewModelScope.launch {
        // The key is trimmed before encryption. Each save replaces the provider and resets the
        // status to "saved_not_tested".
        val enc = vault.encrypt(key.trim())
        store.update { it.copy(llm = LlmChoice(provider = provider, encryptedKey = enc, keyStatus = "saved_not_tested")) }
    }

    /** Switch off the parent's own API key: back to the Study Buddy managed models. */
    fun useStudyBuddyModels() = viewModelScope.launch {
        // Resets to a default LlmChoice, which drops the stored encrypted key.
        store.update { it.copy(llm = LlmChoice()) }
    }

    fun revokeLlmKey() = viewModelScope.launch {
        // Does the same as useStudyBuddyModels.
        store.update { it.copy(llm = LlmChoice()) }
    }

    fun setJingle(on: Boolean) = viewModelScope.launch {
        store.update { it.copy(jingleOn = on) }
    }

    fun setConsent(given: Boolean) = viewModelScope.launch { store.update { it.copy(consentGiven = given) } }

    fun setChildOnly(childId: String) = viewModelScope.launch {
        // The mode and its child are persisted, so they outlast this view model, unlike
        // activeChildId.
        store.update { it.copy(childOnlyMode = true, childOnlyChildId = childId) }
    }

    fun clearChildOnly() = viewModelScope.launch {
        store.update { it.copy(childOnlyMode = false, childOnlyChildId = null) }
    }

    /**
     * Reads store.state rather than the eagerly shared state, so it waits for a value from the
     * store instead of taking the FamilyState() placeholder.
     */
    fun afterStoreSettles(onDone: (FamilyState) -> Unit) = viewModelScope.launch { onDone(store.state.first()) }

    /** The child asks for this reward; an already requested reward keeps its first request time. */
    fun requestReward(rewardId: String) = viewModelScope.launch {
        store.update { st ->
            st.copy(rewards = st.rewards.map {
                // The null check keeps the first request time. The time is a local date-time
                // string with no zone.
                if (it.id == rewardId && it.requestedAt == null) {
                    it.copy(requestedAt = LocalDateTime.now().toString())
                } else {
                    it
                }
            })
        }
    }

    // ---- Onboarding writes ----
    fun resetChildPin(childId: String, pin: String) =
        updateChild(childId) { it.copy(pin = Pins.create(pin), pinKind = "number", pinDefaulted = false) }

    /**
     * The transform runs inside store.update on the current state, not on a snapshot taken
     * earlier.
     */
    fun updateFamily(transform: (FamilyState) -> FamilyState) = viewModelScope.launch { store.update(transform) }

    fun addChildFromSetup(
        name: String, schoolClass: Int, board: String, school: String,
        dob: String, mascot: Mascot, interests: List<String>, palette: String?,
        limits: Limits, childPin: String, onDone: (String) -> Unit,
    ) = viewModelScope.launch {
        AddChildFromSetupJob(
            name, dob, school, childPin, schoolClass, board, mascot, interests, limits, palette,
            this@AppViewModel, onDone,
        ).execute()
    }

    /**
     * Saves the P05 form: updates child [editingId], or adds a new child whose PIN is the default
     * one until a PIN is chosen. Returns the saved profile; the store write follows.
     */
    fun saveChild(draft: ChildDraft, editingId: String?): ChildProfile {
        // When editingId is null or no longer matches a child, a new profile is built.
        val existing = editingId?.let { id -> state.value.children.firstOrNull { it.id == id } }
        // A new child gets a random id and a hashed default PIN with pinDefaulted set to true;
        // resetChildPin later clears the flag.
        val base = existing ?: ChildProfile(
            id = UUID.randomUUID().toString(), name = "", schoolClass = draft.schoolClass,
            pin = Pins.create(ChildPinMigration.DEFAULT_PIN), pinKind = "number", pinDefaulted = true,
        )
        // Fields the form doesn't cover, such as id and pin, come from base. In limits, only the
        // session minutes and quiet hours are overwritten.
        val child = base.copy(
            name = draft.name.trim(), dob = draft.dob.trim(), schoolClass = draft.schoolClass,
            board = draft.board, school = draft.school.trim(), mascot = draft.mascot,
            interests = draft.interests.toList(), palette = draft.palette,
            limits = base.limits.copy(
                sessionMinutes = draft.minutes, quietStartHour = draft.quietStart, quietEndHour = draft.quietEnd,
            ),
        )
        // The profile is returned before this write finishes, so state.value may not contain it
        // yet when the caller gets it.
        viewModelScope.launch {
            store.update { st ->
                if (st.children.any { it.id == child.id }) {
                    st.copy(children = st.children.map { if (it.id == child.id) child else it })
                } else {
                    st.copy(children = st.children + child)
                }
            }
        }
        return child
    }

    /** Saves an edited profile in place of the stored one with its id. */
    fun saveChild(child: ChildProfile) = updateChild(child.id) { child }

    /** Makes [childId] the active profile. */
    fun selectChild(childId: String?) {
        // Kept in memory only and not persisted, so it resets when the view model is recreated.
        activeChildId = childId
    }

    /** Wipes everything back to an empty family. */
    fun deleteAllData(onDone: () -> Unit) = viewModelScope.launch {
        // Replaces everything, including familyId, the parent PIN and consent.
        store.update { FamilyState() }
        onDone()
    }

    // ---- First-login tutorial ----

    /** Shows the tutorial unless it has been seen already. */
    fun maybeShowTutorialOnFirstLogin() {
        // Before the store loads, this reads the default state.
        if (!state.value.tutorialSeen) _showTutorial.value = true
    }

    fun markTutorialSeen() = viewModelScope.launch {
        // The tutorial is hidden first; the flag is then written only if it isn't set yet, which
        // avoids a redundant store write.
        _showTutorial.value = false
        if (!state.value.tutorialSeen) {
            store.update { it.copy(tutorialSeen = true) }
        }
    }

    /** Re-opens the tutorial; the seen flag stays as it is. */
    fun replayTutorial() {
        _showTutorial.value = true
    }

    fun dismissTutorial() {
        // Unlike markTutorialSeen, this doesn't persist anything, so the next
        // maybeShowTutorialOnFirstLogin call shows the tutorial again.
        _showTutorial.value = false
    }

    // ---- Cloud sync ----
    val cloudSyncEnabled: Boolean
        get() = CloudSync.enabled(serviceConfig.cloudSync)

    /**
     * Blank until backupNow or restoreViaGoogle assigns an id.
     */
    val familyId: String
        get() = state.value.familyId

    /** Pushes the current state, first giving the family an id if it has none yet. */
    fun backupNow(onResult: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // Captured inside the update so that the pushed snapshot is exactly the state that was
        // written, including a newly generated id.
        var saved: FamilyState? = null
        store.update { st ->
            val next = if (st.familyId.isBlank()) st.copy(familyId = UUID.randomUUID().toString()) else st
            saved = next
            next
        }
        val snapshot = saved
        // false is reported only if the update lambda never ran; otherwise the result of the push
        // is passed on.
        onResult(if (snapshot == null) false else syncClient.push(snapshot))
    }

    fun restoreFromCloud(familyId: String, onResult: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // The id is trimmed, which tolerates whitespace from pasting.
        val pulled = syncClient.pull(familyId.trim())
        if (pulled != null) {
            // The pulled state replaces all local data.
            store.update { pulled }
        }
        if (pulled != null) {
            // Reminders are rearmed explicitly after a successful restore, using the label
            // "restore".
            NotificationScheduler.rearmAsync(getApplication<Application>(), "restore")
        }
        onResult(pulled != null)
    }

    /** The Google web client id, or null when Google sign-in isn't usable. */
    val googleWebClientId: String?
        get() = effectiveConfig.value.googleAuth.takeIf { it.usable }?.webClientId

    /** Links the Google account to a family, adopts that family id and pulls its backup if there is one. */
    fun restoreViaGoogle(idToken: String, onResult: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // Sends the current family id, or null when it is blank, and gets back the id the account
        // is linked to.
        val linkedId = accountClient.linkFamily(idToken, state.value.familyId.ifBlank { null })
        if (linkedId == null) {
            onResult(false)
            return@launch
        }
        // The linked id is adopted before pulling, so local data keeps that id even when no backup
        // exists.
        store.update { st -> if (st.familyId == linkedId) st else st.copy(familyId = linkedId) }
        val pulled = syncClient.pull(linkedId)
        if (pulled != null) {
            // The pulled state is forced to carry the linked id.
            store.update { pulled.copy(familyId = linkedId) }
        }
        // Reports true once linking succeeds, whether or not a backup was pulled.
        onResult(true)
    }

    // ---- Classroom ----
    fun saveClassroomCreds(user: String, pass: String) = viewModelScope.launch {
        // The user name is trimmed but the password isn't. The status "saved" is what
        // classroomCredsSaved checks.
        val userEnc = vault.encrypt(user.trim())
        val passEnc = vault.encrypt(pass)
        store.update { it.copy(classroom = ClassroomCreds(userEnc, passEnc, "saved")) }
    }

    val classroomCredsSaved: Boolean
        get() = state.value.classroom.status == "saved"

    fun connectClassroom(onResult: (ClassroomResult) -> Unit) = viewModelScope.launch {
        // The stored credentials are decrypted and used without checking their status first.
        val creds = state.value.classroom
        onResult(accountClient.connectClassroom(vault.decrypt(creds.encryptedUser), vault.decrypt(creds.encryptedPass)))
    }

    // ---- Data backup ----

    /** The current state encoded as backup text. */
    fun exportBackup(): String = BackupCodec.encode(state.value)

    fun importBackup(text: String, onResult: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // When decoding fails, the local state is left untouched and onResult receives false.
        val restored = BackupCodec.decode(text)
        if (restored != null) {
            store.update { restored }
        }
        onResult(restored != null)
    }

}
