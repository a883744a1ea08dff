/*
 * A Provider that adds nothing to the empty interface.
 */
package fallback

import provider.Provider

class FallbackProvider : Provider
