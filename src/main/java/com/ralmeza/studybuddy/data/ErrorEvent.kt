package com.ralmeza.studybuddy.data

import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One error report sent to the errors endpoint by [ErrorReporter]. */
data class ErrorEvent(
    /** the family this device is logged into, or null when unknown. */
    val familyId: String?,
    val device: String?,
    val appVersion: String?,
    val level: String,
    val message: String,
    val stack: String?
) {
    /** JSON body for the errors endpoint; message and stack are truncated. */
    fun toJson(): String = JsonObject(
        buildMap {
            // A blank familyId is kept as-is here; ErrorReporter.event turns blank into null.
            put("familyId", familyId?.let { JsonPrimitive(it) } ?: JsonNull)
            put("device", device?.let { JsonPrimitive(it) } ?: JsonNull)
            put("appVersion", appVersion?.let { JsonPrimitive(it) } ?: JsonNull)
            put("level", JsonPrimitive(level))
            put("message", JsonPrimitive(message.take(4000)))
            // The stack limit is 8,000 characters, lower than the 24,000 in CrashRules.body.
            put("stack", stack?.let { JsonPrimitive(it.take(8000)) } ?: JsonNull)
        }
    ).toString()

    companion object {
        // Holds the full printStackTrace output, including "Caused by" chains.
        fun stackOf(t: Throwable): String =
            StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
    }
}
