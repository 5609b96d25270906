/*
 * Applies the return-value wrapping to call sites that yield a URLConnection, casting the wrapped
 * result back to that type. Its factory ignores the class, method and descriptor it is given, so
 * every match gets the same behaviour.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.hook

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationFactory
import java.net.URLConnection
import org.objectweb.asm.Type

/**
 * ASM's internal name uses slashes, so the cast target is java/net/URLConnection.
 */
internal class UrlConnectionInstrumentation :
    PerfReturnObjectInstrumentation(
        Type.getType(URLConnection::class.java).internalName,
    ) {
    internal class Factory : NetworkObjectInstrumentationFactory {
        override fun newObjectInstrumentation(
            className: String,
            methodName: String,
            methodDesc: String,
        ): NetworkObjectInstrumentation {
            return UrlConnectionInstrumentation()
        }
    }
}
