package com.ralmeza.studybuddy.history

/**
 * In-memory [HistoryApi] for tests and previews — a configurable row list, a transcript map
 * keyed by homework id, and off-topic items. Records each call so a test can assert what the
 * controller fetched, and can emulate a specific HTTP status to exercise the error mapping.
 */
class FakeHistoryApi(
    var rows: List<HistoryRow> = emptyList(),
    var transcripts: Map<String, Transcript> = emptyMap(),
    var offTopicItems: List<OffTopicItem> = emptyList(),
    /** When set, every call throws [HistoryApiException] with this status. */
    var failWith: Int? = null,
) : HistoryApi {
    val calls: MutableList<String> = mutableListOf()

    private fun fail() {
        failWith?.let { throw HistoryApiException(it) }
    }

    override suspend fun list(childId: String, tab: HwTab?): List<HistoryRow> {
        // A null tab is logged as the text "null", e.g. "list:c1:null".
        calls.add("list:$childId:${tab?.wire}")
        // The call is logged before failWith is checked, so calls that throw still appear in
        // calls.
        fail()
        // Rows with a blank childId are returned for every child.
        return rows.filter { it.childId == childId || it.childId.isBlank() }
            .filter { tab == null || HistoryRules.tabOf(it) == tab }
    }

    override suspend fun transcript(homeworkId: String): Transcript {
        calls.add("transcript:$homeworkId")
        fail()
        // An unknown id gets a Transcript built from just the id rather than an error.
        return transcripts[homeworkId] ?: Transcript(homeworkId)
    }

    override suspend fun conversations(childId: String, limit: Int): List<HistoryRow> {
        // Logged as a "list:<child>:null" call with no entry of its own; failWith applies through
        // list.
        return list(childId, null).take(limit)
    }

    override suspend fun offTopic(childId: String): List<OffTopicItem> {
        calls.add("offtopic:$childId")
        fail()
        // Returned whatever childId is passed.
        return offTopicItems
    }
}
