/*
 * Ties login to the family state kept on the device and a remote copy of it. After login,
 * afterLogin fetches the account's family over HTTP and asks LoginRestore for a plan. The plan
 * either replaces local state with the remote one, first backing up the local state if asked, or
 * rebinds local state to the account and pushes it. The latest state is always read from store
 * with first(), and sync does every upload. fetch turns each HTTP outcome into a RemoteFamily
 * case.
 */
package com.ralmeza.studybuddy.account

import android.content.Context

import com.ralmeza.studybuddy.config.CloudSyncSetting
import com.ralmeza.studybuddy.data.BackupCodec
import com.ralmeza.studybuddy.data.CloudSync
import com.ralmeza.studybuddy.data.CloudSyncClient
import com.ralmeza.studybuddy.data.FamilyState
import com.ralmeza.studybuddy.data.FamilyStore

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The app's [FamilyBridge]: bridges the account system to the local [FamilyStore] and cloud sync.
 */
class StoreFamilyBridge(
    private val context: Context,
    private val setting: CloudSyncSetting,
    appVersion: String,
) : FamilyBridge {

    val store = FamilyStore(context)
    val sync = CloudSyncClient(setting, appVersion)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * A blank family id is reported as null, so callers see no family rather than an empty id.
     */
    override suspend fun deviceFamilyId(): String? = store.state.first().familyId.ifBlank { null }

    override suspend fun afterLogin(accountFamilyId: String): Boolean {
        val remote = fetch(accountFamilyId)
        // Returning here, before anything is read or written, means a network failure never
        // overwrites or rebinds local data.
        if (remote == RemoteFamily.Unreachable) return false

        val local = store.state.first()
        // A Missing result becomes null here, so the plan is built with no remote state.
        val found = remote as? RemoteFamily.Found
        when (val plan = LoginRestore.plan(local, accountFamilyId, found?.state)) {
            is RestorePlan.ApplyRemote -> {
                // Keep a copy of the local data before the remote state replaces it.
                if (plan.backupLocalFirst) backupLocal(local)
                // found!! relies on the plan choosing ApplyRemote only when remote state was
                // given. The stored family id is forced to the account's id.
                store.update { found!!.state.copy(familyId = accountFamilyId) }
                return true
            }
            RestorePlan.KeepAndPush, RestorePlan.AdoptLocalAndPush -> {
                // Keep the local state and re-bind it to the logged-in family, then push it.
                store.update { it.copy(familyId = accountFamilyId) }
            }
        }
        // Both keep branches reach this push, and its result becomes the login result.
        return sync.push(store.state.first())
    }

    suspend fun pushNow(): Boolean {
        val state = store.state.first()
        // With no bound family there is no target to push to, so nothing is sent.
        if (state.familyId.isNullOrBlank()) return false
        return sync.push(state)
    }

    /**
     * Writes the current local state to the backup folder before an apply-remote replaces it.
     * Best effort: a failure is captured in the returned [Result] and does not block the login.
     */
    private suspend fun backupLocal(local: FamilyState) = withContext(Dispatchers.IO) {
        runCatching {
            // mkdirs also succeeds quietly when the folder already exists.
            val dir = File(context.filesDir, "account/backups").apply { mkdirs() }
            val stamp = System.currentTimeMillis()
            // The millisecond stamp keeps earlier backups from being overwritten, unless two
            // backups land in the same millisecond.
            File(dir, "pre-login-$stamp.json").writeText(BackupCodec.encode(local))
        }
    }

    suspend fun fetch(familyId: String): RemoteFamily = withContext(Dispatchers.IO) {
        val base = setting.baseUrl
        // If sync is disabled or no base URL is set, the result is Unreachable, so afterLogin
        // returns false.
        if (!CloudSync.enabled(setting) || base == null) return@withContext RemoteFamily.Unreachable
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(CloudSync.familyUrl(base, familyId)).openConnection() as HttpURLConnection)
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            AuthSession.apply(conn) // authenticate the request
            val code = conn.responseCode
            when {
                // Only 404 counts as no remote family. Every other non-2xx code is treated as a
                // connection failure.
                code == HttpURLConnection.HTTP_NOT_FOUND -> RemoteFamily.Missing
                code !in 200..299 -> RemoteFamily.Unreachable
                else -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that is not a JSON object throws and ends as Unreachable. An absent
                    // or non-object payload gives Missing.
                    val payload = json.parseToJsonElement(body).jsonObject["payload"]
                    if (payload is JsonObject) RemoteFamily.Found(json.decodeFromJsonElement(FamilyState.serializer(), payload))
                    else RemoteFamily.Missing
                }
            }
        } catch (e: IOException) {
            RemoteFamily.Unreachable
        } catch (e: RuntimeException) {
            // JSON parse and decode errors are RuntimeExceptions, so a malformed body also maps to
            // Unreachable.
            RemoteFamily.Unreachable
        } finally {
            // The finally block releases the connection on success, error and early return alike.
            conn?.disconnect()
        }
    }
}
