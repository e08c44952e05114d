/*
 * Holds 69 ready-made composable lambdas that each take a RouteCtx, kept as fields of one Kotlin
 * object so every caller in the module shares a single instance of each instead of building a new
 * one per use. Each field wraps a block object's INSTANCE with composableLambdaInstance from the
 * Compose runtime. It passes a fixed integer key and false for the tracked flag, then casts the
 * result to Function3<RouteCtx, Composer, Int, Unit>. All fields are created together, top to
 * bottom, the first time the object is touched, and none is ever reassigned.
 */
package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Kotlin builds this object once, lazily, on the first access to any of its members, and from then
 * on returns the same values. Because the fields are internal, only code in the same module can
 * read them. Because they are val, no caller can swap in a different lambda.
 */
object `ComposableSingletons$HandoffNavKt` {
    /**
     * The three arguments are the key the composer uses to identify this lambda's group, the
     * tracked flag, and the block that holds the body. The returned ComposableLambda implements
     * several FunctionN interfaces, and the cast selects the three-argument one: the RouteCtx
     * supplied by the caller, the current Composer, and the Int change bitmask that Compose passes
     * with every composable call. Generic types are erased at runtime, so the cast checks only
     * against Function3 itself. A wrong argument type would surface as a ClassCastException only
     * when the lambda is invoked.
     */
    internal val lambda_1: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1948260300, false, `ComposableSingletons$HandoffNavKt$1`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * Field numbers and block numbers do not line up. The fields are listed in string order
     * (lambda_1, lambda_10, lambda_11 and so on), while the block classes run $1, $2, $3 in
     * listing order, so lambda_10 is built from block $2. To find which block a field runs, read
     * the pair on its own line rather than inferring it from the field name.
     */
    internal val lambda_10: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1215960749, false, `ComposableSingletons$HandoffNavKt$2`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_11: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1088532915, false, `ComposableSingletons$HandoffNavKt$3`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_12: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1257676690, false, `ComposableSingletons$HandoffNavKt$4`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_13: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1426820465, false, `ComposableSingletons$HandoffNavKt$5`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_14: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1595964240, false, `ComposableSingletons$HandoffNavKt$6`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_15: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1765108015, false, `ComposableSingletons$HandoffNavKt$7`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_16: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1934251790, false, `ComposableSingletons$HandoffNavKt$8`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_17: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(2103395565, false, `ComposableSingletons$HandoffNavKt$9`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * Keys may be negative, since composableLambdaInstance takes any Int and the sign has no
     * special meaning to it. Because each key is a literal, a field presents the same key on every
     * recomposition, which is what lets the composer match it to its earlier group.
     */
    internal val lambda_18: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-2022427956, false, `ComposableSingletons$HandoffNavKt$10`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_19: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1853284181, false, `ComposableSingletons$HandoffNavKt$11`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * lambda_2 sits between lambda_19 and lambda_20 because of the string ordering of the names,
     * and it runs block $12. Since initialisers run top to bottom, it is created after lambda_19.
     * No initialiser here reads another field, so that order has no visible effect.
     */
    internal val lambda_2: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-137189451, false, `ComposableSingletons$HandoffNavKt$12`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_20: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1684140406, false, `ComposableSingletons$HandoffNavKt$13`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_21: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(2037022644, false, `ComposableSingletons$HandoffNavKt$14`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_22: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-2088800877, false, `ComposableSingletons$HandoffNavKt$15`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_23: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1919657102, false, `ComposableSingletons$HandoffNavKt$16`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_24: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1750513327, false, `ComposableSingletons$HandoffNavKt$17`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_25: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1581369552, false, `ComposableSingletons$HandoffNavKt$18`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_26: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1412225777, false, `ComposableSingletons$HandoffNavKt$19`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_27: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1243082002, false, `ComposableSingletons$HandoffNavKt$20`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_28: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1073938227, false, `ComposableSingletons$HandoffNavKt$21`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_29: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-904794452, false, `ComposableSingletons$HandoffNavKt$22`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * The single-digit fields keep appearing after their two-digit neighbours. For example,
     * lambda_3 uses block $23 and lambda_4 further down uses $34, so the block number must be read
     * from the line each time.
     */
    internal val lambda_3: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(31954324, false, `ComposableSingletons$HandoffNavKt$23`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_30: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-735650677, false, `ComposableSingletons$HandoffNavKt$24`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_31: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1309454923, false, `ComposableSingletons$HandoffNavKt$25`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_32: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1140311148, false, `ComposableSingletons$HandoffNavKt$26`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_33: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-971167373, false, `ComposableSingletons$HandoffNavKt$27`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_34: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-802023598, false, `ComposableSingletons$HandoffNavKt$28`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_35: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-632879823, false, `ComposableSingletons$HandoffNavKt$29`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_36: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-463736048, false, `ComposableSingletons$HandoffNavKt$30`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_37: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-294592273, false, `ComposableSingletons$HandoffNavKt$31`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_38: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-125448498, false, `ComposableSingletons$HandoffNavKt$32`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_39: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(43695277, false, `ComposableSingletons$HandoffNavKt$33`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_4: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(201098099, false, `ComposableSingletons$HandoffNavKt$34`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_40: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(212839052, false, `ComposableSingletons$HandoffNavKt$35`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * Every entry passes false as the tracked flag. An untracked lambda does not record which
     * composition scopes read it, so updating it would not invalidate them. That suits these
     * values, which are set once and never replaced.
     */
    internal val lambda_41: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-360965194, false, `ComposableSingletons$HandoffNavKt$36`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_42: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-191821419, false, `ComposableSingletons$HandoffNavKt$37`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_43: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-22677644, false, `ComposableSingletons$HandoffNavKt$38`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_44: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(146466131, false, `ComposableSingletons$HandoffNavKt$39`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_45: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(315609906, false, `ComposableSingletons$HandoffNavKt$40`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_46: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(484753681, false, `ComposableSingletons$HandoffNavKt$41`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_47: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(653897456, false, `ComposableSingletons$HandoffNavKt$42`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_48: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(823041231, false, `ComposableSingletons$HandoffNavKt$43`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_49: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(992185006, false, `ComposableSingletons$HandoffNavKt$44`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_5: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(370241874, false, `ComposableSingletons$HandoffNavKt$45`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_50: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1161328781, false, `ComposableSingletons$HandoffNavKt$46`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * Key values do not rise steadily down the list; this key is smaller than the one on the line
     * above. Nothing in this object depends on key order, only on each field keeping its own
     * literal.
     */
    internal val lambda_51: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(587524535, false, `ComposableSingletons$HandoffNavKt$47`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_52: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(756668310, false, `ComposableSingletons$HandoffNavKt$48`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_53: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(925812085, false, `ComposableSingletons$HandoffNavKt$49`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_54: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1094955860, false, `ComposableSingletons$HandoffNavKt$50`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_55: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1264099635, false, `ComposableSingletons$HandoffNavKt$51`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_56: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1433243410, false, `ComposableSingletons$HandoffNavKt$52`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_57: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1602387185, false, `ComposableSingletons$HandoffNavKt$53`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_58: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1771530960, false, `ComposableSingletons$HandoffNavKt$54`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_59: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1940674735, false, `ComposableSingletons$HandoffNavKt$55`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_6: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(539385649, false, `ComposableSingletons$HandoffNavKt$56`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_60: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(2109818510, false, `ComposableSingletons$HandoffNavKt$57`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * As elsewhere, the only inputs to this initialiser are a literal key, the false flag and a
     * block's INSTANCE. Moving this line changes nothing but the moment within object
     * initialisation at which the field is filled.
     */
    internal val lambda_61: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1536014264, false, `ComposableSingletons$HandoffNavKt$58`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_62: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1705158039, false, `ComposableSingletons$HandoffNavKt$59`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_63: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1874301814, false, `ComposableSingletons$HandoffNavKt$60`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_64: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-2113018183, false, `ComposableSingletons$HandoffNavKt$61`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_65: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-480501662, false, `ComposableSingletons$HandoffNavKt$62`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_66: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1142091135, false, `ComposableSingletons$HandoffNavKt$63`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_67: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(-1803680608, false, `ComposableSingletons$HandoffNavKt$64`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_68: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1829697215, false, `ComposableSingletons$HandoffNavKt$65`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_69: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1168107742, false, `ComposableSingletons$HandoffNavKt$66`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * lambda_7 runs block $67, following the same gap between field and block numbers as lambda_2
     * through lambda_6 above it.
     */
    internal val lambda_7: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(708529424, false, `ComposableSingletons$HandoffNavKt$67`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    internal val lambda_8: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(877673199, false, `ComposableSingletons$HandoffNavKt$68`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
    /**
     * lambda_9 is the last field filled. Once object initialisation ends here, all 69 entries are
     * set. JVM class initialisation completes before any thread can see the object, so every
     * reader gets fully built values.
     */
    internal val lambda_9: Function3<RouteCtx, Composer, Int, Unit> = composableLambdaInstance(1046816974, false, `ComposableSingletons$HandoffNavKt$69`.INSTANCE) as Function3<RouteCtx, Composer, Int, Unit>
}
