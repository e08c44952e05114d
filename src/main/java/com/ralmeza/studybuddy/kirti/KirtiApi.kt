/*
 * Declares every operation Kirti's screens call: teaching turns, drawing, homework, dashboard,
 * personalization, reward shop and rewards. The optional members have default bodies that mostly
 * throw KirtiApiException(404, "not_found"). A few defaults instead return a value, return null or
 * do nothing, so an implementation must supply only the abstract members. The stream defaults call
 * startSession and turn through KirtiStreams.fromTurn, so overriding those buffered calls also
 * changes the stream output. Callers of optional members should be ready to catch the 404
 * exception.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.coroutines.flow.Flow

/**
 * The contract Kirti's screens call.
 */
interface KirtiApi {
    // Teaching mode.
    suspend fun startSession(id: String, mode: String): KTurn
    suspend fun turn(id: String, questionId: String?, childText: String, inputMode: String): KTurn

    // Streaming turns. The defaults wrap the buffered call in a one-shot flow
    // via `KirtiStreams.fromTurn`; implementations may override them to stream.
    fun startStream(id: String, mode: String): Flow<KStreamEvent> =
        KirtiStreams.fromTurn { startSession(id, mode) }

    /**
     * The default copies the request's questionId (which may be null), childText and inputMode
     * into turn's arguments in that order.
     */
    fun turnStream(id: String, req: KTurnRequest): Flow<KStreamEvent> =
        KirtiStreams.fromTurn { turn(id, req.questionId, req.childText, req.inputMode) }

    /** TTS audio bytes. Default = no remote voice. */
    suspend fun tts(childId: String, text: String, voice: String?): ByteArray =
        throw KirtiApiException(404, "not_found")

    // Drawing mode.
    suspend fun drawingStart(childId: String): KDrawingTask = throw KirtiApiException(404, "not_found")
    /**
     * Like the other optional features, drawing check fails with the 404 exception unless an
     * implementation overrides it.
     */
    suspend fun drawingCheck(id: String, childId: String, image: KPageUpload): KDrawingResult =
        throw KirtiApiException(404, "not_found")

    // Homework mode.
    suspend fun createHomework(childId: String, title: String?, pages: List<KPageUpload>): KCreated
    suspend fun homework(id: String): KHomework
    suspend fun hint(childId: String, homeworkId: String, questionIndex: Int, level: Int): KHint =
        throw KirtiApiException(404, "not_found")
    suspend fun submitAttempt(id: String, pages: List<KPageUpload>): KAttemptCreated
    suspend fun decide(id: String, decision: String, rewardId: String?, note: String?): KHomework
    suspend fun fixup(id: String, accept: Boolean): KFixupResult
    suspend fun saveQuestions(id: String, questions: List<KQuestion>): KHomework

    // Dashboard.
    suspend fun profile(childId: String): KProfile
    suspend fun listHomework(childId: String): List<KHomeworkSummary>

    // Personalization.
    suspend fun awards(childId: String): List<KAward> = throw KirtiApiException(404, "not_found")
    /**
     * Has no default, so every implementation must return page image bytes.
     */
    suspend fun pageBytes(id: String, pageId: String): ByteArray
    /** Voice usage report; the default does nothing. */
    suspend fun reportVoice(childId: String, homeworkId: String?, sttSec: Double, ttsSec: Double) {}
    suspend fun saveProfile(childId: String, profile: KProfile): KProfile
    suspend fun deleteMemory(childId: String, memoryId: String)
    suspend fun setTeacherName(childId: String, name: String): KTeacher

    /**
     * Unlike most optional members, the default returns a KVocab built with its no-argument
     * constructor instead of throwing.
     */
    suspend fun vocab(childId: String): KVocab = KVocab()

    suspend fun memory(childId: String): List<KMemoryItem>
    suspend fun teacher(childId: String): KTeacher

    /**
     * The default returns null rather than throwing, so callers must treat null as a valid result,
     * and active is true when omitted.
     */
    suspend fun heartbeat(childId: String, homeworkId: String, active: Boolean = true): KHeartbeat? = null

    // Reward shop.
    suspend fun childShop(childId: String): KChildShop = throw KirtiApiException(404, "not_found")
    suspend fun shopItems(): List<KShopItem> =
        throw KirtiApiException(404, "not_found")
    suspend fun requestShopItem(childId: String, itemId: String): KShopRequested =
        throw KirtiApiException(404, "not_found")
    /**
     * Omitting status passes "pending", while an explicit null is also allowed by the type.
     */
    suspend fun shopRequests(status: String? = "pending"): List<KShopRequest> =
        throw KirtiApiException(404, "not_found")
    suspend fun decideShopRequest(requestId: String, approve: Boolean): KShopRequest? =
        throw KirtiApiException(404, "not_found")
    suspend fun addShopItem(title: String, emoji: String, price: Int, metal: String): KShopItem =
        throw KirtiApiException(404, "not_found")
    /**
     * This block-bodied default throws the same 404 exception as the expression-bodied ones.
     */
    suspend fun deleteShopItem(itemId: String) {
        throw KirtiApiException(404, "not_found")
    }

    // Rewards.
    suspend fun rewards(childId: String): KRewards = throw KirtiApiException(404, "not_found")
    /** Ask for a coin recharge; the default does nothing. */
    suspend fun requestRecharge(childId: String?, note: String?) {}
    suspend fun questionImage(id: String, questionId: String): ByteArray =
        throw KirtiApiException(404, "not_found")
    /** Learn-mode song catalogue. */
    suspend fun songs(): KSongs = throw KirtiApiException(404, "not_found")
    suspend fun mathsObjects(): KMathsObjects = throw KirtiApiException(404, "not_found")
}
