/*
 * Groups unrelated static helpers, made callable from Java through @JvmStatic, and acts as a
 * ValueSupplier that returns the current FlagStore value. The two toArray overloads share one
 * fill-and-grow loop. That loop copes with a collection whose iterator yields more or fewer
 * elements than its size reports.
 */
package app.util

import android.os.Binder

import config.FlagStore
import fallback.FallbackProvider
import flags.ValueSupplier
import provider.DefaultProvider
import provider.Provider

import java.io.Closeable

import kotlin.addSuppressed as addSuppressedSafely
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

object AppUtils : ValueSupplier {

    /**
     * Shared zero-length array that toArray returns for empty input, so those calls allocate
     * nothing.
     */
    @JvmField
    val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any?>(0)

    /**
     * Creates the default provider while no shared instance exists, the fallback one otherwise.
     */
    @JvmStatic
    fun createProvider(): Provider =
        if (DefaultProvider.instance == null) DefaultProvider() else FallbackProvider()

    override fun supply(): Any? = FlagStore.current().value()

    /**
     * Creates a scope for [context], adding a [Job] when the context has none.
     */
    @JvmStatic
    fun createScope(context: CoroutineContext): CoroutineScope =
        CoroutineScope(if (context[Job] == null) context + Job() else context)

    /**
     * Closes [closeable]; a failure while closing is attached to [cause] when there is one.
     */
    @JvmStatic
    fun closeFinally(closeable: Closeable, cause: Throwable?) {
        // With no earlier failure, an exception from close propagates. With one, it is added to
        // cause as suppressed, so the original failure is not replaced.
        if (cause == null) {
            closeable.close()
        } else {
            try {
                closeable.close()
            } catch (closeException: Throwable) {
                cause.addSuppressedSafely(closeException)
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "get" or "head" count as allowing a body.
     */
    @JvmStatic
    fun permitsRequestBody(method: String): Boolean = method != "GET" && method != "HEAD"

    /**
     * Copies the collection into a new array, growing it if the collection yields more
     * elements than its reported size and trimming it if it yields fewer.
     */
    @JvmStatic
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY_ARRAY
        val iterator = collection.iterator()
        if (!iterator.hasNext()) return EMPTY_ARRAY
        var result = arrayOfNulls<Any?>(size)
        var i = 0
        while (true) {
            result[i++] = iterator.next()
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                // Grows by about half: at i = 10 the new size is 31 ushr 1 = 15. newSize can be at
                // most i only when i * 3 + 1 overflowed; the size is then capped at 2147483645, or
                // OutOfMemoryError is thrown.
                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    if (i >= 2147483645) throw OutOfMemoryError()
                    newSize = 2147483645
                }
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // The iterator produced fewer elements than size, so the array is trimmed to the i
                // filled slots.
                return result.copyOf(i)
            }
        }
    }

    /**
     * Copies the collection into [array] when it fits, otherwise into a new array of the same
     * component type; a null marks the end of the elements when [array] is larger.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        var result: Array<Any?> = if (size <= array.size) {
            array
        } else {
            // Reflection keeps the component type of the passed array, so a String array argument
            // gives a String array result.
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        }
        var i = 0
        while (true) {
            result[i++] = iterator.next()
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                var newSize = (i * 3 + 1) ushr 1
                if (newSize <= i) {
                    if (i >= 2147483645) throw OutOfMemoryError()
                    newSize = 2147483645
                }
                // Growing past array makes a copy, so the caller's array then holds only a prefix
                // and is not the array returned.
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // When filling array in place, the slot after the last element is set to null. For
                // example, with an array of 5 and 3 elements, slots 0 to 2 are filled, slot 3
                // becomes null and slot 4 keeps its old value.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }

    /**
     * Indexes 0 to 6 map to index + 1, and any other index, negative or 7 and above, gives 0.
     */
    @JvmStatic
    fun indexToValue(index: Int): Int =
        when (index) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 5
            5 -> 6
            6 -> 7
            else -> 0
        }

    /**
     * Runs [call]; if it is denied, runs it again with the caller's binder identity cleared.
     */
    @JvmStatic
    fun callWithClearedIdentity(call: BinderCall): Any? =
        try {
            call.call()
        } catch (e: SecurityException) {
            // The retry runs with this process's identity instead of the caller's. Restoring it in
            // finally puts the caller's identity back even if the retry throws, and a second
            // SecurityException propagates.
            val identity = Binder.clearCallingIdentity()
            try {
                call.call()
            } finally {
                Binder.restoreCallingIdentity(identity)
            }
        }
}
