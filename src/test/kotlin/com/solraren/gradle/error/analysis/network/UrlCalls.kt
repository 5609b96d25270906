package com.solraren.gradle.error.analysis.network

import java.io.InputStream
import java.net.Proxy
import java.net.URL

/** App code for the URL test: each URL call that the plugin rewrites, its result read as text. */
object UrlCalls {
    @JvmStatic
    fun fetchAll(url: URL): List<String> = listOf(
        url.openConnection().getInputStream().text(),
        url.openConnection(Proxy.NO_PROXY).getInputStream().text(),
        url.openStream().text(),
        (url.content as InputStream).text(),
        (url.getContent(arrayOf(InputStream::class.java)) as InputStream).text(),
    )

    /**
     * use closes the stream once it has been read.
     */
    private fun InputStream.text() = use { String(it.readBytes()) }
}
