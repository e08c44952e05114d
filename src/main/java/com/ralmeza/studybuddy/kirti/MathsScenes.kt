package com.ralmeza.studybuddy.kirti

import kotlin.math.roundToInt

/**
 * Builds a [ScenePlan] for a maths problem.
 *
 * Counting is the heart of these scenes: count scenes POP their objects one by one, and some pops
 * carry a counter number.
 *
 * The problem numbers drive a fixed script of steps. The spoken answer comes from the server when
 * it sends a whole number, otherwise it is computed here.
 */
object MathsScenes {

    /** Scene types that can be drawn. Any other type gets no plan. */
    val TYPES: List<String> = listOf(
        "add", "sub", "missing_addend", "compare", "count", "mul", "div",
    )

    /** Above this many items we spell out the equation instead of counting one object at a time. */
    const val MAX_OBJECTS = 30

    /**
     * Six names, so a drawn multiplication scene can have at most six groups; mul() checks this
     * before indexing.
     */
    private val GROUP_NAMES = listOf("A", "B", "C", "D", "E", "F")

    fun plan(scene: KScene?, objects: List<KMathsObject> = MathsObjectCatalog.builtIn): ScenePlan? {
        if (scene == null) return null
        // Normalises case, padding and hyphens, so " Missing-Addend " becomes "missing_addend".
        val t = scene.type.trim().lowercase().replace('-', '_')
        val type = when (t) {
            "missing", "missingaddend" -> "missing_addend"
            else -> t
        }
        if (type !in TYPES) return null
        val a = whole(scene.a) ?: return null
        // A count scene ignores b, so a non-whole b becomes 0 there; any other type gets no plan.
        val b = whole(scene.b) ?: if (type == "count") 0 else return null
        if (a < 0 || b < 0) return null
        val obj = MathsObjectCatalog.find(objects, scene.obj)
        val srv = scene.answerNumber
        return when (type) {
            "add" -> addPlan(a, b, obj, srv)
            "sub" -> sub(a, b, obj, srv)
            "missing_addend" -> missing(a, b, obj, srv, scene.unknown == "a")
            "compare" -> compare(a, b, obj)
            "count" -> count(a, obj)
            "mul" -> mul(a, b, obj, srv)
            "div" -> div(a, b, obj, srv)
            else -> null
        }
    }

    /** Every string displayed by a [plan] - group names, slot labels, the goal, step texts and
     *  step counter numbers. */
    fun rendered(plan: ScenePlan): List<String> = buildList {
        // Null group entries stand for unnamed rows and carry no text.
        plan.groups.filterNotNull().forEach(::add)
        plan.slots.forEach { add(it.label) }
        plan.goal?.let(::add)
        plan.steps.forEach { step ->
            when (step) {
                is SceneStep.Say -> add(step.text)
                is SceneStep.Goal -> add(step.text)
                is SceneStep.Rings -> Unit // rings carry no text
                is SceneStep.Pop -> step.count?.let { add(it.toString()) }
                is SceneStep.Fill -> step.count?.let { add(it.toString()) }
                is SceneStep.Take -> step.count?.let { add(it.toString()) }
                is SceneStep.Equation -> add(step.text)
                is SceneStep.Highlight -> Unit
                is SceneStep.Final -> add(step.text)
            }
        }
    }

    /**
     * Only finite whole numbers up to 10,000 are accepted, so 3.0 gives 3 and 2.5 gives null.
     * Negatives pass here and are rejected by the caller.
     */
    private fun whole(d: Double): Int? =
        if (d.isNaN() || d.isInfinite() || d % 1.0 != 0.0 || d > 10_000) null else d.roundToInt()

    /**
     * The server value wins only when it is a whole number; otherwise the locally computed answer
     * is spoken.
     */
    private fun ans(server: Double?, computed: Int): Int = server?.let { whole(it) } ?: computed

    private fun wordFor(o: KMathsObject, n: Int): String = MathsObjectCatalog.word(o, n)

