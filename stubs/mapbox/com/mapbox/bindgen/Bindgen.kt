// Stand-in for Mapbox bindgen (not served by any registry here): Value, Expected, None, CleanerService.
package com.mapbox.bindgen

import java.lang.ref.Cleaner

/** A plain value handed to the SDK (here only kept). */
class Value(val contents: Any) {
    override fun toString() = contents.toString()
}

/** The unit value of an [Expected] that carries no data. */
object None

/** Either a value or an error. */
class Expected<E, V> internal constructor(val error: E?, val value: V?, val isValue: Boolean) {
    val isError: Boolean get() = !isValue
}

object ExpectedFactory {
    @JvmStatic fun <E, V> createValue(value: V): Expected<E, V> = Expected(null, value, true)
    @JvmStatic fun <E, V> createError(error: E): Expected<E, V> = Expected(error, null, false)
    @JvmStatic fun <E> createNone(): Expected<E, None> = Expected(null, None, true)
}

/** Runs a cleaner once its object is unreachable. */
object CleanerService {
    private val cleaner by lazy { Cleaner.create() }

    @JvmStatic fun register(obj: Any, cleanerRunnable: Runnable) {
        cleaner.register(obj, cleanerRunnable)
    }
}
