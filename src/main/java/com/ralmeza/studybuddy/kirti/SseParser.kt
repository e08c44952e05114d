package com.ralmeza.studybuddy.kirti

/**
 * Line-based SSE parser. A single trailing `\r` is stripped from each line.
 * Events: optional `event:`, optional `data:`, dispatched on blank line;
 * `: ...` lines are comments.
 */
class SseParser {
    /**
     * Reset by dispatch() after every blank line and by flush(), so fields never carry over into
     * the next event.
     */
    private var event = ""
    private val data = StringBuilder()
    private var hasData = false

    /** Feed one raw line (no trailing newline). Returns an event when a
     *  blank-line boundary completes one, otherwise null. */
    fun line(raw: String): SseEvent? {
        val line = raw.removeSuffix("\r")
        // A blank line always resets the fields, but yields null when no data line was seen.
        if (line.isEmpty()) return dispatch()   // boundary, even if no data (skip-dispatch)
        if (line.startsWith(":")) return null   // comment
        val colon = line.indexOf(':')
        // A line without a colon is a field name with an empty value. Unknown fields are ignored.
        var field = if (colon < 0) line else line.substring(0, colon)
        var value = if (colon < 0) "" else line.substring(colon + 1)
        if (value.startsWith(" ")) value = value.substring(1)
        when (field) {
            "event" -> event = value
            "data" -> {
                // Several data lines join with '\n', so "data: a" then "data: b" gives "a\nb".
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
        return null
    }

    /** Call at end-of-stream: a final event not followed by a blank line. */
    fun flush(): SseEvent? = dispatch()

    private fun dispatch(): SseEvent? {
        // hasData, not data length, decides dispatch, so a bare "data:" still yields an event with
        // empty data.
        val out = if (hasData) SseEvent(event.ifEmpty { "message" }, data.toString()) else null
        event = ""
        data.setLength(0)
        hasData = false
        return out
    }
}