    // ── step builders ───────────────────────────────────────────────────────────

    /** One POP step per object, starting at index [from]. With [counter], the last pop always
     *  carries its number and the others only when the count is [countable]. */
    private fun pops(from: Int, n: Int, answer: Int, counter: Boolean = true): List<SceneStep.Pop> {
        val countable = countable(n, answer)
        // Example: n=5, answer=3, counter=true means only the last pop carries a number (5). Every
        // caller here passes counter=false, so no pop is numbered.
        return (0 until n).map { i -> SceneStep.Pop(from + i, (i + 1).takeIf { counter && (countable || i == n - 1) }) }
    }

    /** Slots for a block of [n] objects, numbered (with [prefix]) only when the count is
     *  [countable], otherwise unlabelled. */
    private fun labels(n: Int, answer: Int, tone: SlotTone, group: Int = 0, prefix: String = ""): List<SceneSlot> {
        val countable = countable(n, answer)
        return (0 until n).map { i -> SceneSlot(group, tone, label = if (countable) "$prefix${i + 1}" else "") }
    }

    /** Too many objects to draw: a compact plan with no slots, just the intro, the equation and
     *  the final question. */
    private fun compact(type: String, o: KMathsObject, ask: String, prompt: String, answer: Int, intro: String) =
        ScenePlan(
            type = type, obj = o, groups = emptyList(), slots = emptyList(), columns = 5,
            steps = listOf(
                SceneStep.Say(intro),
                SceneStep.Equation(ask),
                SceneStep.Final(prompt),
            ),
            ask = ask, prompt = prompt, goal = null, answer = answer, compact = true,
        )

    // ── ADDITION ────────────────────────────────────────────────────────────────

