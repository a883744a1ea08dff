/*
 * An interface for anything that yields one value, possibly null.
 */
package flags

interface ValueSupplier {
    fun supply(): Any?
}
