/*
 * A single-method interface for one call that may return any value or null.
 */
package app.util

fun interface BinderCall {
    fun call(): Any?
}
