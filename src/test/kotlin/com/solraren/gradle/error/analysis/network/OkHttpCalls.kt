package com.solraren.gradle.error.analysis.network

import com.solraren.android.error.analysis.network.OkHttpNetworkInstrumentation
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App code for the OkHttp test, run against the instrumented OkHttp: the recording interceptors of
 * a client and of its copy, and the requests that they saw.
 */
object OkHttpCalls {
    @JvmStatic
    fun run(url: String): List<Any> {
        val client = OkHttpClient.Builder().build()
        // newBuilder copies the client's interceptors, so the hooked constructor must not add a
        // second one; the test expects exactly one.
        val copy = client.newBuilder().build()
        // Only the copy makes a request. close releases the response and its connection.
        copy.newCall(Request.Builder().url(url).build()).execute().close()
        return listOf(
            client.interceptors.count { it is OkHttpNetworkInstrumentation.RecordingInterceptor },
            copy.interceptors.count { it is OkHttpNetworkInstrumentation.RecordingInterceptor },
            OkHttpNetworkInstrumentation.requests.toList(),
        )
    }
}
