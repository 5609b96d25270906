// Stand-in for the Solraren Android runtime's OkHttpNetworkInstrumentation, which the instrumented
// OkHttpClient.Builder constructors call. The runtime is not to be had here; this keeps only those
// two members, with an interceptor that records each request. Tests and the example only: it is
// not in the plugin's jar.
package com.solraren.android.error.analysis.network

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object OkHttpNetworkInstrumentation {
    /** The URL of every request that a [RecordingInterceptor] passed on, in order. */
    @JvmField
    val requests: MutableList<String> = CopyOnWriteArrayList()

    class RecordingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            requests += chain.request().url.toString()
            return chain.proceed(chain.request())
        }
    }

    @JvmStatic
    fun addInterceptor(builder: OkHttpClient.Builder) {
        builder.addInterceptor(RecordingInterceptor())
    }

    /** A builder copied from a client has the client's interceptor besides its own: keeps one. */
    @JvmStatic
    fun removeExcessInterceptors(builder: OkHttpClient.Builder) {
        val recording = builder.interceptors().filterIsInstance<RecordingInterceptor>()
        builder.interceptors().removeAll(recording.drop(1))
    }
}
