/*
 * Downloads an app's store details page and returns the first category name linked from it, or
 * null when none is linked; a system property can replace the base URL.
 */
package category

import java.net.URL

class CategoryFetcher {
    fun fetchCategory(packageName: String): String? {
        val page = URL(System.getProperty(STORE_URL, "https://play.google.com/store/apps/details?id=") + packageName).readText()
        return Regex("/store/apps/category/(\\w+)").find(page)?.groupValues?.get(1)
    }

    companion object Provider {
        const val STORE_URL = "category.store.url"

        private val fetcher = CategoryFetcher()

        fun getInstance() = fetcher
    }
}
