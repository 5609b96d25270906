/*
 * Constants that name JVM classes, methods and type descriptors in the internal slash-separated
 * form that bytecode tools such as ASM expect. One group covers a URL connection helper, whose
 * descriptors take a java.net.URL as an explicit parameter. The other pairs the
 * OkHttpClient.Builder constructors with the replacement instrumentation methods that take that
 * builder.
 */
package com.solraren.gradle.error.analysis.network.util

internal object AsmString {

    //region URL Connection
    const val CLASS_ERROR_ANALYSIS_NETWORK_URL_CONNECTION =
        "com/solraren/android/error/analysis/network/ErrorUrlConnection"

    const val METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_INSTRUMENT_WITH_OBJECT =
        "instrument"
    /**
     * The descriptor reads as one Object parameter and an Object return value.
     */
    const val METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_INSTRUMENT_WITH_OBJECT =
        "(Ljava/lang/Object;)Ljava/lang/Object;"

    const val METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL =
        "getContent"
    /**
     * Here the URL is an explicit first parameter, unlike in URL.getContent() itself, whose
     * descriptor is ()Ljava/lang/Object;.
     */
    const val METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL =
        "(Ljava/net/URL;)Ljava/lang/Object;"

    /**
     * This constant has the same name as the previous one, so only the descriptor tells the two
     * overloads apart.
     */
    const val METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL_CLASS_ARRAY =
        "getContent"
    const val METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL_CLASS_ARRAY =
        "(Ljava/net/URL;[Ljava/lang/Class;)Ljava/lang/Object;"

    const val METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_OPEN_STREAM_WITH_URL =
        "openStream"
    const val METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_OPEN_STREAM_WITH_URL =
        "(Ljava/net/URL;)Ljava/io/InputStream;"
    //endregion

    //region OKHTTP Builder
    // Original classes
    const val CLASS_OKHTTP_BUILDER = "okhttp3/OkHttpClient\$Builder"
    /**
     * <init> is the JVM name for constructors. With ()V it selects the no-argument Builder
     * constructor, and with the OkHttpClient descriptor it selects the constructor that takes an
     * existing client.
     */
    const val METHOD_INIT = "<init>"
    const val METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR = "()V"
    /**
     * The \$ escape stops Kotlin from reading $Builder as a string template, and the JVM uses $ to
     * separate nested class names.
     */
    const val METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR_CLIENT =
        "(Lokhttp3/OkHttpClient;)V"

    // Replacement classes
    const val CLASS_REPLACEMENT_OKHTTP_NETWORK_INSTRUMENTATION =
        "com/solraren/android/error/analysis/network/OkHttpNetworkInstrumentation"
    const val METHOD_REPLACEMENT_ADD_INTERCEPTOR = "addInterceptor"
    /**
     * Both replacement descriptors take a Builder and return void, so these methods act on the
     * builder they are given.
     */
    const val METHOD_DESC_REPLACEMENT_ADD_INTERCEPTOR =
        "(Lokhttp3/OkHttpClient\$Builder;)V"

    const val METHOD_REPLACEMENT_REMOVE_EXCESS_INTERCEPTORS = "removeExcessInterceptors"
    const val METHOD_DESC_REPLACEMENT_REMOVE_EXCESS_INTERCEPTORS =
        "(Lokhttp3/OkHttpClient\$Builder;)V"
    //endregion
}
