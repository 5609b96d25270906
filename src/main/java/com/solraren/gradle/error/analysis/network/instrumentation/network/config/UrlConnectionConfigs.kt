/*
 * Lists the java.net.URL calls to rewrite. The two openConnection overloads keep their call and
 * get UrlConnectionInstrumentation. openStream and both getContent overloads are swapped for
 * static runtime methods, fixed by name and descriptor in each factory. Each descriptor must equal
 * the call's bytecode descriptor string exactly, because InstrumentationConfig compares owner,
 * name and descriptor with ==.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.network.hook.UrlConnectionInstrumentation
import com.solraren.gradle.error.analysis.network.instrumentation.network.hook.UrlReplaceMethodInstrumentation
import com.solraren.gradle.error.analysis.network.util.AsmString

/**
 * Internal form with slashes, as call instructions name their owner; a dotted name would never
 * match.
 */
private const val CLASS_URL = "java/net/URL"

internal class UrlConnectionOpenConnectionIC : NetworkObjectInstrumentationConfig(
    CLASS_URL,
    "openConnection",
    "()Ljava/net/URLConnection;",
    UrlConnectionInstrumentation.Factory(),
)

/**
 * Same name as the config above, told apart only by the Proxy parameter in the descriptor.
 */
internal class UrlConnectionOpenConnectionProxyIC : NetworkObjectInstrumentationConfig(
    CLASS_URL,
    "openConnection",
    "(Ljava/net/Proxy;)Ljava/net/URLConnection;",
    UrlConnectionInstrumentation.Factory(),
)

/**
 * The receiver URL stays on the stack and becomes the first argument, so the replacement must take
 * (URL) and return an InputStream like the call it replaces.
 */
internal class UrlConnectionOpenStreamIC : NetworkObjectInstrumentationConfig(
    CLASS_URL,
    "openStream",
    "()Ljava/io/InputStream;",
    UrlReplaceMethodInstrumentation.Factory(
        AsmString.METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_OPEN_STREAM_WITH_URL,
        AsmString.METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_OPEN_STREAM_WITH_URL,
    ),
)

internal class UrlConnectionGetContentIC : NetworkObjectInstrumentationConfig(
    CLASS_URL,
    "getContent",
    "()Ljava/lang/Object;",
    UrlReplaceMethodInstrumentation.Factory(
        AsmString.METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL,
        AsmString.METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL,
    ),
)

/**
 * The Class[] argument sits above the URL on the stack, so the replacement takes the URL first and
 * the array second.
 */
internal class UrlConnectionGetContentClassArrayIC : NetworkObjectInstrumentationConfig(
    CLASS_URL,
    "getContent",
    "([Ljava/lang/Class;)Ljava/lang/Object;",
    UrlReplaceMethodInstrumentation.Factory(
        AsmString.METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL_CLASS_ARRAY,
        AsmString.METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_GET_CONTENT_WITH_URL_CLASS_ARRAY,
    ),
)
