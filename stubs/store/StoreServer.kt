// Stand-in for the app store's web server: serves /store/apps/details?id=PACKAGE as a page linking the category
// that the file gives PACKAGE (lines "package<TAB>category", read at each request), and 404 for any other.
package store

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

fun startStore(file: File, port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
    createContext("/store/apps/details") { exchange ->
        val id = exchange.requestURI.query.removePrefix("id=")
        val category = file.readLines().map { it.split("\t") }.lastOrNull { it[0] == id }?.get(1)
        val page = category?.let { "<a href=\"/store/apps/category/$it\">$it</a>".toByteArray() }
        exchange.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
        page?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    start()
}

fun main(args: Array<String>) {
    startStore(File(args[0]), args[1].toInt())
}
