// Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves. It holds only the
// members that the lukScreenshotWatch and lukWxFileShare modules call; the host hands in the context
// and activity (under Robolectric: its application and an activity).
package io.dcloud.uts

import android.app.Activity
import android.content.Context

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

object UTSAndroid {
    var context: Context? = null
    var activity: Activity? = null

    fun getAppContext(): Context? = context

    fun getUniActivity(): Activity? = activity
}

/** A JS function handed to the module; the host gives the body. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

class UTSArray<T>(items: List<T>) : ArrayList<T>(items) {
    val length: Number get() = size
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

object Date {
    /** The clock in ms. */
    fun now(): Number = System.currentTimeMillis()
}

// JS numbers: whole numbers stay whole under +, - and *; division keeps the fraction.
private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() + other.toLong() else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() * other.toLong() else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

fun Number.toString(radix: Number): String = if (isWhole()) java.lang.Long.toString(toLong(), radix.toInt()) else toString()

fun String.toLowerCase(): String = lowercase()

/** -1 when absent. */
fun String.indexOf(searchString: String): Number = indexOf(searchString, 0)
