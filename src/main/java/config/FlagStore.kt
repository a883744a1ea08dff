/*
 * Wraps one value; the companion's current store starts out holding null, and use replaces it.
 */
package config

class FlagStore(private val value: Any?) {
    fun value(): Any? = value

    companion object {
        private var current = FlagStore(null)

        fun current() = current

        fun use(store: FlagStore) {
            current = store
        }
    }
}
