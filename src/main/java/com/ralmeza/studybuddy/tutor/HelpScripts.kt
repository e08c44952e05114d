/*
 * Turns an item and a help rung into what the tutor says to the child, and holds no state. Text
 * picks a wording per rung. Hint, visual and demonstrate branch on the item's type and, for
 * arithmetic, on whether the operator is ADD; any other operator gets the subtraction wording.
 * Explanations gives three different strategies for the same item.
 */
package com.ralmeza.studybuddy.tutor

/**
 * What the tutor *says* and shows at each rung of the ladder.
 *
 * These exist for every item and get more concrete as the child climbs.
 */
object HelpScripts {

    /**
     * Each HelpLevel has its own branch, so a new rung added to the enum needs one here too. For
     * example, VISUAL on 3 + 4 gives "Draw 3 dots. Then draw 4 more dots and count them all."
     */
    fun text(item: Item, level: HelpLevel): String = when (level) {
        // No help is shown at this rung, so the text is empty.
        HelpLevel.NONE ->
            ""
        HelpLevel.HINT ->
            hint(item)
        HelpLevel.VISUAL ->
            visual(item)
        // This sentence is the same for every item and names no numbers.
        HelpLevel.WORKED_EXAMPLE ->
            "Look at this one first, then try yours."
        // The last rung gives the answer itself, for example "3 + 4 = 7".
        HelpLevel.DEMONSTRATE ->
            demonstrate(item)
    }

    /**
     * Only ADD gets the count-on hint, and every other operator counts back.
     */
    fun hint(item: Item): String = when (item) {
        is Item.Arithmetic ->
            if (item.operator == Operator.ADD)
                "Start with the bigger number and count on the smaller one."
            else "Start at the first number and count back one at a time."
        is Item.Reading ->
            "Read the sentence again and listen for the word that fits."
    }

    /**
     * Only the first operand appears in the subtraction wording.
     */
    fun visual(item: Item): String = when (item) {
        is Item.Arithmetic ->
            if (item.operator == Operator.ADD)
                "Draw ${item.left} dots. Then draw ${item.right} more dots and count them all."
            else "Draw ${item.left} dots and cross out the dots for the second number. Count the dots left."
        is Item.Reading ->
            "Say the whole sentence out loud. Which word sounds right in the gap?"
    }

    /**
     * Several explanations for an item, each a different thing to do rather than the same words
     * again.
     */
    fun explanations(item: Item): List<String> = when (item) {
        is Item.Arithmetic -> if (item.operator == Operator.ADD)
            // The addition strategies, where the else branch below covers every operator other
            // than ADD.
            listOf(
                "Count on: start at ${item.left} and count up ${item.right} more, one at a time.",
                "Number line: put your finger on ${item.left}, then hop forward ${item.right} steps. Where do you land?",
                "Break it apart: split the second number into two smaller parts, add the first part to ${item.left}, then add the rest.",
            )
        else listOf(
            "Take away: start with ${item.left} things and take the second number away. What is left?",
            "Count back: start at ${item.left} and count back one at a time, the same number of times as the second number.",
            "Compare: line up two rows. The extra ones in the longer row are the answer.",
        )
        is Item.Reading -> listOf(
            "Sound it out: say each sound in the word slowly, then blend them together.",
            "Look at the sentence: which word would make sense in the gap?",
            "Think of a word that rhymes with a word you already know, and check it fits the sentence.",
        )
    }

    /** The answer, said and shown. Last rung. */
    fun demonstrate(item: Item): String = when (item) {
        is Item.Arithmetic ->
            "Let's work it out together: ${item.left} ${item.operator.symbol} ${item.right} = ${item.answer}."
        is Item.Reading ->
            "The missing word is ${item.answer}. Now read the sentence with it."
    }
}
