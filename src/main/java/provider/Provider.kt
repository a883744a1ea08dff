/*
 * A marker interface; each DefaultProvider built becomes the shared instance.
 */
package provider

interface Provider

class DefaultProvider : Provider {
    init {
        instance = this
    }

    companion object {
        var instance: DefaultProvider? = null
    }
}
