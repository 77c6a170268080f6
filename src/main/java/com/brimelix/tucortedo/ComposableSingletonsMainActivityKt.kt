/*
 * Holds one shared composable lambda per field, so that content blocks that need no per-call state
 * are built once and reused instead of being recreated on every composition. Each field calls
 * composableLambdaInstance with an integer group key, tracked set to false and a body object, then
 * casts the result to the function shape its callers invoke. That shape is a RowScope, ColumnScope
 * or LazyItemScope receiver followed by the Composer and an Int, or just the Composer and an Int.
 * Every field lives in one Kotlin object, so all instances are built together the first time any
 * field is read, and none is reassigned afterwards. The referenced body objects supply the code
 * that runs when a field is invoked; this object only wraps and exposes them.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Being an object, it has exactly one instance. Its initializer runs once, under the JVM's
 * class-initialization lock, so concurrent first reads from several threads still see a single set
 * of lambdas. The internal modifier limits use of the object and its fields to this module.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * composableLambdaInstance(key, tracked, block) hands the key to the runtime as the
     * restart-group key each time the lambda is invoked, so a fixed number keeps this content's
     * slot identity stable across recompositions. With tracked false, the instance does not record
     * which scopes read it. Nothing here needs that, because a val never swaps its block. This
     * Function3 takes a RowScope receiver, the Composer and an Int of change flags, in that order.
     */
    internal val `lambda-1`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(10432419, false, `ComposableSingletons$MainActivityKt$1`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Body suffixes do not follow field numbers. Each one equals the field's rank when all field
     * names are sorted as text. Before "2" come "1", "10", "100" to "109", "11", "110" to "119",
     * and so on through "19", which is 78 names. So lambda-2 pairs with body 79. Keep each field
     * paired with its own body when editing, because the numbers give no other cue.
     */
    internal val `lambda-2`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1379532314, false, `ComposableSingletons$MainActivityKt$79`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Same ranking: "2" is 79th and "20" to "29" take 80 to 89, so lambda-3 pairs with body 90.
     */
    internal val `lambda-3`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-530994341, false, `ComposableSingletons$MainActivityKt$90`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "3" ranks 90 and "30" to "39" take 91 to 100, so lambda-4 lands on 101.
     */
    internal val `lambda-4`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1349482209, false, `ComposableSingletons$MainActivityKt$101`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "4" ranks 101 and "40" to "49" take 102 to 111, so lambda-5 lands on 112.
     */
    internal val `lambda-5`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1639347415, false, `ComposableSingletons$MainActivityKt$112`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * First field without a receiver. It is invoked with only the Composer and the change flags,
     * so it fits any plain composable content slot. At runtime the cast is checked only against
     * the raw Function2 interface, because the type arguments are erased.
     */
    internal val `lambda-6`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1627666951, false, `ComposableSingletons$MainActivityKt$123`) as Function2<Composer?, Int?, Unit?>

    /**
     * "6" ranks 123 and "60" to "69" take 124 to 133, so lambda-7 takes 134.
     */
    internal val `lambda-7`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1676801600, false, `ComposableSingletons$MainActivityKt$134`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-8`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(244386295, false, `ComposableSingletons$MainActivityKt$145`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "8" ranks 145 and "80" to "89" take 146 to 155, so lambda-9 takes 156. Names "90" to "99"
     * then fill 157 to 166.
     */
    internal val `lambda-9`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1773751633, false, `ComposableSingletons$MainActivityKt$156`) as Function2<Composer?, Int?, Unit?>

    /**
     * "10" sorts directly after "1" and before "100", so this field takes body 2 even though its
     * number is ten.
     */
    internal val `lambda-10`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-112979816, false, `ComposableSingletons$MainActivityKt$2`) as Function2<Composer?, Int?, Unit?>

    /**
     * "11" follows "1", "10" and the ten names "100" to "109", which hold ranks 3 to 12, so this
     * field takes 13.
     */
    internal val `lambda-11`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-795992440, false, `ComposableSingletons$MainActivityKt$13`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-12`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1084233167, false, `ComposableSingletons$MainActivityKt$24`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * The cast does not inspect the body, since the block is passed untyped. A mismatch between
     * the declared FunctionN and the body's real shape therefore surfaces only when the lambda is
     * invoked, not when this object is built.
     */
    internal val `lambda-13`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1223790533, false, `ComposableSingletons$MainActivityKt$35`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-14`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1453266551, false, `ComposableSingletons$MainActivityKt$46`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-15`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1768371845, false, `ComposableSingletons$MainActivityKt$57`) as Function2<Composer?, Int?, Unit?>

    /**
     * "16" ranks 68, and "160" to "166" then take 69 to 75, because no field goes past 166.
     */
    internal val `lambda-16`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(475723553, false, `ComposableSingletons$MainActivityKt$68`) as Function2<Composer?, Int?, Unit?>

    /**
     * Fields 17, 18 and 19 take consecutive bodies 76, 77 and 78. No three-digit name starts with
     * "17", "18" or "19", so nothing sorts between them.
     */
    internal val `lambda-17`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1584572362, false, `ComposableSingletons$MainActivityKt$76`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-18`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1628210124, false, `ComposableSingletons$MainActivityKt$77`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Body 78 is the last before "2", which takes 79. That is why the next field, lambda-20, skips
     * a number.
     */
    internal val `lambda-19`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1824057030, false, `ComposableSingletons$MainActivityKt$78`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "20" ranks right after "2" (79), giving 80. From here to lambda-29, the bodies run 80 to 89
     * without gaps.
     */
    internal val `lambda-20`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1612196040, false, `ComposableSingletons$MainActivityKt$80`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-21`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1895710937, false, `ComposableSingletons$MainActivityKt$81`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-22`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1186723877, false, `ComposableSingletons$MainActivityKt$82`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-23`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1487721614, false, `ComposableSingletons$MainActivityKt$83`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-24`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1226203440, false, `ComposableSingletons$MainActivityKt$84`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-25`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1922216086, false, `ComposableSingletons$MainActivityKt$85`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * A no-receiver shape among RowScope neighbours. Each field's shape follows the slot it is
     * used in, so adjacent fields need not share a shape, and the shape must not be changed
     * without changing the caller.
     */
    internal val `lambda-26`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(772834543, false, `ComposableSingletons$MainActivityKt$86`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-27`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-468213393, false, `ComposableSingletons$MainActivityKt$87`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Negative keys are as valid as positive ones. The runtime accepts any Int as a group key.
     */
    internal val `lambda-28`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1983121754, false, `ComposableSingletons$MainActivityKt$88`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-29`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1476649259, false, `ComposableSingletons$MainActivityKt$89`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Body 90 belongs to lambda-3, so "30" takes 91 and lambda-30 to lambda-39 run 91 to 100.
     */
    internal val `lambda-30`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1407920159, false, `ComposableSingletons$MainActivityKt$91`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-31`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1695441162, false, `ComposableSingletons$MainActivityKt$92`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-32`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1596748923, false, `ComposableSingletons$MainActivityKt$93`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-33`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1866152580, false, `ComposableSingletons$MainActivityKt$94`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-34`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(478185467, false, `ComposableSingletons$MainActivityKt$95`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-35`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-837568924, false, `ComposableSingletons$MainActivityKt$96`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-36`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-86258907, false, `ComposableSingletons$MainActivityKt$97`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-37`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-2035226140, false, `ComposableSingletons$MainActivityKt$98`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-38`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-527285746, false, `ComposableSingletons$MainActivityKt$99`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "39" closes the thirties at 100, the first three-digit suffix in this run.
     */
    internal val `lambda-39`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1002052404, false, `ComposableSingletons$MainActivityKt$100`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "4" holds 101, so "40" starts at 102. Its neighbours through lambda-49 follow one by one.
     */
    internal val `lambda-40`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1192776917, false, `ComposableSingletons$MainActivityKt$102`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-41`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(892061225, false, `ComposableSingletons$MainActivityKt$103`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-42`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(314207881, false, `ComposableSingletons$MainActivityKt$104`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-43`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1317065782, false, `ComposableSingletons$MainActivityKt$105`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-44`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(128962771, false, `ComposableSingletons$MainActivityKt$106`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Reading any single field runs the whole initializer, so all 166 instances are created at
     * once on first access to the object. Later reads only return existing references.
     */
    internal val `lambda-45`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(201248541, false, `ComposableSingletons$MainActivityKt$107`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-46`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1294128589, false, `ComposableSingletons$MainActivityKt$108`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-47`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1828551089, false, `ComposableSingletons$MainActivityKt$109`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-48`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-933693856, false, `ComposableSingletons$MainActivityKt$110`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "49" closes the forties at 111. The next rank, 112, belongs to lambda-5.
     */
    internal val `lambda-49`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1986101026, false, `ComposableSingletons$MainActivityKt$111`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "50" starts at 113, one past lambda-5's 112, and the fifties run to 122.
     */
    internal val `lambda-50`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-370622084, false, `ComposableSingletons$MainActivityKt$113`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-51`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1537549828, false, `ComposableSingletons$MainActivityKt$114`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-52`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1215235200, false, `ComposableSingletons$MainActivityKt$115`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-53`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-136195494, false, `ComposableSingletons$MainActivityKt$116`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-54`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1709170332, false, `ComposableSingletons$MainActivityKt$117`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-55`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1488093822, false, `ComposableSingletons$MainActivityKt$118`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-56`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-642543474, false, `ComposableSingletons$MainActivityKt$119`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-57`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(990869488, false, `ComposableSingletons$MainActivityKt$120`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Another no-receiver slot. Like every Function2 here, it is invoked with only the Composer
     * and the change flags.
     */
    internal val `lambda-58`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(198280159, false, `ComposableSingletons$MainActivityKt$121`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-59`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1036492252, false, `ComposableSingletons$MainActivityKt$122`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "6" holds 123, so "60" starts at 124 and the sixties run to 133.
     */
    internal val `lambda-60`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(599603926, false, `ComposableSingletons$MainActivityKt$124`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-61`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1568327455, false, `ComposableSingletons$MainActivityKt$125`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-62`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-462506736, false, `ComposableSingletons$MainActivityKt$126`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-63`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1727539003, false, `ComposableSingletons$MainActivityKt$127`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-64`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(414153007, false, `ComposableSingletons$MainActivityKt$128`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-65`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1473359631, false, `ComposableSingletons$MainActivityKt$129`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-66`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1202068746, false, `ComposableSingletons$MainActivityKt$130`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-67`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-2092584641, false, `ComposableSingletons$MainActivityKt$131`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-68`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-104127297, false, `ComposableSingletons$MainActivityKt$132`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-69`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1492622057, false, `ComposableSingletons$MainActivityKt$133`) as Function2<Composer?, Int?, Unit?>

    /**
     * "7" holds 134, so "70" starts at 135 and the seventies run to 144.
     */
    internal val `lambda-70`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1973081766, false, `ComposableSingletons$MainActivityKt$135`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-71`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-680491107, false, `ComposableSingletons$MainActivityKt$136`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-72`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(22011552, false, `ComposableSingletons$MainActivityKt$137`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-73`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-2097903529, false, `ComposableSingletons$MainActivityKt$138`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-74`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(286537112, false, `ComposableSingletons$MainActivityKt$139`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-75`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1623989543, false, `ComposableSingletons$MainActivityKt$140`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-76`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(122219726, false, `ComposableSingletons$MainActivityKt$141`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-77`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1859602497, false, `ComposableSingletons$MainActivityKt$142`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-78`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(86870207, false, `ComposableSingletons$MainActivityKt$143`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-79`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1715261991, false, `ComposableSingletons$MainActivityKt$144`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "8" holds 145, so "80" starts at 146 and the eighties run to 155.
     */
    internal val `lambda-80`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1591980325, false, `ComposableSingletons$MainActivityKt$146`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-81`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(529583584, false, `ComposableSingletons$MainActivityKt$147`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-82`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(120608857, false, `ComposableSingletons$MainActivityKt$148`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-83`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(30218089, false, `ComposableSingletons$MainActivityKt$149`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-84`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-277328021, false, `ComposableSingletons$MainActivityKt$150`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-85`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-73807888, false, `ComposableSingletons$MainActivityKt$151`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-86`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1069675109, false, `ComposableSingletons$MainActivityKt$152`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-87`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1559418492, false, `ComposableSingletons$MainActivityKt$153`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-88`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(106455203, false, `ComposableSingletons$MainActivityKt$154`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "89" ends the eighties at 155. Rank 156 goes to lambda-9 before the nineties begin.
     */
    internal val `lambda-89`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1772328898, false, `ComposableSingletons$MainActivityKt$155`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "9" holds 156, so "90" starts at 157. The nineties fill the top ranks because "9" is the
     * last leading digit.
     */
    internal val `lambda-90`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-856764703, false, `ComposableSingletons$MainActivityKt$157`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-91`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(809108992, false, `ComposableSingletons$MainActivityKt$158`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-92`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-154110914, false, `ComposableSingletons$MainActivityKt$159`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-93`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1511762781, false, `ComposableSingletons$MainActivityKt$160`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-94`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1921316345, false, `ComposableSingletons$MainActivityKt$161`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-95`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(835772186, false, `ComposableSingletons$MainActivityKt$162`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-96`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-158224318, false, `ComposableSingletons$MainActivityKt$163`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-97`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(659671043, false, `ComposableSingletons$MainActivityKt$164`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-98`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1933417515, false, `ComposableSingletons$MainActivityKt$165`) as Function2<Composer?, Int?, Unit?>

    /**
     * "99" sorts after every other name, so lambda-99 carries the highest suffix, 166. That equals
     * the number of fields in the object.
     */
    internal val `lambda-99`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1638774575, false, `ComposableSingletons$MainActivityKt$166`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "100" sorts right after "10", so lambda-100 takes body 3. lambda-100 to lambda-109 then take
     * 3 to 12 in order.
     */
    internal val `lambda-100`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1335692913, false, `ComposableSingletons$MainActivityKt$3`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-101`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(63735903, false, `ComposableSingletons$MainActivityKt$4`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-102`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1010773789, false, `ComposableSingletons$MainActivityKt$5`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-103`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1652780168, false, `ComposableSingletons$MainActivityKt$6`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-104`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1677580729, false, `ComposableSingletons$MainActivityKt$7`) as Function2<Composer?, Int?, Unit?>

    /**
     * Fifth field of the "10x" run: 3 plus 5 gives body 8.
     */
    internal val `lambda-105`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-2039531101, false, `ComposableSingletons$MainActivityKt$8`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-106`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1835033943, false, `ComposableSingletons$MainActivityKt$9`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-107`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-746766933, false, `ComposableSingletons$MainActivityKt$10`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-108`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-423397710, false, `ComposableSingletons$MainActivityKt$11`) as Function2<Composer?, Int?, Unit?>

    /**
     * "109" ends its run at 12. "11" then takes 13, which is why lambda-110 skips to 14.
     */
    internal val `lambda-109`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1387331986, false, `ComposableSingletons$MainActivityKt$12`) as Function2<Composer?, Int?, Unit?>

    /**
     * "110" follows "11" (13), giving 14. The run lambda-110 to lambda-119 covers 14 to 23.
     */
    internal val `lambda-110`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1785119842, false, `ComposableSingletons$MainActivityKt$14`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-111`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-249924903, false, `ComposableSingletons$MainActivityKt$15`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-112`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1777671999, false, `ComposableSingletons$MainActivityKt$16`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-113`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(482250552, false, `ComposableSingletons$MainActivityKt$17`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-114`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(2033905081, false, `ComposableSingletons$MainActivityKt$18`) as Function2<Composer?, Int?, Unit?>

    /**
     * First field with a ColumnScope receiver. Only a caller that already has a ColumnScope, as
     * inside a column layout's content, can invoke it. That requirement is checked where the call
     * is compiled, not by the cast, since the receiver type is erased.
     */
    internal val `lambda-115`: Function3<ColumnScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1940170929, false, `ComposableSingletons$MainActivityKt$19`) as Function3<ColumnScope?, Composer?, Int?, Unit?>

    /**
     * Back to a RowScope receiver. Its caller must supply that scope as the first argument before
     * the Composer and flags.
     */
    internal val `lambda-116`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(925326934, false, `ComposableSingletons$MainActivityKt$20`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-117`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-178537886, false, `ComposableSingletons$MainActivityKt$21`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-118`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-959783714, false, `ComposableSingletons$MainActivityKt$22`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-119`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-2016348722, false, `ComposableSingletons$MainActivityKt$23`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-120`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(2107779117, false, `ComposableSingletons$MainActivityKt$25`) as Function2<Composer?, Int?, Unit?>

    /**
     * A second ColumnScope field. "12" ranks 24 and "120" takes 25, so "121" lands on 26.
     */
    internal val `lambda-121`: Function3<ColumnScope?, Composer?, Int?, Unit?> = composableLambdaInstance(962073598, false, `ComposableSingletons$MainActivityKt$26`) as Function3<ColumnScope?, Composer?, Int?, Unit?>

    internal val `lambda-122`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-189171230, false, `ComposableSingletons$MainActivityKt$27`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-123`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1985880985, false, `ComposableSingletons$MainActivityKt$28`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-124`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(75354330, false, `ComposableSingletons$MainActivityKt$29`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-125`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1214728053, false, `ComposableSingletons$MainActivityKt$30`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-126`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1656344706, false, `ComposableSingletons$MainActivityKt$31`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-127`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-524900107, false, `ComposableSingletons$MainActivityKt$32`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-128`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(549058565, false, `ComposableSingletons$MainActivityKt$33`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * Another ColumnScope field. "129" is 10th in its run after "12" (24), giving 34.
     */
    internal val `lambda-129`: Function3<ColumnScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-588267558, false, `ComposableSingletons$MainActivityKt$34`) as Function3<ColumnScope?, Composer?, Int?, Unit?>

    internal val `lambda-130`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-2049576000, false, `ComposableSingletons$MainActivityKt$36`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-131`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1960218103, false, `ComposableSingletons$MainActivityKt$37`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-132`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1981275978, false, `ComposableSingletons$MainActivityKt$38`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-133`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1153542800, false, `ComposableSingletons$MainActivityKt$39`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-134`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-933703655, false, `ComposableSingletons$MainActivityKt$40`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-135`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1951307407, false, `ComposableSingletons$MainActivityKt$41`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-136`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(591462072, false, `ComposableSingletons$MainActivityKt$42`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * First field with a LazyItemScope receiver, supplied by a lazy list for the item being
     * composed. It receives nothing but that scope, the Composer and the flags, so any
     * item-specific data has to reach the body some other way.
     */
    internal val `lambda-137`: Function3<LazyItemScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1368762670, false, `ComposableSingletons$MainActivityKt$43`) as Function3<LazyItemScope?, Composer?, Int?, Unit?>

    /**
     * A second LazyItemScope field, taking body 44 as the eighth entry after "13" (35).
     */
    internal val `lambda-138`: Function3<LazyItemScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-601073718, false, `ComposableSingletons$MainActivityKt$44`) as Function3<LazyItemScope?, Composer?, Int?, Unit?>

    internal val `lambda-139`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-313213447, false, `ComposableSingletons$MainActivityKt$45`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-140`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1707636373, false, `ComposableSingletons$MainActivityKt$47`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "14" holds 46, so "141" and "142" take 48 and 49. Both are LazyItemScope fields again.
     */
    internal val `lambda-141`: Function3<LazyItemScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-850221416, false, `ComposableSingletons$MainActivityKt$48`) as Function3<LazyItemScope?, Composer?, Int?, Unit?>

    internal val `lambda-142`: Function3<LazyItemScope?, Composer?, Int?, Unit?> = composableLambdaInstance(622044303, false, `ComposableSingletons$MainActivityKt$49`) as Function3<LazyItemScope?, Composer?, Int?, Unit?>

    /**
     * lambda-143 to lambda-146 are four no-receiver slots in a row, with bodies 50 to 53.
     */
    internal val `lambda-143`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-935323027, false, `ComposableSingletons$MainActivityKt$50`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-144`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1591940078, false, `ComposableSingletons$MainActivityKt$51`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-145`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1802490848, false, `ComposableSingletons$MainActivityKt$52`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-146`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(1717380897, false, `ComposableSingletons$MainActivityKt$53`) as Function2<Composer?, Int?, Unit?>

    /**
     * RowScope fields resume here. lambda-147 to lambda-149 map to 54, 55 and 56.
     */
    internal val `lambda-147`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-631235396, false, `ComposableSingletons$MainActivityKt$54`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-148`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(889781285, false, `ComposableSingletons$MainActivityKt$55`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-149`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1627898226, false, `ComposableSingletons$MainActivityKt$56`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * "15" holds 57, so "150" takes 58 and "151" takes 59.
     */
    internal val `lambda-150`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(1898001350, false, `ComposableSingletons$MainActivityKt$58`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-151`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-998012344, false, `ComposableSingletons$MainActivityKt$59`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * lambda-152 to lambda-159 are all no-receiver slots, with bodies 60 to 67, ending just before
     * "16" at 68.
     */
    internal val `lambda-152`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(20272350, false, `ComposableSingletons$MainActivityKt$60`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-153`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(248056469, false, `ComposableSingletons$MainActivityKt$61`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-154`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1900344362, false, `ComposableSingletons$MainActivityKt$62`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-155`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(246222103, false, `ComposableSingletons$MainActivityKt$63`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-156`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(2014478107, false, `ComposableSingletons$MainActivityKt$64`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-157`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(922540626, false, `ComposableSingletons$MainActivityKt$65`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-158`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-308751917, false, `ComposableSingletons$MainActivityKt$66`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-159`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(663935161, false, `ComposableSingletons$MainActivityKt$67`) as Function2<Composer?, Int?, Unit?>

    /**
     * "16" holds 68, so "160" takes 69. This run continues to lambda-163 at 72.
     */
    internal val `lambda-160`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(332727216, false, `ComposableSingletons$MainActivityKt$69`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-161`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1815673615, false, `ComposableSingletons$MainActivityKt$70`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-162`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(371735359, false, `ComposableSingletons$MainActivityKt$71`) as Function2<Composer?, Int?, Unit?>

    internal val `lambda-163`: Function2<Composer?, Int?, Unit?> = composableLambdaInstance(-1817207647, false, `ComposableSingletons$MainActivityKt$72`) as Function2<Composer?, Int?, Unit?>

    /**
     * The last three fields take RowScope receivers again, with bodies 73, 74 and 75.
     */
    internal val `lambda-164`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-2105983506, false, `ComposableSingletons$MainActivityKt$73`) as Function3<RowScope?, Composer?, Int?, Unit?>

    internal val `lambda-165`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-1407530651, false, `ComposableSingletons$MainActivityKt$74`) as Function3<RowScope?, Composer?, Int?, Unit?>

    /**
     * The final field: "166" is the last three-digit name under "16", so it ranks 75. The next
     * name in text order is "17" at 76, which closes the full cycle of 166 ranks.
     */
    internal val `lambda-166`: Function3<RowScope?, Composer?, Int?, Unit?> = composableLambdaInstance(-918762295, false, `ComposableSingletons$MainActivityKt$75`) as Function3<RowScope?, Composer?, Int?, Unit?>
}