    private fun addPlan(a: Int, b: Int, o: KMathsObject, server: Double?): ScenePlan {
        val truth = a + b
        val answer = ans(server, truth)
        val ask = "$a + $b = ?"
        val prompt = "How many ${wordFor(o, 2)} altogether? You count them and tell me!"
        // The threshold applies to the total drawn, a + b, not to either operand.
        if (truth > MAX_OBJECTS) {
            return compact("add", o, ask, prompt, answer, "We have $a ${wordFor(o, a)} and $b more.")
        }
        // Each block is numbered separately, and the second block uses a "+" prefix. For a=3, b=2
        // the labels are 1 2 3 +1 +2.
        val slots = labels(a, answer, SlotTone.HAVE) + labels(b, answer, SlotTone.ADD, prefix = "+")
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("We have $a ${wordFor(o, a)}! Let's count them."))
            addAll(pops(0, a, answer, counter = false))
            add(SceneStep.Say("Now $b more ${wordFor(o, b)} come along!"))
            addAll(pops(a, b, answer, counter = false))
            add(SceneStep.Equation(ask))
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "add", obj = o, groups = listOf(null), slots = slots, columns = 5,
            steps = steps, ask = ask, prompt = prompt, goal = null, answer = answer,
        )
    }

    // ── MISSING ADDEND (the number bond) ────────────────────────────────────────

    private fun missing(a: Int, b: Int, o: KMathsObject, server: Double?, unknownFirst: Boolean): ScenePlan {
        val truth = (b - a).coerceAtLeast(0)
        val answer = ans(server, truth)
        val ask = if (unknownFirst) "? + $a = $b" else "$a + ? = $b"
        val prompt = "How many more do we need? Count the empty places and tell me!"
        // When b < a there are no empty places to show, so the compact plan is used.
        if (b > MAX_OBJECTS || b < a) {
            return compact("missing_addend", o, ask, prompt, answer, "We have $a ${wordFor(o, a)}. We need $b.")
        }
        // Full row of b: the a places we have, then the empty places marked "?".
        val filled = labels(a, answer, SlotTone.HAVE)
        // These b − a "?" slots follow the a filled ones, so the row holds b slots in total.
        val empty = List(truth) { SceneSlot(group = 0, tone = SlotTone.ADD, label = "?") }
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("We have $a ${wordFor(o, a)}! Let's count them."))
            addAll(pops(0, a, answer, counter = false))
            add(SceneStep.Say("But we need $b ${wordFor(o, b)}!"))
            add(SceneStep.Goal("We need $b"))
            // Indices a..b−1 are exactly the "?" slots appended after the filled ones.
            add(SceneStep.Rings((a until b).toList())) // ring the empty places
            add(SceneStep.Equation(ask))
            add(SceneStep.Say("Some places are empty."))
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "missing_addend", obj = o, groups = listOf(null), slots = filled + empty,
            columns = 5, steps = steps, ask = ask, prompt = prompt, goal = "We need $b",
            answer = answer,
        )
    }

    // ── SUBTRACTION ─────────────────────────────────────────────────────────────

    private fun sub(a: Int, b: Int, o: KMathsObject, server: Double?): ScenePlan {
        val truth = (a - b).coerceAtLeast(0)
        val answer = ans(server, truth)
        val ask = "$a − $b = ?"
        val prompt = "How many are left? Count them and tell me!"
        if (a > MAX_OBJECTS || b > a) {
            return compact("sub", o, ask, prompt, answer, "We have $a ${wordFor(o, a)}. $b go away.")
        }
        // The last b slots, from index truth onward, get the TAKE tone. For a=7, b=3 that is slots
        // 4, 5 and 6.
        val slots = labels(a, answer, SlotTone.HAVE).mapIndexed { i, s ->
            if (i >= truth) s.copy(tone = SlotTone.TAKE) else s
        }
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("We have $a ${wordFor(o, a)}! Let's count them."))
            addAll(pops(0, a, answer, counter = false))
            add(SceneStep.Say("Now $b ${wordFor(o, b)} go away!"))
            add(SceneStep.Equation(ask))
            // This emits one Take per TAKE slot, last slot first. When b=0 the range is empty.
            for (i in (a - 1) downTo truth) add(SceneStep.Take(i, null)) // take from the end of the row
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "sub", obj = o, groups = listOf(null), slots = slots, columns = 5,
            steps = steps, ask = ask, prompt = prompt, goal = null, answer = answer,
        )
    }

    // ── COUNTING ────────────────────────────────────────────────────────────────

    /**
     * A pile to count. The pops carry no numbers; the child counts.
     */
    private fun count(a: Int, o: KMathsObject): ScenePlan {
        val prompt = "How many ${wordFor(o, 2)} are there? Count them and tell me!"
        // Count always speaks a itself; no server answer is consulted.
        if (a > MAX_OBJECTS) {
            return compact("count", o, "How many?", prompt, a, "Let's count!")
        }
        val slots = List(a) { SceneSlot(group = 0, tone = SlotTone.HAVE, label = "") }
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("Look at all these ${wordFor(o, 2)}!"))
            add(SceneStep.Equation("How many?"))
            for (i in 0 until a) add(SceneStep.Pop(i, null))
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "count", obj = o, groups = listOf(null), slots = slots, columns = 5,
            steps = steps, ask = "How many?", prompt = prompt, goal = null, answer = a,
        )
    }

    // ── COMPARE (which is more) ─────────────────────────────────────────────────

    private fun compare(a: Int, b: Int, o: KMathsObject): ScenePlan {
        val ask = "$a ? $b"
        val prompt = "Which is more? Tell me!"
        // Compare uses a lower cap of 15 rather than MAX_OBJECTS.
        if (maxOf(a, b) > 15) {
            return compact("compare", o, ask, "Which is more? Tell me!", a - b, "Which is more, $a or $b?")
        }
        // Two rows, each numbered from 1: row 0 holds a, row 1 holds b.
        val slots = (1..a).map { SceneSlot(0, SlotTone.HAVE, "$it") } +
            (1..b).map { SceneSlot(1, SlotTone.SECOND, "$it") }
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("Here are $a ${wordFor(o, a)}."))
            for (i in 0 until a) add(SceneStep.Pop(i, i + 1))
            add(SceneStep.Say("And here are $b ${wordFor(o, b)}."))
            // Second-row slots follow the first row in the slot list, hence the offset a. Their
            // counter numbers restart at 1.
            for (i in 0 until b) add(SceneStep.Pop(a + i, i + 1))
            add(SceneStep.Equation(ask))
            add(SceneStep.Say("Make pairs with your finger. Does one row have some left over?"))
            add(SceneStep.Final(prompt))
        }
        // answerSpoken is a − b: positive when a is more, 0 when equal, negative when b is more.
        // perRow is capped at 8 and is at least 1 when both are 0.
        return ScenePlan(
            type = "compare", obj = o, groups = listOf("$a", "$b"), slots = slots,
            columns = maxOf(a, b, 1).coerceAtMost(8), steps = steps, ask = ask,
            prompt = prompt, goal = null, answer = a - b,
        )
    }

    // ── MULTIPLICATION ──────────────────────────────────────────────────────────

    private fun mul(a: Int, b: Int, o: KMathsObject, server: Double?): ScenePlan {
        val truth = a * b
        val answer = ans(server, truth)
        val ask = "$a × $b = ?"
        val prompt = "How many ${wordFor(o, 2)} altogether? Count them and tell me!"
        // Falls back to compact when a exceeds 6, because GROUP_NAMES below has only six names and
        // is indexed by group number.
        if (truth > MAX_OBJECTS || a > 6) {
            return compact("mul", o, ask, prompt, answer, "$a groups of $b ${wordFor(o, b)}.")
        }
        val slots = (0 until a).flatMap { g -> labels(b, answer, if (g % 2 == 0) SlotTone.HAVE else SlotTone.ADD, g) }
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("$a groups, $b ${wordFor(o, b)} in each group."))
            add(SceneStep.Equation(ask))
            // The offset g*b matches the order of the slots built above, one block of b per group.
            for (g in 0 until a) addAll(pops(g * b, b, answer, counter = false))
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "mul", obj = o, groups = (0 until a).map { "Group ${GROUP_NAMES[it]}" }, slots = slots,
            columns = b.coerceIn(1, 5), steps = steps, ask = ask, prompt = prompt,
            goal = null, answer = answer,
        )
    }

    // ── DIVISION (sharing) ──────────────────────────────────────────────────────

    private fun div(a: Int, b: Int, o: KMathsObject, server: Double?): ScenePlan {
        // A b of 0 yields 0 instead of dividing. Otherwise this is integer division: 7 ÷ 2 gives
        // 3.
        val truth = if (b == 0) 0 else a / b
        val answer = ans(server, truth)
        val ask = "$a ÷ $b = ?"
        val prompt = "Share them fairly between $b friends. How many does each friend get?"
        if (b == 0 || a > MAX_OBJECTS || b > 6) {
            return compact("div", o, ask, prompt, answer, "We share $a ${wordFor(o, a)} between $b.")
        }
        val slots = labels(a, answer, SlotTone.HAVE)
        val steps = buildList<SceneStep> {
            add(SceneStep.Say("We have $a ${wordFor(o, a)} to share between $b friends."))
            addAll(pops(0, a, answer, counter = false))
            add(SceneStep.Equation(ask))
            add(SceneStep.Final(prompt))
        }
        return ScenePlan(
            type = "div", obj = o, groups = listOf(null), slots = slots, columns = 5,
            steps = steps, ask = ask, prompt = prompt, goal = null, answer = answer,
        )
    }

    // A block of n objects may be numbered only when the answer is not strictly between 1 and n,
    // so the numbers never contradict the spoken answer.
    private fun countable(n: Int, answer: Int): Boolean = answer !in 1..<n
}
