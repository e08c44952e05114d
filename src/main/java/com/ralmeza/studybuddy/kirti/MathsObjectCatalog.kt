/*
 * Lists the built-in objects used in counting questions, resolves an id or name to one of them,
 * and chooses the singular or plural word for a count. The find lookup tries id first, then the
 * words, then the built-ins, and finally the first entry.
 */
package com.ralmeza.studybuddy.kirti

/** Built-in object kinds for counting questions, with lookup and singular/plural wording. */
object MathsObjectCatalog {
    val builtIn = listOf(
        KMathsObject("apple", "🍎", "apple", "apples", "#E53935"),
        KMathsObject("banana", "🍌", "banana", "bananas", "#FBC02D"),
        KMathsObject("mango", "🥭", "mango", "mangoes", "#FFA000"),
        KMathsObject("star", "⭐", "star", "stars", "#FFC107"),
        KMathsObject("flower", "🌸", "flower", "flowers", "#EC407A"),
        KMathsObject("dino", "🦕", "dinosaur", "dinosaurs", "#43A047"),
        KMathsObject("fish", "🐟", "fish", "fish", "#1E88E5"),
        KMathsObject("ball", "⚽", "ball", "balls", "#455A64"),
        KMathsObject("car", "🚗", "car", "cars", "#E53935"),
        KMathsObject("balloon", "🎈", "balloon", "balloons", "#D81B60"),
        KMathsObject("cookie", "🍪", "cookie", "cookies", "#8D6E63"),
        KMathsObject("duck", "🦆", "duck", "ducks", "#7CB342"),
        KMathsObject("butterfly", "🦋", "butterfly", "butterflies", "#5E35B1"),
        KMathsObject("pencil", "✏️", "pencil", "pencils", "#F9A825"),
        KMathsObject("bird", "🐦", "bird", "birds", "#039BE5"),
        KMathsObject("cat", "🐱", "cat", "cats", "#FB8C00"),
    )

    /** Resolve an object by id (or by name) from a list, falling back to the built-ins then the first. */
    fun find(list: List<KMathsObject>, id: String?): KMathsObject {
        // Case and surrounding spaces are ignored, so " Apple " matches id "apple".
        val key = id?.trim()?.lowercase().orEmpty()
        // Falling back to the built-ins keeps the source non-empty, so the final first() always
        // has an entry.
        val source = list.ifEmpty { builtIn }
        return source.firstOrNull { it.id.lowercase() == key }
            ?: source.firstOrNull {
                // The non-empty check keeps a blank id from matching entries whose words are
                // blank.
                key.isNotEmpty() && (it.one.lowercase() == key || it.many.lowercase() == key)
            }
            ?: builtIn.firstOrNull { it.id == key || it.one == key || it.many == key }
            ?: source.first()
    }

    /**
     * Only a count of 1 is singular, so 0 and 3 apples both use "apples"; a blank plural becomes
     * the singular or id plus "s".
     */
    fun word(o: KMathsObject, n: Int): String =
        if (n == 1) o.one.ifBlank { o.id } else o.many.ifBlank { o.one.ifBlank { o.id } + "s" }
}
