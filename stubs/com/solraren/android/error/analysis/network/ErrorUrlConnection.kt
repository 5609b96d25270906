// Stand-in for the Solraren Android runtime's ErrorUrlConnection, which instrumented code calls.
// The runtime is not to be had here; this keeps only the members that the plugin's bytecode
// calls, records each connection and returns what URL itself would return. Tests and the example
// only: it is not in the plugin's jar.
package com.solraren.android.error.analysis.network

import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList

object ErrorUrlConnection {
    /** Every connection handed to [instrument], in order. */
    @JvmField
    val connections: MutableList<URLConnection> = CopyOnWriteArrayList()

    @JvmStatic
    fun instrument(connection: Any): Any {
        connections += connection as URLConnection
        return connection
    }

    @JvmStatic
    fun openStream(url: URL): InputStream = open(url).getInputStream()

    @JvmStatic
    fun getContent(url: URL): Any? = open(url).content

    @JvmStatic
    fun getContent(url: URL, classes: Array<Class<*>>): Any? = open(url).getContent(classes)

    private fun open(url: URL) = instrument(url.openConnection()) as URLConnection
}
