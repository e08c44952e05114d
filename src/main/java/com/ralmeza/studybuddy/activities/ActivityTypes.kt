/*
 * Registers the known activity types and looks them up by id, building a plain imageless type for
 * unknown ids.
 */
package com.ralmeza.studybuddy.activities

object ActivityTypes {

    /**
     * Missing or unrecognised keys add no line, and stars are clamped to 0..3, so "5" shows three
     * filled stars.
     */
    val DRAWING = ActivityType(
        id = "drawing",
        label = "Drawing",
        plural = "Drawings",
        emoji = "🎨",
        hasImage = true,
        describe = { d ->
            listOfNotNull(
                d["stars"]?.toIntOrNull()?.coerceIn(0, 3)?.let {
                    "⭐".repeat(it) + "☆".repeat(3 - it)
                },
                d["prompt"]?.takeIf(String::isNotBlank)?.let { "Picture: $it" },
                when (d["spills"]) {
                    "none" -> "No colour outside the lines"
                    "few" -> "A tiny bit outside the lines"
                    "some" -> "Some colour outside the lines"
                    else -> null
                },
                d["colours"]?.takeIf(String::isNotBlank)?.let { "Colours: $it" }
            )
        }
    )

    val all: List<ActivityType> = listOf(DRAWING)

    fun of(id: String): ActivityType =
        all.firstOrNull { it.id == id } ?: run {
            // An id such as word_search becomes "Word search", which is used as both the singular
            // and the plural label.
            val label = id.replace('_', ' ').replaceFirstChar { it.uppercase() }
            ActivityType(id, label, label, "⭐", hasImage = false)
        }
}
